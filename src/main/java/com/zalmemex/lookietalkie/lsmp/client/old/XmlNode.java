/*
 * Parses an XML string into a tree of nodes. The public constructor parses the string and checks
 * the root element's name, then the private constructor copies each element's attributes, its
 * collected text and its element children, with the children grouped by tag name in document
 * order. getChildren never returns null, and getChild returns a node only when exactly one child
 * has that name. A parse error or a wrong root name comes out of the constructor as a
 * RuntimeException.
 */
package com.zalmemex.lookietalkie.lsmp.client.old;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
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

public final class XmlNode
{
  /**
   * Maps a tag name to the list of child XmlNodes with that name, each list in document order.
   */
  private Map childrenByName;
  private String text;
  private Map attributes;

  public XmlNode(String xml, String rootName)
  {
    this(parseRoot(xml, rootName));
  }

  private XmlNode(Element element) {
    this.attributes = new HashMap();
    this.childrenByName = new HashMap();

    element.getNodeName();
    this.text = collectText(element);

    NamedNodeMap attributes = element.getAttributes();
    int attributesLength = attributes.getLength();
    for (int i = 0; i < attributesLength; i++) {
      Node node = attributes.item(i);
      this.attributes.put(node.getNodeName(), node.getNodeValue());
    }

    NodeList childNodes = element.getChildNodes();
    int childNodeLength = childNodes.getLength();
    for (int i = 0; i < childNodeLength; i++) {
      Node node = childNodes.item(i);
      // Type 1 is Node.ELEMENT_NODE; text, comment and other nodes are skipped here and reach the
      // tree only through collectText.
      if (node.getNodeType() != 1) {
        continue;
      }

      String childName = node.getNodeName();
      XmlNode child = new XmlNode((Element)node);

      List children = (List)this.childrenByName.get(childName);

      if (children == null) {
        children = new ArrayList();
        this.childrenByName.put(childName, children);
      }

      children.add(child);
    }
  }

  /**
   * Joins the text of all descendants, depth first; for <a>x<b>y</b>z</a> it gives x, then y from
   * the recursion into b, then z, which makes xyz.
   */
  private String collectText(Node node) {
    String text = "";
    if (node.getNodeValue() != null) {
      text = node.getNodeValue();
    }
    NodeList nodeList = node.getChildNodes();

    for (int i = 0; i < nodeList.getLength(); i++) {
      Node subNode = nodeList.item(i);
      text = text + (subNode.getNodeValue() != null ? subNode.getNodeValue() : "");
      if (nodeList.item(i).getChildNodes().getLength() > 0) {
        text = text + collectText((Node)nodeList.item(i));
      }
    }

    return text;
  }

  private static Element parseRoot(String xml, String rootName) {
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      try {
        // External entities are turned off when the parser supports these features; if it does
        // not, parsing goes on with the parser's defaults.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (ParserConfigurationException unsupported) {
        // the platform parser may not support these features
      }
      DocumentBuilder db = dbf.newDocumentBuilder();
      InputSource is = new InputSource();
      is.setCharacterStream(new StringReader(xml));

      Element element = db.parse(is).getDocumentElement();

      // The root name must match exactly, and the exception thrown on a mismatch is wrapped again
      // by the catch below.
      if (!element.getNodeName().equals(rootName)) {
        throw new RuntimeException("not find root node: " + rootName);
      }

      return element;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public final XmlNode getChild(String name) throws Exception {
    try {
      List children = getChildren(name);
      // No match and several matches both return null, so a caller cannot tell a missing child
      // from a repeated one.
      if (children.size() != 1) {
        return null;
      }
      return (XmlNode)children.get(0);
    } catch (Exception e) {
      throw new Exception();
    }
  }

  public final String getText() {
    return this.text;
  }

  public final List getChildren(String name) throws Exception {
    try {
      List children = (List)this.childrenByName.get(name);
      // A missing name gives a new empty list, while a present name gives the stored list itself,
      // so changing that list changes this node.
      return children == null ? new ArrayList() : children;
    } catch (Exception e) {
      throw new Exception();
    }
  }
}
