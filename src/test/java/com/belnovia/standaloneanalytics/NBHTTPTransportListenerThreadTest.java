/*
 * Drives NBHTTPTransportListenerThread on hand-made input streams without any server, and also
 * tests its two static helpers. FRAMES copies what the server writes on a persistent connection:
 * each frame is a ten-digit zero-padded length followed by that many characters, first the
 * transport id and then one reply. The tests check four things: a failing stream is swapped for a
 * new one, reads that return only a few bytes still rebuild whole frames, a Base64 deflate payload
 * is inflated, and readNCharsFromReader loops over short reads.
 */
package com.belnovia.standaloneanalytics;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.zip.DeflaterOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NBHTTPTransportListenerThreadTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	private static final String REPLY = "<ClientReply ReplyType=\"Svc\" RequestId=\"1\"><Quote/></ClientReply>";
	/**
	 * For example, "0000000003" announces the three characters T42, and the reply follows behind
	 * its own padded length.
	 */
	private static final String FRAMES = "0000000003T42" + String.format("%010d", REPLY.length()) + REPLY;

	@Test(timeout = 20000)
	public void brokenStreamWaitsForTheChangedOne() throws Exception {
		// A one-element array lets the anonymous stream count its reads, because a captured local
		// must be effectively final.
		final int[] reads = new int[1];
		InputStream broken = new InputStream() {
			public int read() throws IOException {
				reads[0]++;
				throw new IOException("Connection reset");
			}
		};
		NBHTTPTransportClient client = StandIn.client(StandIn.PASSWORD, 1, _folder.getRoot());
		NBHTTPTransportListenerThread listener = new NBHTTPTransportListenerThread(broken, client, 1, _folder.getRoot().getPath());
		listener.start();
		// The pause gives the listener time to hit the exception. A read count of 1 afterwards
		// shows that it waited for changeInputStream instead of retrying the broken stream.
		Thread.sleep(1000);
		listener.changeInputStream(new ByteArrayInputStream(FRAMES.getBytes("UTF-8")));
		listener.join();
		listener.finish();
		assertEquals(1, reads[0]);
		assertEquals("T42", listener._transportId);
		assertEquals(REPLY, RSUtils.readFileAsString(new File(_folder.getRoot(), "Response_1.xml").getPath()));
	}

	@Test(timeout = 20000)
	public void shortReadsKeepTheFramesAndTheEndOfStreamEndsTheRun() throws Exception {
		// Hands on at most four bytes a read, as a slow connection does
		InputStream trickle = new ByteArrayInputStream(FRAMES.getBytes("UTF-8")) {
			public synchronized int read(byte[] b_, int off_, int len_) {
				return super.read(b_, off_, Math.min(len_, 4));
			}

			// Reporting 0 bytes available means the listener cannot learn the remaining length in
			// advance, so only repeated reads can complete a frame.
			public synchronized int available() {
				return 0;
			}
		};
		NBHTTPTransportClient client = StandIn.client(StandIn.PASSWORD, 2, _folder.getRoot());
		NBHTTPTransportListenerThread listener = new NBHTTPTransportListenerThread(trickle, client, 2, _folder.getRoot().getPath());
		// run is called on the test thread, so the assertions follow only after end of stream has
		// ended the loop.
		listener.run();
		assertEquals("T42", listener._transportId);
		assertEquals(REPLY, RSUtils.readFileAsString(new File(_folder.getRoot(), "Response_2.xml").getPath()));
	}

	@Test
	public void compressedReplyIsInflated() throws Exception {
		// Builds the same shape that the server's readFileCompressed returns: zlib deflate bytes,
		// then Base64.
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
		deflater.write("<ClientReply RequestId=\"7\"/>".getBytes("UTF-8"));
		deflater.close();
		assertEquals("<ClientReply RequestId=\"7\"/>",
				NBHTTPTransportListenerThread.decompressUsingCommonsIO(Base64.encodeBase64String(compressed.toByteArray())));
	}

	@Test
	public void readsExactlyNCharsOrMinusOneAtEndOfStream() throws Exception {
		StringBuffer read = new StringBuffer();
		// A 3-char buffer with 7 chars requested needs reads of 3, 3 and 1. The result must be
		// exactly 7 and must stop before "h".
		assertEquals(7, NBHTTPTransportListenerThread.readNCharsFromReader(new StringReader("abcdefghij"), new char[3], read, 7));
		assertEquals("abcdefg", read.toString());
		// Only two chars exist where five are wanted, so reaching end of stream gives -1.
		assertEquals(-1, NBHTTPTransportListenerThread.readNCharsFromReader(new StringReader("ab"), new char[3], new StringBuffer(), 5));
	}
}
