/*
 * Stand-in for the EasyPusher push SDK, which no registry serves: the live pusher. It opens a TCP
 * connection to the media server, names the stream in a one-line header and then sends every
 * encoded frame as one packet:
 *
 *   "PUSH <streamName>\n"                       (UTF-8, once)
 *   then per frame: int32 length (big-endian)  payload size in bytes
 *                   uint8 type                  0 audio (AAC with ADTS header), 1 video (H.264 Annex-B)
 *                   int64 timestamp (big-endian) presentation time in microseconds
 *                   payload                     length bytes
 *
 * Nothing is read back from the server.
 */
package org.jalrinix.push;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class EasyPusher implements Pusher {

	private static final int CONNECTING = 1;
	private static final int CONNECTED = 2;
	private static final int CONNECT_FAILED = 3;
	private static final int DISCONNECTED = 4;
	private static final int PUSHING = 5;

	private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
	/** Frames waiting for the sender; when the link is slower than the encoders, new frames are dropped. */
	private static final int QUEUE_SIZE = 120;

	private volatile Session mSession;

	@Override
	public void initPush(String ip, String port, String streamName, Context context, InitCallback callback) {
		Session old;
		synchronized (this) {
			old = mSession;
			mSession = new Session(ip, port, streamName, callback);
			mSession.start();
		}
		// one pusher holds one connection
		if (old != null) {
			old.close();
		}
	}

	@Override
	public void push(byte[] data, int offset, int length, long timestampUs, int type) {
		Session session = mSession;
		if (session != null) {
			session.send(data, offset, length, timestampUs, type);
		}
	}

	@Override
	public void stop() {
		Session session;
		synchronized (this) {
			session = mSession;
			mSession = null;
		}
		if (session != null) {
			session.close();
		}
	}

	private static class Packet {
		final byte[] data;
		final long timestampUs;
		final int type;

		Packet(byte[] data, long timestampUs, int type) {
			this.data = data;
			this.timestampUs = timestampUs;
			this.type = type;
		}
	}

	private static class Session extends Thread {
		final String mIp;
		final String mPort;
		final String mStreamName;
		final InitCallback mCallback;
		final BlockingQueue<Packet> mQueue = new ArrayBlockingQueue<Packet>(QUEUE_SIZE);
		volatile boolean mConnected;
		volatile boolean mClosed;
		Socket mSocket;

		Session(String ip, String port, String streamName, InitCallback callback) {
			super("EasyPusher");
			mIp = ip;
			mPort = port;
			mStreamName = streamName;
			mCallback = callback;
		}

		void send(byte[] data, int offset, int length, long timestampUs, int type) {
			if (!mConnected) {
				return;
			}
			byte[] copy = new byte[length];
			System.arraycopy(data, offset, copy, 0, length);
			mQueue.offer(new Packet(copy, timestampUs, type));
		}

		@Override
		public void run() {
			mCallback.onCallback(CONNECTING);
			Socket socket = new Socket();
			synchronized (this) {
				if (mClosed) {
					return;
				}
				mSocket = socket;
			}
			DataOutputStream out;
			try {
				socket.connect(new InetSocketAddress(mIp, Integer.parseInt(mPort)), CONNECT_TIMEOUT_MS);
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				out.write(("PUSH " + mStreamName + "\n").getBytes("UTF-8"));
				out.flush();
			} catch (Exception e) {
				// IOException, or a port that is not a number or out of range
				closeSocket();
				if (!mClosed) {
					mCallback.onCallback(CONNECT_FAILED);
				}
				return;
			}
			mConnected = true;
			mCallback.onCallback(CONNECTED);

			boolean pushing = false;
			try {
				while (!mClosed) {
					Packet p = mQueue.take();
					out.writeInt(p.data.length);
					out.writeByte(p.type);
					out.writeLong(p.timestampUs);
					out.write(p.data);
					out.flush();
					if (!pushing) {
						pushing = true;
						mCallback.onCallback(PUSHING);
					}
				}
			} catch (IOException e) {
				if (!mClosed) {
					mCallback.onCallback(DISCONNECTED);
				}
			} catch (InterruptedException e) {
				// closed
			} finally {
				mConnected = false;
				closeSocket();
			}
		}

		/** Ends the session and waits for its thread; no state is reported after this. */
		void close() {
			synchronized (this) {
				mClosed = true;
			}
			mConnected = false;
			closeSocket();
			interrupt();
			try {
				join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		synchronized void closeSocket() {
			if (mSocket != null) {
				try {
					mSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
