package com.garbenor.waiqing.vediolive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the media-server stand-in (stubs/server/MediaServer.java): pushes on a free port of this
 * machine, the viewer list on port 88, where the app looks for it (binding it needs root). Another
 * test run on this machine may hold port 88 for a while: the start waits for it (10 minutes at
 * most).
 */
public final class MediaServerProcess implements AutoCloseable {

	public static final int HTTP_PORT = 88;

	public final int pushPort;
	private Process process;

	public MediaServerProcess() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			pushPort = socket.getLocalPort();
		}
		long end = System.currentTimeMillis() + 10 * 60 * 1000;
		while (!start()) {
			if (System.currentTimeMillis() > end) {
				throw new IOException("port " + HTTP_PORT + " of the media server stand-in is not free");
			}
			Thread.sleep(500);
		}
	}

	/** True once the server has both its ports; false when it could not bind them. */
	private boolean start() throws Exception {
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/MediaServer.java",
				String.valueOf(pushPort), "--http-port", String.valueOf(HTTP_PORT)).redirectErrorStream(true).start();
		CountDownLatch listening = new CountDownLatch(1);
		Process p = process;
		Thread echo = new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = out.readLine()) != null) {
					System.out.println(line);
					if (line.startsWith("media server: push port")) {
						listening.countDown();
					}
				}
			} catch (IOException e) {
				// the server ended
			}
		}, "media server output");
		echo.setDaemon(true);
		echo.start();
		while (!listening.await(100, TimeUnit.MILLISECONDS)) {
			if (!process.isAlive()) {
				return false;
			}
		}
		return true;
	}

	/** The JSON of /rtsp/list, or null while the server does not answer. */
	public String list() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + HTTP_PORT + "/rtsp/list")
					.openConnection();
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public void close() {
		process.destroy();
	}
}
