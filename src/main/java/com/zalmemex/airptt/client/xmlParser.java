/*
 * Turns an XML string into a tree of nodes, each keeping a tag name, the text gathered from all
 * its descendants, an attribute map and its child nodes grouped by tag name. The public
 * constructor parses the string with a JAXP DOM parser and checks the root tag. The private
 * constructor then walks the DOM recursively, so the whole tree exists once construction returns.
 * The lookup helpers read this tree and fall back to caller defaults when a value is missing,
 * empty, not unique or unparsable, depending on the helper.
 */
package com.zalmemex.airptt.client;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class xmlParser
{
	private String name;
	private String content;
	private Map<String, String> attributes;
	/**
	 * Children keyed by tag name; each list keeps same-named siblings in document order, so a
	 * repeated tag maps to a list longer than one.
	 */
	private Map<String, List<xmlParser>> children;
	
	public xmlParser(String xml, String root)
	{
		// Any parse failure, or a root tag other than root, surfaces here as an unchecked
		// RuntimeException.
		this(parseRoot(xml, root));		
	}
	private xmlParser(Element element)
	{		
		attributes = new HashMap<String, String>();
		children = new HashMap<String, List<xmlParser>>();
		
		this.name = element.getNodeName();
		
		this.content = this.collectText(element);
		
		NamedNodeMap synAttr = element.getAttributes();
		int attrs_len = synAttr.getLength();
		for(int i = 0; i < attrs_len; ++i)
		{		
			Node at = synAttr.item(i);
			this.putAttr(at.getNodeName(), at.getNodeValue());
		}
		
		// Only element children become nodes; text, comment and other node types are reached only
		// through collectText.
		NodeList nodes = element.getChildNodes();
		int len = nodes.getLength();
		for (int i = 0; i < len; i++) 
		{
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{				
				this.addChild(node.getNodeName(), new xmlParser((Element) node));
			}
		}				
	}
	
	/**
	 * Concatenates every descendant node value depth-first. For <a>x<b>y</b>z</a> the text node
	 * gives "x", recursion into b gives "y", then the last text node gives "z", so the result is
	 * "xyz". Elements have null values and add nothing themselves, comment and CDATA text is
	 * included, and whitespace between tags is kept as is.
	 */
	private String collectText(Node node)
	{		
		String tmp = "";
		if(node.getNodeValue() != null)
		{
			tmp = node.getNodeValue();	
		}
	
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) 
		{
			Node item = nodes.item(i);
			tmp += (item.getNodeValue() != null)? item.getNodeValue():"";
			// Text nodes have no children, so the recursion only descends into nodes such as
			// elements.
			if(nodes.item(i).getChildNodes().getLength() > 0)
			{
				tmp += collectText(nodes.item(i));
			}
		}	
		
		return tmp;
	}
	
	private static Element parseRoot(String xml, String root)
	{
		try 
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try
			{
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException e)
			{
				// the platform parser may not support these features
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource inputSource = new InputSource();
			inputSource.setCharacterStream(new StringReader(xml));
			Element element = builder.parse(inputSource).getDocumentElement();
			// This exception is thrown inside the try, so the catch below wraps it again; callers
			// get a RuntimeException whose cause carries this message.
			if (!element.getNodeName().equals(root)) 
			{
				throw new RuntimeException("not find root node: " + root);
			}
			return element;
		} 
		catch (Exception e) 
		{
			throw new RuntimeException(e);
		}

	}
	
	private void addChild(String key, xmlParser value)
	{
		// Lists are created on first use, so any key present in children always has at least one
		// entry.
		List<xmlParser> vals = this.children.get(key);
		if(vals == null)
		{
			vals = new ArrayList<xmlParser>();
			this.children.put(key, vals);
		}
		vals.add(value);
	}
	
	private void putAttr(String key, String value)
	{
		this.attributes.put(key, value);
	}
	
	/**
	 * Returns defStr when nod is null or the attribute is absent or empty, because getAttr maps
	 * absent to ""; any exception is swallowed and also yields defStr.
	 */
	public static String getAttStringFromNode(xmlParser nod, String attributeKey, String defStr)
	{
		String value = "";
		String ret = defStr;
		
		try
		{	
			if (nod != null) 
			{
				value = nod.getAttr(attributeKey);
			}
			
			if (value != null && !value.isEmpty()) 
			{
				ret = value;
			}
		}
		catch (Exception e)
		{
		
		}
		
		return ret;
	}
	
	/**
	 * Uses the same fallback rule for the node's gathered text; whitespace-only content is not
	 * empty and is returned as is.
	 */
	public static String getStringFromNode(xmlParser nod, String defStr)
	{
		String value = "";
		String ret = defStr;
		
		try
		{	
			if (nod != null) 
			{
				value = nod.getContent();
			}
			
			if (value != null && !value.isEmpty()) 
			{
				ret = value;
			}
		}
		catch (Exception e)
		{
		
		}
		
		return ret;
	}
	
	// getter ========================================
	
	public String getAttr(String key) throws Exception 
	{
		try 
		{
			// A missing attribute reads as "", so callers cannot tell it apart from an attribute
			// written empty.
			String value = this.attributes.get(key);
			return value == null ? "" : value;
		} 
		catch (Exception e) 
		{
			throw new Exception();
		}
	}		

	/**
	 * Any non-empty value other than "true" in some letter case gives false, not def: "yes" gives
	 * false, while a missing or empty attribute gives def.
	 */
	public boolean getAttrBoolean(String key, boolean def)
	{
		try
		{
			String value = getAttrString(key, "");
			if (!value.isEmpty()) 
			{
				def = Boolean.valueOf(value);
			}
		}
		catch (Exception e)
		{
		
		}
		
		return def;
	}

	/**
	 * Text such as "abc" or " 12" with a space makes Integer.valueOf throw; that is caught and def
	 * is returned.
	 */
	public int getAttrInteger(String key, int def)
	{
		try
		{
			String value = getAttrString(key, "");
			if (!value.isEmpty()) 
			{
				def = Integer.valueOf(value);
			}
		}
		catch (Exception e)
		{
		
		}
		
		return def;
	}
	
	/**
	 * Raw iterator over attribute names in HashMap order, which is unspecified.
	 */
	public Iterator getAttrNames()
	{
		return this.attributes.keySet().iterator();
	}

	public String getAttrString(String key, String def) throws Exception
	{
		try 
		{
			String value = this.attributes.get(key);
			if (value == null) 
			{
				value = def;
			}
			return value;
		} 
		catch (Exception e)
		{
			throw new Exception();
		}
	}
	/**
	 * Reads attribute key from the single child tagged nodeKey; zero or several such children, or
	 * an empty value, give dfl.
	 */
	public String getChildAttrString(String nodeKey, String key, String dfl) throws Exception
	{
		try 
		{
			String ret = "";
			List<xmlParser> nlist = this.getNods(nodeKey);
			
			if(nlist.size() == 1)
			{
				ret = nlist.get(0).getAttr(key);
			}
			
			if(ret != null && !ret.isEmpty())
			{
				return ret;
			}
			return dfl;
		}
		catch (Exception e)
		{
			throw new Exception();
		}
	}
	
	/**
	 * Content keeps surrounding whitespace, so <n> 5 </n> fails to parse and returns def;
	 * getChildNodLong behaves the same.
	 */
	public int getChildNodInteger(String key, int def)
	{
		try
		{
			String value = getChildNodString(key, "");
			if (!value.isEmpty()) 
			{
				def = Integer.valueOf(value);
			}
		}
		catch (Exception e)
		{
		
		}
		
		return def;
	}
	
	public long getChildNodLong(String key, long def)
	{
		try
		{
			String value = getChildNodString(key, "");
			if (!value.isEmpty()) 
			{
				def = Long.valueOf(value);
			}
		}
		catch (Exception e)
		{
		
		}
		
		return def;
	}
	
	/**
	 * Only a tag that occurs exactly once is read; two <x> siblings give defvalue, just as none
	 * would.
	 */
	public String getChildNodString(String key, String defvalue) throws Exception 
	{
		try 
		{
			String ret = "";
			List<xmlParser> nlist = this.getNods(key);
			
			if(nlist.size() == 1)
			{
				ret = nlist.get(0).getContent();
			}
			if(ret != null && !ret.isEmpty())
			{
				return ret;
			}
			return defvalue;
		} 
		catch (Exception e) 
		{
			throw new Exception();
		}
	}	
	
	public String getContent()
	{
		return this.content;
	}
	
	public String getName()
	{
		return this.name;
	}

	/**
	 * null means the tag is either absent or repeated; use getNods to reach repeated children.
	 */
	public xmlParser getNod(String key) throws Exception 
	{
		try 
		{
			List<xmlParser> nlist = this.getNods(key);
			
			if(nlist.size() != 1) 
			{
				return null;
			}
			
			return nlist.get(0);
		} 
		catch (Exception e) 
		{
			throw new Exception();
		}
	}

	public Iterator getNodNames()
	{
		return this.children.keySet().iterator();
	}

	/**
	 * For a known tag the internal list itself is returned, so changes to it alter this tree; an
	 * unknown tag gets a fresh empty list that is not stored.
	 */
	public List<xmlParser> getNods(String key) throws Exception 
	{
		try 
		{
			List<xmlParser> value = this.children.get(key);
			if (value == null)
			{
				value = new ArrayList<xmlParser>();
			}
		
			return value;
		} 
		catch (Exception e) 
		{
			throw new Exception();
		}
	}
}
