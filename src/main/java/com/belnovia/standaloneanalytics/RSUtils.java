/*
 * Static helpers for XML strings, DOM documents and files, used by the standalone clients and the
 * listener thread. Failures are printed and returned as null, "ERROR" or empty output instead of
 * being thrown. The attribute lookups act only on the first match: the string version on the first
 * occurrence of the attribute text, the DOM versions on the first element with the given tag.
 */
package com.belnovia.standaloneanalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Helper methods for XML documents and files.
 */
public class RSUtils {
	/**
	 * Created on first use by getTransformerFactory() and then shared by every call to
	 * getXMLFromDom.
	 */
	private static TransformerFactory transformerFactory = null;

	// Get the value of attribute
	public static String getAttributeValue(String xml_, String attribName_) {
		String value = null;

		// Matches only an attribute preceded by a space and quoted with double quotes; the first
		// occurrence wins.
		int startPos = xml_.indexOf(" " + attribName_ + "=\"");
		if (startPos == -1)
			return value;
		// Adds 1 for the leading space. For "FileName", len is 10 + 1 = 11, so the value starts 11
		// characters after startPos.
		int len = (attribName_ + "=\"").length() + 1;

		// Without a closing quote endPos is -1, and the substring call throws
		// StringIndexOutOfBoundsException.
		int endPos = xml_.indexOf("\"", startPos + len);

		value = xml_.substring(startPos + len, endPos);

		return value;
	}

	// Get the document object for the file
	public static Document getDocumentForFile(File file_) {
		Document document = null;

		try {
			DocumentBuilderFactory factory = getCrimsonDocumentFactory();

			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(file_);

		} catch (java.io.FileNotFoundException fileexc_) {
			System.out.println("NBXmlUtils.getDocumentForFile() File Not Found Exception " + fileexc_);
		} catch (SAXParseException saxPEx) {
			System.out.println("NBXmlUtils.getDocumentForFile() Failed.. - SAXParseException" + saxPEx);
		} catch (org.xml.sax.SAXException sExe) {
			System.out.println("NBXmlUtils.getDocumentForFile() Failed.. - SAXException" + sExe);

		} catch (Exception exe) {
			System.out.println("NBXmlUtils.getDocumentForFile() Failed.. - Exception" + exe);
		}

		return document;
	}

	// Write the string to file; null when it can't be written
	public static File writeStringToFile(String content, File targetFile) {
		FileWriter fileWriter;

		try {

			// FileWriter overwrites an existing file and writes in the platform default charset.
			fileWriter = new FileWriter(targetFile);
			fileWriter.write(content);

			fileWriter.close();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return targetFile;
	}

	// Get the XML transformer factory
	private static TransformerFactory getTransformerFactory() {
		if (transformerFactory == null) {
			transformerFactory = TransformerFactory.newInstance();
		}
		return transformerFactory;
	}

	/**
	 * Returns the literal text "ERROR" on an I/O failure, and callers receive it as file content.
	 */
	public static String readFileAsString(String filePath) {

		try {
			File file = new File(filePath);
			// The length is used only as the builder's starting capacity; the loop reads until end
			// of file regardless.
			int size = (int) file.length();

			StringBuilder fileData = new StringBuilder(size);
			BufferedReader reader = new BufferedReader(new FileReader(file));
			char[] buf = new char[16384];
			int numRead = 0;
			while ((numRead = reader.read(buf)) != -1) {
				fileData.append(buf, 0, numRead);
			}
			reader.close();
			return fileData.toString();

		} catch (FileNotFoundException e) {

			e.printStackTrace();

			return "ERROR";
		} catch (IOException e) {

			e.printStackTrace();

			return "ERROR";
		}

	}

	// Convert the nodetype argument to an Xml string
	public static String getXMLFromDom(Node node_) {
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);

		try {
			DOMSource source = new DOMSource(node_);

			Transformer transformer = getTransformerFactory().newTransformer();

			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

			if (source != null) {
				transformer.transform(source, result);

				transformer.reset();

				transformer = null;
				source = null;
			}
		} catch (Exception e) {
		}

		return writer.toString();
	}

	// Get the attribute value of the node with the attibuteName
	public static String getAttributeValue(Document doc_, String elementName_, String attributeName_) {
		String value = null;

		try {

			NodeList nodes = doc_.getElementsByTagName(elementName_);

			if (nodes.getLength() > 0) {
				Node elementNode = nodes.item(0);

				if (elementNode.getNodeType() == Node.ELEMENT_NODE) {
					NamedNodeMap attribs = elementNode.getAttributes();

					Node requiredAttrib = attribs.getNamedItem(attributeName_);

					if (requiredAttrib != null) {
						value = requiredAttrib.getNodeValue();
					}
				}
			}
		} catch (Exception exc_) {
			System.out.println("NBXmlUtils.getAttributeValue() Failed.. - Exception" + exc_);
		}

		return value;
	}

	// Resetting the value of xml attribute
	public static void resetAttributeValue(Document doc_, String elementName_, String attributeName_, String value_) {
		try {

			NodeList nodes = doc_.getElementsByTagName(elementName_);

			Node elementNode = nodes.item(0);

			if (elementNode.getNodeType() == Node.ELEMENT_NODE) {
				// Only an attribute that already exists is reset
				NamedNodeMap attribs = elementNode.getAttributes();
				Node requiredAttrib = attribs.getNamedItem(attributeName_);
				if (requiredAttrib != null) {
					((Element) elementNode).setAttribute(attributeName_, value_);
				}
			}

		} catch (Exception exc_) {
			System.out.println("NBXmlUtils.resetAttributeValue() Failed.. - Exception" + exc_);
		}
	}

	// Get the Crimson DocumentBuilderFactory, falling back to the default one
	public static DocumentBuilderFactory getCrimsonDocumentFactory() {
		DocumentBuilderFactory factory = null;

		try {
			Class obj = Class.forName("org.apache.crimson.jaxp.DocumentBuilderFactoryImpl");

			factory = (DocumentBuilderFactory) obj.newInstance();

		} catch (Exception exc_) {
			System.out.println("NBXmlUtils.getCrimsonDocumentFactory() Failed.. - Exception" + exc_);

			factory = DocumentBuilderFactory.newInstance();
		}
		System.out.println("NBXmlUtils - DocumentBuilderFactory : " + factory);
		return factory;
	}

	// Get the DOM object for an XML string
	public static Document getDomFromXML(String xmlString_) {
		Document document = null;

		try {

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			StringReader xmlReader = new StringReader(xmlString_);

			document = docBuilder.parse(new InputSource(xmlReader));

		} // try
		catch (Exception exc_) {
			System.out.println("NBXmlUtils.getDomFromXml() Exception" + exc_);
		}

		return document;
	}

}// --End ----- class RSUtils
