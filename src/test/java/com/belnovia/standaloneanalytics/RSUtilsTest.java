/*
 * Checks RSUtils's file and XML helpers in round trips: a file is written, read and parsed,
 * attributes are taken from raw XML strings and from a DOM, and a DOM is edited and then
 * serialised. It also fixes the failure values: "ERROR" for an unreadable file, and null for an
 * absent file, attribute or element, or for malformed XML.
 */
package com.belnovia.standaloneanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class RSUtilsTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	@Test
	public void filesAreWrittenReadAndParsed() throws Exception {
		File file = RSUtils.writeStringToFile("<Portfolio Id=\"P1\"/>", new File(_folder.getRoot(), "portfolio.xml"));
		assertEquals("<Portfolio Id=\"P1\"/>", RSUtils.readFileAsString(file.getPath()));
		assertEquals("P1", RSUtils.getDocumentForFile(file).getDocumentElement().getAttribute("Id"));

		File missing = new File(_folder.getRoot(), "missing.xml");
		assertEquals("ERROR", RSUtils.readFileAsString(missing.getPath()));
		assertNull(RSUtils.getDocumentForFile(missing));
	}

	@Test
	public void attributesAreReadFromXmlStrings() {
		String reply = "<ClientReply FileName=\"/tmp/r.xml\" RequestId=\"3\"/>";
		assertEquals("/tmp/r.xml", RSUtils.getAttributeValue(reply, "FileName"));
		assertEquals("3", RSUtils.getAttributeValue(reply, "RequestId"));
		// The reply has no ReplyType attribute, so the lookup gives null, not an empty string.
		assertNull(RSUtils.getAttributeValue(reply, "ReplyType"));
	}

	@Test
	public void domAttributesAreReadAndOnlyExistingOnesReset() {
		Document doc = RSUtils.getDomFromXML("<Request><Security Ticker=\"ABC\"/></Request>");
		assertEquals("ABC", RSUtils.getAttributeValue(doc, "Security", "Ticker"));
		assertNull(RSUtils.getAttributeValue(doc, "Security", "Currency"));
		assertNull(RSUtils.getAttributeValue(doc, "Portfolio", "Ticker"));

		RSUtils.resetAttributeValue(doc, "Security", "Ticker", "XYZ");
		// Resetting an attribute that the element lacks must not add it, so only Ticker changes in
		// the output.
		RSUtils.resetAttributeValue(doc, "Security", "Currency", "EUR");
		// The exact expected string also requires getXMLFromDom to emit no XML declaration.
		assertEquals("<Request><Security Ticker=\"XYZ\"/></Request>", RSUtils.getXMLFromDom(doc));

		// An unclosed root element fails to parse, and the result is null instead of an exception.
		assertNull(RSUtils.getDomFromXML("<Request>"));
	}
}
