/*
 * Starts the backend's Backend.java as a separate process, on a port that was free a moment
 * earlier. It uses this JVM's java launcher and passes the port, a new temporary data folder and
 * any extra options. start() then polls the backend over HTTP until it answers. It runs as a JUnit
 * rule through before/after, or directly through start() and close().
 */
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

import org.junit.rules.ExternalResource;

/**
 * Runs the backend stand-in (stubs/server/Backend.java) on a free port of this machine; as a
 * {@code @ClassRule}, from before the first test of the class to after its last.
 */
public final class BackendProcess extends ExternalResource implements AutoCloseable {

	/**
	 * port and url are set only by start().
	 */
	public int port;
	public String url;
	private Process process;
	private final String[] options;

	public BackendProcess(String... options) {
		this.options = options;
	}

	@Override
	protected void before() throws Exception {
		start();
	}

	@Override
	protected void after() {
		close();
	}

	public BackendProcess start() throws Exception {
		// ServerSocket(0) takes a port the system picks. The socket is closed at once, so the
		// child process can bind that port.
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
		// It polls every 100 ms for up to 30 s. It gives up early if the process has exited, and
		// destroys it before throwing.
		long end = System.currentTimeMillis() + 30000;
		while (!answers()) {
			if (System.currentTimeMillis() > end || !process.isAlive()) {
				close();
				throw new IOException("backend stand-in did not start");
			}
			Thread.sleep(100);
		}
		return this;
	}

	private boolean answers() {
		try {
			// Any HTTP response, even an error code, shows the server is listening; only an
			// IOException counts as not ready.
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
