/*
 * Holds the API paths and picks the server host. The static initializer reads several paths and
 * hosts from application string resources. The application instance must therefore be available
 * when this class is first touched. getServerHost is what GetServer builds on. Its precedence is:
 * an explicit ServerHost override, then a fixed host outside the China region, then the host
 * matching SERVER.
 */
package com.garbenor.waiqing.vediolive.http;

import android.text.TextUtils;

import com.garbenor.core.XApplication;
import com.garbenor.video.R;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;

public class URLUtils {
	public enum Server{Test,Demo,Release,Dev,OverseaRelease}
	
	public final static String CheckUpdate;
	public static String Login;
	public static String GetMdules;
	/**
	 * Relative path; callers such as PostFileRunner pass it as the URL and rely on an interceptor
	 * to prefix the API host.
	 */
	public static String UploadFile = "/common/upfile/index";
	public static String ServerHost;
	
	public static String Server_Test;
	public static String Server_Demo;
	public static String Server_Release;
	public static String Server_Dev;
	/**
	 * Defaults to Release; only Test, Demo and Dev select other hosts.
	 */
	public static Server SERVER = Server.Release;
	
	static{
		CheckUpdate = XApplication.getApplication().getString(R.string.http_check_update);
		Login = XApplication.getApplication().getString(R.string.http_login);
		GetMdules = "/x/index/modules";
		Server_Test = XApplication.getApplication().getString(R.string.http_server_test);
		Server_Demo = XApplication.getApplication().getString(R.string.http_server_demo);
		Server_Release = XApplication.getApplication().getString(R.string.http_server_release);
		Server_Dev = XApplication.getApplication().getString(R.string.http_server_dev);
	}

	/**
	 * Example: with ServerHost empty, ChinaRegion true and SERVER == Dev, Server_Dev is returned.
	 * OverseaRelease falls through to Server_Release.
	 */
	public static String getServerHost() {
		if (!TextUtils.isEmpty(ServerHost)) {
			return ServerHost;
		}
		if (!VedioLiveApplication.ChinaRegion) {
			return "http://overseas.example/xz";
		}
		if (SERVER == Server.Test) {
			return Server_Test;
		} else if (SERVER == Server.Demo) {
			return Server_Demo;
		} else if (SERVER == Server.Dev) {
			return Server_Dev;
		} else {
			return Server_Release;
		}
	}
	
	public static boolean isServer(Server server){
		return server == SERVER;
	}
	
	/**
	 * A non-empty value takes precedence over both the region check and SERVER; passing null or ""
	 * restores them.
	 */
	public static void setServerHost(String serverHost) {
		ServerHost = serverHost;
	}


	
	/**
	 * Appends the server-lookup path from resources to whichever host getServerHost picks.
	 */
	public static String GetServer(){
		return getServerHost()+ XApplication.getApplication().getString(R.string.http_get_server);
	}
}
