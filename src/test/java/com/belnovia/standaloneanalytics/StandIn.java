/*
 * Gives the tests one shared server and shared helpers. port() starts the server lazily and caches
 * its port, client and signedIn build NBHTTPTransportClient instances aimed at it, and listeners
 * and listenersEnded find listener threads anywhere in the JVM.
 */
package com.belnovia.standaloneanalytics;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the server stand-in (stubs/ServerStandIn.java) once, on a free port of 127.0.0.1, for the tests.
 */
class StandIn {
	static final String USER = "demo";
	static final String PASSWORD = "demo-pass";
	private static String _port;

	static synchronized String port() throws Exception {
		if (_port == null) {
			// Port 0 makes the OS choose a free port, which is released at once so the child
			// process can bind it.
			ServerSocket socket = new ServerSocket(0);
			String port = String.valueOf(socket.getLocalPort());
			socket.close();
			// Uses the Java single-file source launcher with a relative path, so the tests must
			// run from the project root. The shutdown hook kills the child process when the JVM
			// exits.
			Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ServerStandIn.java", port)
					.inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			// Polls up to 150 times, 200 ms apart (about 30 seconds), until a connect succeeds. If
			// none does, null is returned and the next call starts another process.
			for (int attempt = 0; _port == null && attempt < 150; attempt++) {
				try (Socket probe = new Socket("127.0.0.1", Integer.parseInt(port))) {
					_port = port;
				} catch (Exception notYet_) {
					Thread.sleep(200);
				}
			}
		}
		return _port;
	}

	static NBHTTPTransportClient client(String password_, int expectedResponses_, File outputDir_) throws Exception {
		return new NBHTTPTransportClient("http://", "127.0.0.1", port(), USER, password_, "/tmp/", true, expectedResponses_,
				outputDir_.getPath());
	}

	static NBHTTPTransportClient signedIn(int expectedResponses_, File outputDir_) throws Exception {
		NBHTTPTransportClient client = client(PASSWORD, expectedResponses_, outputDir_);
		// Signs in through the Authentication SOAP service instead of silent login.
		client.authenticate(USER, PASSWORD, "http://127.0.0.1:" + port() + "/jboss-net/services/Authentication", "getTicketString");
		return client;
	}

	static List<NBHTTPTransportListenerThread> listeners() {
		List<NBHTTPTransportListenerThread> listeners = new ArrayList<NBHTTPTransportListenerThread>();
		// getAllStackTraces lists only live threads, so a listener that has ended drops out of the
		// list.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof NBHTTPTransportListenerThread)
				listeners.add((NBHTTPTransportListenerThread) thread);
		return listeners;
	}

	// Waits for the listeners to end by themselves; true when none is left running
	static boolean listenersEnded() throws InterruptedException {
		// Each join waits at most 30 seconds, and listing again afterwards shows whether any
		// listener is still alive.
		for (NBHTTPTransportListenerThread listener : listeners())
			listener.join(30000);
		return listeners().isEmpty();
	}
}
