/*
 * Tests NBHTTPTransportClient against the server process that StandIn starts, plus one throwaway
 * JDK HttpServer. The tests cover sign-in by silent login and by the Authentication SOAP call,
 * two-way requests, and one-way requests whose replies arrive over the persistent connection. They
 * also cover logout and a failing web-service call. Each test builds its own client with an
 * expected response count and a temporary output folder. It then checks getUserId, getTransportId,
 * the Response_N.xml files written there, or StandIn.listenersEnded, which waits for the listener
 * threads. Every test has a one-minute timeout, so a hang fails instead of blocking the run.
 */
package com.belnovia.standaloneanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class NBHTTPTransportClientTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	/**
	 * Reads the reply saved for response number number_ from the Response_<n>.xml file;
	 * RSUtilsTest shows that a missing file gives the text "ERROR" instead of an exception.
	 */
	private String response(File outputDir_, int number_) {
		return RSUtils.readFileAsString(new File(outputDir_, "Response_" + number_ + ".xml").getPath());
	}

	@Test(timeout = 60000)
	public void silentLoginTicketServesTwoWayRequests() throws Exception {
		NBHTTPTransportClient client = StandIn.client(StandIn.PASSWORD, 1, _folder.getRoot());
		client.login();
		assertNotNull(client.getUserId());
		// The server wraps the request's RequestInfo content in a ClientReply whose ReplyType is
		// the service name. The expected RequestId 2 after the second login means the client's
		// request numbering must carry on across sign-ins.
		assertEquals("<ClientReply ReplyType=\"Echo\" RequestId=\"1\"><Quote/></ClientReply>", client.sendRequest("<Quote/>", "Echo", true, "quote.xsd"));
		client.login(StandIn.USER, StandIn.PASSWORD);
		assertEquals("<ClientReply ReplyType=\"Echo\" RequestId=\"2\"><Trade/></ClientReply>", client.sendRequest("<Trade/>", "Echo", true, "trade.xsd"));

		// With a wrong password the silent-login page answers 401, so this client must hold no
		// ticket and must give null for a request instead of throwing.
		NBHTTPTransportClient refused = StandIn.client("wrong", 1, _folder.getRoot());
		refused.login();
		assertNull(refused.getUserId());
		assertNull(refused.sendRequest("<Quote/>", "Echo", true, "quote.xsd"));
		refused.login(StandIn.USER, "wrong");
		assertNull(refused.getUserId());
	}

	@Test(timeout = 60000)
	public void reservedCharactersInCredentialsSignIn() throws Exception {
		// The account "special" of stubs/users.properties
		String password = "p&ss+w%rd#\"<1>";
		// The password holds &, +, %, #, a quote and angle brackets. It must survive URL-decoding
		// in the silent-login query and entity unescaping in the SOAP request for the server's
		// signIn to match it.
		NBHTTPTransportClient client = new NBHTTPTransportClient("http://", "127.0.0.1", StandIn.port(), "special", password, "/tmp/", true, 1,
				_folder.getRoot().getPath());
		client.login();
		String ticket = client.getUserId();
		assertNotNull(ticket);
		client.login("special", password);
		// Each successful sign-in makes the server issue a fresh random UUID ticket, so a changed
		// user id proves that this call really reached the server.
		assertNotEquals(ticket, client.getUserId());
		ticket = client.getUserId();
		client.authenticate("special", password, "http://127.0.0.1:" + StandIn.port() + "/jboss-net/services/Authentication", "getTicketString");
		assertNotEquals(ticket, client.getUserId());
	}

	@Test(timeout = 60000)
	public void connectionClosedBeforeTheTransportIdEndsTheWait() throws Exception {
		// Port 0 lets the OS pick a free port. The handler answers 200 with no body (length -1)
		// and closes, so the connection ends before any transport id frame arrives.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange_ -> {
			exchange_.sendResponseHeaders(200, -1);
			exchange_.close();
		});
		server.start();
		NBHTTPTransportClient client = new NBHTTPTransportClient("http://", "127.0.0.1", String.valueOf(server.getAddress().getPort()), StandIn.USER,
				StandIn.PASSWORD, "/tmp/", true, 1, _folder.getRoot().getPath());
		client.establishPersistentConnection();
		// The client must then report no transport id, and its listener must end by itself instead
		// of waiting.
		assertNull(client.getTransportId());
		assertTrue(StandIn.listenersEnded());
		server.stop(0);
	}

	@Test(timeout = 60000)
	public void oneWayRepliesArriveOnThePersistentConnection() throws Exception {
		File outputDir = _folder.newFolder();
		// Five responses are expected: one each from sendOneWayRequest, send and the one-way
		// sendRequest, and two from invokeThreads with a count of 2.
		NBHTTPTransportClient client = StandIn.signedIn(5, outputDir);
		client.establishPersistentConnection();
		client.sendOneWayRequest("<One/>", "Svc");
		client.send("Svc", "<Two/>", "serviceRequest", "PortfolioAnalytics");
		assertNull(client.sendRequest("<Three/>", "Svc", false, "three.xsd"));
		client.invokeThreads("<Four/>", "Svc", 2);
		assertTrue(StandIn.listenersEnded());
		// The files are numbered downward from the expected count: the first request's reply must
		// land in Response_5, and the two invokeThreads replies in Response_2 and Response_1.
		assertTrue(response(outputDir, 5).contains("<One/>"));
		assertTrue(response(outputDir, 4).contains("<Two/>"));
		assertTrue(response(outputDir, 3).contains("<Three/>"));
		assertTrue(response(outputDir, 2).contains("<Four/>"));
		assertTrue(response(outputDir, 1).contains("<Four/>"));
	}

	@Test(timeout = 60000)
	public void logoutClosesTheSessionAndFinishedListenerStops() throws Exception {
		NBHTTPTransportClient client = StandIn.signedIn(1, _folder.getRoot());
		client.establishPersistentConnection();
		// The listeners are told to finish before logout. The server closes the session stream
		// when it gets the Logout request, and the test then requires every listener to have ended
		// with no reply file written.
		for (NBHTTPTransportListenerThread listener : StandIn.listeners())
			listener.finish();
		client.logout();
		assertTrue(StandIn.listenersEnded());
		assertEquals(0, _folder.getRoot().list().length);
	}

	@Test(timeout = 60000)
	public void failingServiceIsResubmittedThenGivesNull() throws Exception {
		NBHTTPTransportClient client = StandIn.client(StandIn.PASSWORD, 1, _folder.getRoot());
		// The ticket was never issued, so the server's serviceRequest throws "Unknown ticket" and
		// answers every try with a SOAP fault and status 500.
		LinkedHashMap inputParams = new LinkedHashMap();
		inputParams.put("ticket", "not-issued");
		inputParams.put("request", "<Quote/>");
		assertNull(client.sendWebServiceRequest(inputParams, "AnalyticService",
				"http://127.0.0.1:" + StandIn.port() + "/jboss-net/services/PortfolioAnalytics", "serviceRequest"));
		// This fixes the number of tries: after the repeated faults end in null,
		// GLOBAL_REQ_COUNTER, read here through the instance, must be 7.
		assertEquals(7, client.GLOBAL_REQ_COUNTER);
	}
}
