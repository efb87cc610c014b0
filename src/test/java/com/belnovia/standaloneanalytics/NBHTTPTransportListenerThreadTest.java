package com.belnovia.standaloneanalytics;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.util.zip.DeflaterOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NBHTTPTransportListenerThreadTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	@Test(timeout = 20000)
	public void changedInputStreamIsTheOneRead() throws Exception {
		String reply = "<ClientReply ReplyType=\"Svc\" RequestId=\"1\"><Quote/></ClientReply>";
		String frames = "0000000003T42" + String.format("%010d", reply.length()) + reply;
		NBHTTPTransportClient client = StandIn.client(StandIn.PASSWORD, 1, _folder.getRoot());
		NBHTTPTransportListenerThread listener = new NBHTTPTransportListenerThread(new ByteArrayInputStream(new byte[0]), client, 1,
				_folder.getRoot().getPath());
		listener.changeInputStream(new ByteArrayInputStream(frames.getBytes("UTF-8")));
		listener.run();
		assertEquals("T42", listener._transportId);
		assertEquals(reply, RSUtils.readFileAsString(new File(_folder.getRoot(), "Response_1.xml").getPath()));
	}

	@Test
	public void compressedReplyIsInflated() throws Exception {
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
		assertEquals(7, NBHTTPTransportListenerThread.readNCharsFromReader(new StringReader("abcdefghij"), new char[3], read, 7));
		assertEquals("abcdefg", read.toString());
		assertEquals(-1, NBHTTPTransportListenerThread.readNCharsFromReader(new StringReader("ab"), new char[3], new StringBuffer(), 5));
	}
}
