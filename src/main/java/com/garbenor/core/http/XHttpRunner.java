package com.garbenor.core.http;

import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.StringIdException;
import com.garbenor.core.XApplication;
import com.garbenor.video.R;
import com.loopj.android.http.BlackholeHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the runners that POST to the backend. doPost lets every HttpCommonParamsIntercepter
 * manager add its params (and complete the url), then every HttpSignInterceptHandler, posts the
 * params (url-encoded, or multipart when they hold files) and hands the reply to onHandleHttpRet.
 */
public abstract class XHttpRunner implements EventManager.OnEventRunner {
	
	private static final int CONNECT_TIMEOUT = 20 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;
	
	/**
	 * Posts params (null means none) to url and returns the reply as handled by onHandleHttpRet.
	 * Network trouble throws StringIdException(toast_disconnect), an HTTP error status
	 * StringIdException(toast_server_error).
	 */
	protected JSONObject doPost(Event event, String url, RequestParams params) throws Exception {
		if (params == null) {
			params = new RequestParams();
		}
		for (HttpCommonParamsIntercepter intercepter : XApplication.getManagers(HttpCommonParamsIntercepter.class)) {
			url = intercepter.onInterceptAddCommonParams(event, url, params);
		}
		for (HttpSignInterceptHandler handler : XApplication.getManagers(HttpSignInterceptHandler.class)) {
			handler.onInterceptHttpSign(params);
		}
		
		String result;
		int status;
		HttpURLConnection connection = null;
		try {
			HttpEntity entity = params.getEntity(new BlackholeHttpResponseHandler());
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			Header contentType = entity.getContentType();
			if (contentType != null) {
				connection.setRequestProperty("Content-Type", contentType.getValue());
			}
			long length = entity.getContentLength();
			if (length >= 0 && length <= Integer.MAX_VALUE) {
				connection.setFixedLengthStreamingMode((int) length);
			} else {
				connection.setChunkedStreamingMode(0);
			}
			OutputStream os = connection.getOutputStream();
			try {
				entity.writeTo(os);
			} finally {
				os.close();
			}
			status = connection.getResponseCode();
			InputStream is = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			result = is == null ? "" : readString(is);
		} catch (IOException e) {
			XApplication.getLogger().warning(url + " failed: " + e);
			throw new StringIdException(R.string.toast_disconnect);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		XApplication.getLogger().info(url + " ret(" + status + "):" + result);
		if (status < 200 || status >= 300) {
			throw new StringIdException(R.string.toast_server_error);
		}
		return onHandleHttpRet(event, url, params, result);
	}
	
	/**
	 * Parses the reply. A reply with an "ok" field that is neither 1 nor true is a failure:
	 * XHttpException with the reply's "error" text (the whole reply when it has none).
	 */
	protected JSONObject onHandleHttpRet(Event event, String url, RequestParams requestParams,
			String result) throws Exception {
		JSONObject json = new JSONObject(result);
		if (json.has("ok")) {
			String ok = json.getString("ok");
			if (!"1".equals(ok) && !"true".equals(ok)) {
				throw new XHttpException(json.optString("error", result));
			}
		}
		return json;
	}
	
	private static String readString(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = is.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}
			return bos.toString("UTF-8");
		} finally {
			is.close();
		}
	}
}
