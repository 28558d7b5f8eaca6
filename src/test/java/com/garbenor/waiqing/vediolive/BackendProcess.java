package com.garbenor.waiqing.vediolive;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs the backend stand-in (stubs/server/Backend.java) on a free port of this machine. */
public final class BackendProcess implements AutoCloseable {

	public final int port;
	public final String url;
	private final Process process;

	public BackendProcess(String... options) throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		url = "http://localhost:" + port;
		File data = Files.createTempDirectory("backend").toFile();
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "stubs/server/Backend.java",
				String.valueOf(port), "--data", data.getPath()));
		command.addAll(Arrays.asList(options));
		process = new ProcessBuilder(command).inheritIO().start();
		long end = System.currentTimeMillis() + 30000;
		while (!answers()) {
			if (System.currentTimeMillis() > end || !process.isAlive()) {
				close();
				throw new IOException("backend stand-in did not start");
			}
			Thread.sleep(100);
		}
	}

	private boolean answers() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url + "/x/index/modules").openConnection();
			connection.getResponseCode();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void close() {
		process.destroy();
	}
}
