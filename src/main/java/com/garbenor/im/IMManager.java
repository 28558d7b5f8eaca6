package com.garbenor.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garbenor.core.XApplication;
import com.garbenor.core.module.UserInitialListener;
import com.garbenor.core.module.UserReleaseListener;
import com.garbenor.util.XbLog;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;

import java.util.Iterator;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SMXMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.MessageEvent;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The IM connection of the signed-in user. When a user is initialised it logs in to the IM server
 * that the login handed out (VedioLiveApplication's IM ip and port) as that user, with the login's
 * password (through the first IMPwdEncrypter manager, if any); each notice received (a message
 * carrying a MessageEvent) is built into an IMNotice and handed to every IMNoticePlugin manager
 * on the main thread. Releasing the user closes the connection.
 */
public class IMManager implements UserInitialListener, UserReleaseListener {

	private static final String tag = "IMManager";
	private static final String PREFS = "im";
	private static final String KEY_PWD = "pwd";
	private static final String RESOURCE = "android";

	private SMXMPPConnection mConnection;

	/**
	 * Keeps the login's plain password, so a user kept from an earlier start logs in to IM too.
	 */
	public static void setPassword(String pwd) {
		getPreferences().edit().putString(KEY_PWD, pwd).commit();
	}

	private static SharedPreferences getPreferences() {
		return XApplication.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String getIMPwd(String pwd) {
		Iterator<IMPwdEncrypter> it = XApplication.getManagers(IMPwdEncrypter.class).iterator();
		if (it.hasNext()) {
			String encrypted = it.next().onEncryptIMPwd(pwd);
			if (!TextUtils.isEmpty(encrypted)) {
				return encrypted;
			}
		}
		return pwd;
	}

	@Override
	public void onUserInitial(final String user, boolean init) {
		final String host = VedioLiveApplication.getIMIP();
		final int port = VedioLiveApplication.getIMPort();
		final String pwd = getIMPwd(getPreferences().getString(KEY_PWD, ""));
		XApplication.runOnBackground(new Runnable() {
			@Override
			public void run() {
				login(host, port, user, pwd);
			}
		});
	}

	@Override
	public void onUserRelease(String user) {
		getPreferences().edit().remove(KEY_PWD).commit();
		XApplication.runOnBackground(new Runnable() {
			@Override
			public void run() {
				logout();
			}
		});
	}

	synchronized void login(String host, int port, String user, String pwd) {
		logout();
		if (TextUtils.isEmpty(host) || port <= 0 || TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd)) {
			XbLog.i(tag, "no IM login: server " + host + ":" + port + ", user " + user);
			return;
		}
		ConnectionConfiguration config = new ConnectionConfiguration(host, port);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		SMXMPPConnection connection = new SMXMPPConnection(config);
		connection.addPacketListener(mNoticeListener,
				new PacketExtensionFilter(MessageEvent.ELEMENT, MessageEvent.NAMESPACE));
		try {
			connection.connect();
			connection.login(user, pwd, RESOURCE);
			mConnection = connection;
			XbLog.i(tag, "IM login " + connection.getUser());
		} catch (XMPPException e) {
			XbLog.i(tag, "IM login failed: " + e.getMessage());
			connection.disconnect();
		}
	}

	synchronized void logout() {
		if (mConnection != null) {
			mConnection.disconnect();
			mConnection = null;
		}
	}

	private final PacketListener mNoticeListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			MessageEvent event = (MessageEvent) packet.getExtension(MessageEvent.ELEMENT, MessageEvent.NAMESPACE);
			// The sender is named by its user id (no roster is kept).
			String from = StringUtils.parseName(packet.getFrom());
			final IMNotice notice = new IMNotice(from, from, event);
			XApplication.getMainThreadHandler().post(new Runnable() {
				@Override
				public void run() {
					for (IMNoticePlugin plugin : XApplication.getManagers(IMNoticePlugin.class)) {
						plugin.onHandleIMNotice(notice);
					}
				}
			});
		}
	};
}
