/*
 * Adapts a DOM Element to DataFormat. Scalar values become attributes and children become child
 * elements. Every key first goes through normalizeKey. Reads try the attribute first and fall back
 * to the first child element with that tag. Adding a child format deep-imports its element into
 * this format's document, renames it to the key and appends it. putChild has an empty body.
 */
package com.zoho.waf.util.format;

import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.XMLUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLDataFormat implements DataFormat<Element>
{
	/**
	 * Document used to create and import nodes.
	 */
	Document doc;
	/**
	 * The node every read and write goes through.
	 */
	Element element;

	public XMLDataFormat(Document doc, String tagName)
	{
		this.doc = doc;
		// A null tag name becomes "data". createElement builds the node in doc without attaching
		// it to the tree.
		tagName = (tagName != null) ? tagName : "data";
		element = doc.createElement(tagName);
	}

	/**
	 * doc is the element's own document, which putChildViaFormat uses for child formats.
	 */
	public XMLDataFormat(Element element)
	{
		this.element = element;
		this.doc = element.getOwnerDocument();
	}

	@Override
	public Iterator<String> keys()
	{
		return XMLUtil.getChildKeys(element).iterator();
	}

	@Override
	public void put(String key, Object value)
	{
		// Null values are skipped, so put(key, null) leaves any existing attribute in place. Other
		// values are stored through toString; for example, 5 becomes "5".
		if(value != null)
		{
			element.setAttribute(normalizeKey(key), value.toString());
		}
	}

	@Override
	public Object get(String key)
	{
		// The result is a String for an attribute, otherwise an XMLDataFormat around the first
		// matching child element, or null when neither exists.
		String value = getString(key);
		if(value != null)
		{
			return value;
		}
		/**
		 * We can't differentiate attributes and elements in the XML representation.
		 * So, try to fetch the first matching child node with the given key else
		 * return null
		 */
		return getChildFormat(key);
	}

	@Override
	public String getString(String key)
	{
		key = normalizeKey(key);
		if(element.hasAttribute(key))
		{
			// The hasAttribute check makes an absent attribute give null rather than the empty
			// string that DOM getAttribute returns.
			return element.getAttribute(key);
		}
		return null;
	}

	@Override
	public boolean isChild(Object value)
	{
		if(value instanceof Element)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isChildIterator(Object value)
	{
		// Any List counts as a child iterator, whatever its element type.
		if(value instanceof List)
		{
			return true;
		}
		return false;
	}

	@Override
	public void putChild(String key, Object value)
	{

	}

	@Override
	public Object getFirstChild(String key)
	{
		return XMLUtil.getFirstChildElementByTagName(element, normalizeKey(key));
	}

	@Override
	public Collection<DataFormat> getAllChildAsFormat(String componentKey)
	{
		Collection<Element> componentElements = XMLUtil
		                .getChildElementsByTagName(element, normalizeKey(componentKey));
		if(!componentElements.isEmpty())
		{
			// Each matching element is wrapped in its own XMLDataFormat, which keeps that
			// element's owner document.
			return componentElements.stream().map(XMLDataFormat::new).collect(Collectors.toList());
		}
		// No matching elements gives null, not an empty collection.
		return null;
	}

	@Override
	public DataFormatIterator getAllChildFormatIterator(String key)
	{
		Collection componentElements = XMLUtil.getChildElementsByTagName(element, normalizeKey(key));
		// Unlike getAllChildAsFormat, this returns an iterator even when nothing matches, so the
		// caller gets an empty iteration instead of null.
		return new XMLDataFormatIterator(componentElements.iterator());
	}

	@Override
	public DataFormat getFirstChildAsFormat(String key)
	{
		Element componentElement = XMLUtil.getFirstChildElementByTagName(element,
		                normalizeKey(key));
		if(componentElement != null)
		{
			return new XMLDataFormat(componentElement);
		}
		return null;
	}

	@Override
	public void putChildViaFormat(String key, DataFormat format)
	{
		if(format != null)
		{
			// The cast throws ClassCastException for any non-XML format.
			XMLDataFormat xmlRO = (XMLDataFormat)format;
			// A deep import copies the element and its subtree into doc. DOM does not allow
			// appending a node owned by another document.
			Element valueElement = (Element)doc.importNode(xmlRO.element, true);
			// renameNode keeps the namespace and sets the normalized key as the tag. It may return
			// a different node, so the result is reassigned before appending.
			valueElement = (Element)doc.renameNode(valueElement, valueElement.getNamespaceURI(),
			                normalizeKey(key));
			element.appendChild(valueElement);
		}
	}

	@Override
	public void putChildViaFormat(String key, Collection<DataFormat> formats)
	{
		if(formats != null)
		{
			// Each format becomes a separate sibling element with the same tag. For example, two
			// formats under "item" produce two item children.
			for(DataFormat ro : formats)
			{
				putChildViaFormat(key, ro);
			}
		}
	}

	@Override
	public DataFormat getChildFormat(String key)
	{
		Element componentElement = XMLUtil.getFirstChildElementByTagName(element,
		                normalizeKey(key));
		if(componentElement != null)
		{
			return new XMLDataFormat(componentElement);
		}
		return null;
	}

	public String normalizeKey(String key)
	{
		// Applies StringUtil.toLowerCase and then turns every underscore into a hyphen, so
		// "user_id" becomes "user-id". Reads and writes both pass through here, so their keys stay
		// consistent.
		return StringUtil.toLowerCase(key).replace('_', '-');
	}

	@Override
	public Element getOriginal()
	{
		return element;
	}

	@Override
	public FormatFactory getFormatterFactory()
	{
		return FormatFactory.XML;
	}
}
