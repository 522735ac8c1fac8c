/*
 * Helpers over the W3C DOM: listing an element's attribute names, finding direct child elements by
 * tag, parsing text with DOCTYPE refused and secure processing on, and writing a node back to
 * text. The child lookups look one level down only, unlike Element.getElementsByTagName, which
 * searches all descendants.
 */
package com.zoho.waf.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtil {
	/**
	 * The keys of an element as XMLDataFormat reads them: its attribute names, which hold its
	 * scalar values.
	 */
	public static List<String> getChildKeys(Element element) {
		List<String> keys = new ArrayList<>();
		NamedNodeMap attributes = element.getAttributes();
		// A NamedNodeMap keeps no particular order, so the keys need not follow the order of the
		// attributes in the source text.
		for(int i = 0; i < attributes.getLength(); i++) {
			keys.add(attributes.item(i).getNodeName());
		}
		return keys;
	}

	/**
	 * Direct child elements with the tag name, in document order; empty when there are none.
	 */
	public static List<Element> getChildElementsByTagName(Element element, String tagName) {
		List<Element> children = new ArrayList<>();
		NodeList nodes = element.getChildNodes();
		for(int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Text, comment and other non-element nodes are skipped; the qualified name is
			// compared exactly, so a child tagged "a:item" does not match "item".
			if(node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName())) {
				children.add((Element) node);
			}
		}
		return children;
	}

	public static Element getFirstChildElementByTagName(Element element, String tagName) {
		List<Element> children = getChildElementsByTagName(element, tagName);
		// Null rather than an exception when no direct child has the tag.
		return children.isEmpty() ? null : children.get(0);
	}

	/**
	 * Parses XML text. DOCTYPE declarations are refused, so no outside entity is read.
	 */
	public static Document parse(String data) throws SAXException, IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Secure processing also sets the parser's processing limits, such as the cap on
			// entity expansion.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// The parser reads characters from the String, so an encoding named in the XML
			// declaration is not used to decode anything.
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(data)));
		}
		catch(ParserConfigurationException e) {
			// The JDK's parser supports both features.
			throw new IllegalStateException(e);
		}
	}

	public static String toString(Node node) throws TransformerException {
		// A new Transformer on each call, so no instance is shared between threads.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Without the declaration the text is only the node itself; no indentation is set, so
		// whitespace stays as it is in the tree.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}
}
