/*
 * Runs the main methods of the two command-line programs end to end against the server that
 * StandIn starts. A successful run must leave the request echoed in a ClientReply of the program's
 * service type with RequestId 1 in Response_1.xml, and no listener thread may be left running. A
 * wrong password must print no success message, start no listener and write nothing.
 */
package com.belnovia.standaloneanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StandAloneProgramsTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	private static final String REQUEST = "<Portfolio Id=\"P1\"><Security Ticker=\"ABC\"/></Portfolio>";

	private String[] arguments(String password_, File outputDir_) throws Exception {
		File request = new File(_folder.getRoot(), "request.xml");
		RSUtils.writeStringToFile(REQUEST, request);
		// The programs take their arguments in this order: user, password, host, port, request
		// file path, output folder.
		return new String[] { StandIn.USER, password_, "127.0.0.1", StandIn.port(), request.getPath(), outputDir_.getPath() };
	}

	// The run has ended its listener, and Response_1.xml holds the reply of that type to the request
	private void assertReplied(String replyType_, File outputDir_) throws Exception {
		assertTrue(StandIn.listenersEnded());
		assertEquals("<ClientReply ReplyType=\"" + replyType_ + "\" RequestId=\"1\">" + REQUEST + "</ClientReply>",
				RSUtils.readFileAsString(new File(outputDir_, "Response_1.xml").getPath()));
	}

	@Test(timeout = 60000)
	public void analyticRunWritesTheReplyAndLogsOut() throws Exception {
		File outputDir = _folder.newFolder();
		BelnoViaAnalyticStandAlone.main(arguments(StandIn.PASSWORD, outputDir));
		assertReplied("AnalyticService", outputDir);
	}

	@Test(timeout = 60000)
	public void detailedIndicsRunFetchesTheReplyFileAndLogsOut() throws Exception {
		File outputDir = _folder.newFolder();
		// The server answers DetailedIndicatives with only a FileName reply. The program must
		// therefore fetch that file through readFileCompressed before Response_1.xml can hold the
		// full reply.
		BelnoViaDetailedIndicsStandAlone.main(arguments(StandIn.PASSWORD, outputDir));
		assertReplied("DetailedIndicatives", outputDir);
	}

	@Test(timeout = 60000)
	public void wrongPasswordEndsWithoutResponse() throws Exception {
		File outputDir = _folder.newFolder();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Output is captured with autoflush and restored in finally, so later tests print normally
		// even if a main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			BelnoViaAnalyticStandAlone.main(arguments("wrong", outputDir));
			BelnoViaDetailedIndicsStandAlone.main(arguments("wrong", outputDir));
		} finally {
			System.setOut(stdout);
		}
		assertFalse(printed.toString().contains("Authentication success"));
		assertTrue(StandIn.listeners().isEmpty());
		assertEquals(0, outputDir.list().length);
	}
}
