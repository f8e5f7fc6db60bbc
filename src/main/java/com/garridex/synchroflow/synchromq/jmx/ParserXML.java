/*
 * Reads an XML file into a DOM tree with the Xerces parser, looks up element text and attributes
 * by tag name, and edits the tree by adding elements or replacing text. Each successful edit is
 * written back to the same file. parse() loads the file only once and caches the tree in document,
 * and every query and edit calls it first. Edits serialize the tree through serializeNode into the
 * static xmlBuffer, and save() rewrites the file from that buffer. Lookups take the first element
 * that getElementsByTagName returns, unless a parent or grandparent name narrows the match.
 */
package com.garridex.synchroflow.synchromq.jmx;

import I18N.I18NTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ParserXML
{
    /**
     * Output buffer for serializeNode. Because it is static, every instance appends to the same
     * string, so callers clear it before starting a fresh serialization.
     */
    private static String xmlBuffer     = "";
    /**
     * Status code that addElement and addElementUnderParent set and return: "3" when the element
     * was added, "1" when the parent already has a child with that name, and "0" or "2" during a
     * failed parent lookup.
     */
    private String        result        = "";
    /**
     * Cached DOM tree. It is null until parse() runs, and the add methods set it back to null
     * after saving so the next parse() reads the rewritten file.
     */
    private Document      document      = null;
    private String        filePath;
    /**
     * Result slot shared by getValue, findValue and getValueByParent. The recursion in findValue
     * writes into it instead of returning a value, so the last match visited wins.
     */
    private String        lastValue     = " ";

    /**
     * Only stores the path; the file is not read until parse().
     */
    public ParserXML(String path) throws SAXException, IOException
    {
        filePath = path;
    }

    /**
     * Parses filePath only while no tree is cached, so repeated calls cost nothing. To reread the
     * file, document must be set to null first, as the add methods do.
     */
    public void parse() throws SAXException, IOException
    {
        if (this.document == null)
        {
            DOMParser parser = new DOMParser();

            parser.parse(filePath);
            document = parser.getDocument();
        }
    }

    /**
     * Appends the XML text of node and its whole subtree to xmlBuffer without clearing the buffer.
     * Node types that have no case below, such as comments or a doctype, add nothing.
     */
    public void serializeNode(Node node)
    {
        short type = node.getNodeType();

        switch (type)
        {
            case Node.DOCUMENT_NODE:
                // The declaration names gb2312 because save() encodes the bytes in that charset.
                // Only the root element is serialized after it, so nodes that sit beside the root
                // are not written.
                xmlBuffer += "<?xml version=\"1.0\" encoding=\"gb2312\"?>\n";
                serializeNode(((Document) node).getDocumentElement());
                break;

            case Node.ELEMENT_NODE:
                // The start tag is always written in full and never self-closed, so an empty
                // element comes out as <x></x>.
                xmlBuffer += "<";
                xmlBuffer += node.getNodeName();

                NamedNodeMap attrs = node.getAttributes();

                for (int i = 0; i < attrs.getLength(); i++)
                {
                    Node attr = attrs.item(i);

                    // Attribute values are escaped and wrapped in double quotes.
                    xmlBuffer += new StringBuffer(
                                     " ").append(attr.getNodeName()).append(
                                         "=\"").append(escapeXml(attr.getNodeValue())).append(
                                         "\"");
                }

                xmlBuffer += ">";

                NodeList children = node.getChildNodes();

                if (children != null)
                {
                    int len = children.getLength();

                    for (int i = 0; i < len; i++)
                    {
                        serializeNode(children.item(i));
                    }
                }

                break;

            case Node.ENTITY_REFERENCE_NODE:
                // The reference is written back as &name; and is not expanded.
                xmlBuffer += "&";
                xmlBuffer += node.getNodeName();
                xmlBuffer += ";";

                break;

            case Node.CDATA_SECTION_NODE:
                // CDATA content is copied without escaping, as markup inside the section is not
                // parsed.
                xmlBuffer += "<![CDATA[";
                xmlBuffer += node.getNodeValue();
                xmlBuffer += "]]>";

                break;

            case Node.TEXT_NODE:
                // Text is escaped before it is written.
                xmlBuffer += escapeXml(node.getNodeValue());

                break;

            case Node.PROCESSING_INSTRUCTION_NODE:
                // Written as <?target data?>, with one space between target and data even when
                // data is empty.
                xmlBuffer += "<?";
                xmlBuffer += node.getNodeName();

                String data = node.getNodeValue();

                xmlBuffer += " ";
                xmlBuffer += data;
                xmlBuffer += "?>";

                break;
        }

        // The closing tag comes after the switch, once the recursion has appended every child.
        if (type == Node.ELEMENT_NODE)
        {
            xmlBuffer += "</";
            xmlBuffer += node.getNodeName();
            xmlBuffer += ">";
        }
    }

    /**
     * Loads the file if needed and appends its serialized form to xmlBuffer without clearing the
     * buffer first.
     */
    public void serializeDocument(String encoding)
                           throws SAXException, IOException
    {
        parse();

        if (this.document != null)
        {
            serializeNode(this.document);
        }
    }

    /**
     * Adds <tagName>value</tagName> under the first parentTagName element, then saves and reloads
     * the file. Returns false and prints a localized message when the parent is missing or already
     * has a child named tagName.
     */
    public boolean appendChildElement(String parentTagName, String tagName,
                                      String value)
                               throws SAXException, IOException
    {
        parse();

        NodeList list = document.getElementsByTagName(parentTagName);
        Node parentNode = null;

        if (list.getLength() != 0)
        {
            parentNode = list.item(0);

            NodeList childrenList = parentNode.getChildNodes();

            // The duplicate check starts at index 1, so the parent's first child node is never
            // compared.
            for (int i = 1; i < childrenList.getLength(); i++)
            {
                Node child = childrenList.item(i);

                if (child.getNodeName().toString().equals(tagName))
                {
                    System.out.println(tagName
                                       + I18NTools.getString("com.garridex.synchroflow.config",
                                               "I18N.9"));

                    return false;
                }
            }
        }
        else
        {
            System.out.println(I18NTools.getString("com.garridex.synchroflow.config",
                                                   "I18N.6")
                               + "DOM Tree"
                               + I18NTools.getString("com.garridex.synchroflow.config",
                                                     "I18N.7") + parentTagName
                               + I18NTools.getString("com.garridex.synchroflow.config",
                                                     "I18N.8"));

            return false;
        }

        Node tempNode = document.createElement(tagName);

        // indent by the depth of the parent node
        Node parent = parentNode.getParentNode();
        String temp = "";

        // Each ancestor of parentNode, the Document included, adds six spaces. For example, if the
        // parent is the root element, only the Document lies above it, so temp is 6 spaces and the
        // substring below leaves 4.
        while (parent != null)
        {
            temp += "      ";
            parent = parent.getParentNode();
        }

        // Appended in this order: the indent, the new element, two spaces and a newline, then the
        // indent minus two characters, which ends up before the parent's closing tag. temp always
        // has at least one ancestor's worth of spaces, so the substring length stays positive.
        parentNode.appendChild(document.createTextNode(temp));
        parentNode.appendChild(tempNode);
        parentNode.appendChild(document.createTextNode("  \n"));
        parentNode.appendChild(document.createTextNode(temp.substring(0,
                               temp.length() - 2)));
        tempNode.appendChild(document.createTextNode(value));

        // write the changed tree back and reload it
        xmlBuffer = "";
        serializeNode(document);
        save();
        // Dropping the cache makes parse() read back the file just written, so the tree in memory
        // matches the saved text, including its whitespace text nodes.
        this.document = null;
        parse();

        return true;
    }

    /**
     * Works like appendChildElement but prints nothing and checks every child from index 0. It
     * returns "0" when no parentTagName element exists and "1" on a duplicate child name;
     * otherwise it adds the element with its attributes, saves, reloads and returns "3".
     * attributes and each of its values must be non-null, because toString() is called on them.
     */
    public String addElement(String parentTagName, String tagName, String value,
                             HashMap attributes) throws SAXException, IOException
    {
        parse();

        NodeList list = document.getElementsByTagName(parentTagName);
        Node parentNode = null;

        if (list.getLength() != 0)
        {
            parentNode = list.item(0);

            NodeList childrenList = parentNode.getChildNodes();

            for (int i = 0; i < childrenList.getLength(); i++)
            {
                Node child = childrenList.item(i);

                if (child.getNodeName().equals(tagName))
                {
                    result = "1";

                    return result;
                }
            }
        }
        else
        {
            result = "0";

            return result;
        }

        Element tempNode = document.createElement(tagName);
        Object[] keyList = attributes.keySet().toArray();
        String key;
        String attrValue = "";

        for (int i = 0; i < keyList.length; i++)
        {
            key = keyList[i].toString();

            String tempValue = attributes.get(key).toString();

            tempNode.setAttribute(key, tempValue);
        }

        Node parent = parentNode.getParentNode();
        String temp = "";

        // Here each ancestor adds four spaces. For example, with the root element as parent, 4
        // spaces go before the new element and 2 follow the newline.
        while (parent != null)
        {
            temp += "    ";
            parent = parent.getParentNode();
        }

        parentNode.appendChild(document.createTextNode(temp));
        parentNode.appendChild(tempNode);
        parentNode.appendChild(document.createTextNode("  \n"));
        parentNode.appendChild(document.createTextNode(temp.substring(0,
                               temp.length() - 2)));
        tempNode.appendChild(document.createTextNode(value));

        xmlBuffer = "";
        serializeNode(document);
        save();
        this.document = null;
        parse();
        result = "3";

        return result;
    }

    /**
     * Like addElement, but it picks the parentTagName element whose own parent is named
     * grantParent. It returns "2" when no parentTagName element exists at all.
     */
    public String addElementUnderParent(String grantParent,
                                        String parentTagName, String tagName,
                                        String value, HashMap attributes)
                                 throws SAXException, IOException
    {
        parse();

        NodeList list = document.getElementsByTagName(parentTagName);
        Node parentNode = null;

        if (list.getLength() != 0)
        {
            parentNode = list.item(0);

            // Stops at the first candidate whose parent is named grantParent. If none matches,
            // parentNode keeps the last candidate and result becomes "0", and the code below still
            // runs with that node, so the method then returns "1" or "3".
            for (int i = 0; i < list.getLength(); i++)
            {
                parentNode = list.item(i);

                if (parentNode.getParentNode().getNodeName().equals(grantParent))
                {
                    break;
                }

                if (i >= (list.getLength() - 1))
                {
                    result = "0";
                }
            }
        }
        else
        {
            result = "2";

            return result;
        }

        NodeList childrenList = parentNode.getChildNodes();

        for (int i = 0; i < childrenList.getLength(); i++)
        {
            Node child = childrenList.item(i);

            if (child.getNodeName().equals(tagName))
            {
                result = "1";

                return result;
            }
        }

        Element tempNode = document.createElement(tagName);
        Object[] keyList = attributes.keySet().toArray();
        String key;
        String attrValue = "";

        for (int i = 0; i < keyList.length; i++)
        {
            key = keyList[i].toString();

            String tempValue = attributes.get(key).toString();

            tempNode.setAttribute(key, tempValue);
        }

        Node parent = parentNode.getParentNode();
        String temp = "";

        while (parent != null)
        {
            temp += "    ";
            parent = parent.getParentNode();
        }

        parentNode.appendChild(document.createTextNode(temp));
        parentNode.appendChild(tempNode);
        // Unlike addElement, only a bare newline follows the new element here.
        parentNode.appendChild(document.createTextNode("\n"));
        parentNode.appendChild(document.createTextNode(temp.substring(0,
                               temp.length() - 2)));
        tempNode.appendChild(document.createTextNode(value));

        xmlBuffer = "";
        serializeNode(document);
        save();
        this.document = null;
        parse();
        result = "3";

        return result;
    }

    /**
     * Replaces the text of each direct child of the first tagName element whose name is a key in
     * tagValueMap, then saves while keeping the cached tree. Prints a message and returns false
     * when tagName is missing, or when it has no child nodes.
     */
    public boolean updateElementText(String tagName, HashMap tagValueMap)
                              throws SAXException, IOException
    {
        parse();

        NodeList list = document.getElementsByTagName(tagName);
        Node parentNode = null;

        if (list.getLength() == 0)
        {
            System.out.println(I18NTools.getString("com.garridex.synchroflow.config",
                                                   "I18N.6")
                               + "DOM Tree"
                               + I18NTools.getString("com.garridex.synchroflow.config",
                                                     "I18N.7") + tagName
                               + I18NTools.getString("com.garridex.synchroflow.config",
                                                     "I18N.8"));

            return false;
        }

        parentNode = list.item(0);
        list = parentNode.getChildNodes();

        if (list.getLength() == 0)
        {
            System.out.println(I18NTools.getString("com.garridex.synchroflow.config",
                                                   "I18N.10"));

            return false;
        }

        Node child;
        String subTagName = "";
        Element elem;
        Node node;
        int i = 0;

        for (int length = list.getLength(); i < length; i++)
        {
            child = list.item(i);
            subTagName = child.getNodeName().toString();

            // Only the first child node of a matched element is removed, and the new text is
            // appended at the end. With map {a=new}, <a>old</a> becomes <a>new</a>, but
            // <a>x<b/></a> becomes <a><b/>new</a>.
            if (tagValueMap.containsKey(subTagName))
            {
                elem = (Element) child;
                node = elem.getFirstChild();

                if (node != null)
                {
                    elem.removeChild(node);
                }

                elem.appendChild(
                        document.createTextNode(tagValueMap.get(subTagName).toString()));
            }
        }

        xmlBuffer = "";
        serializeNode(document);
        save();

        return true;
    }

    /**
     * Finds the tagName element whose parent is named parentTagName. For each of its children
     * whose name is a key in tagValueMap, it sets every child node to the mapped value, then
     * saves.
     */
    public boolean updateChildValues(String parentTagName, String tagName,
                                     HashMap tagValueMap)
                              throws SAXException, IOException
    {
        parse();

        NodeList list = document.getElementsByTagName(tagName);
        Node parentNode = null;

        if (list.getLength() == 0)
        {
            System.out.println(I18NTools.getString("com.garridex.synchroflow.config",
                                                   "I18N.6")
                               + "DOM Tree"
                               + I18NTools.getString("com.garridex.synchroflow.config",
                                                     "I18N.7") + tagName
                               + I18NTools.getString("com.garridex.synchroflow.config",
                                                     "I18N.8"));

            return false;
        }

        // If no candidate's parent has that name, the loop leaves parentNode at the last tagName
        // element.
        for (int i = 0; i < list.getLength(); i++)
        {
            parentNode = list.item(i);

            if (parentNode.getParentNode().getNodeName().equals(parentTagName))
            {
                break;
            }
        }

        list = parentNode.getChildNodes();

        if (list.getLength() == 0)
        {
            return false;
        }

        Node child;
        String subTagName = "";
        int length = list.getLength();

        for (int i = 0; i < length; i++)
        {
            child = list.item(i);
            subTagName = list.item(i).getNodeName().toString();

            if (tagValueMap.containsKey(subTagName))
            {
                NodeList clist = child.getChildNodes();
                Node temp;

                // setNodeValue changes text and CDATA nodes, but per the DOM it has no effect on
                // element nodes. Only direct text is replaced, so an empty <a/> gets no value.
                for (int j = 0; j < clist.getLength(); j++)
                {
                    temp = clist.item(j);
                    temp.setNodeValue(tagValueMap.get(subTagName).toString());
                }
            }
        }

        xmlBuffer = "";
        serializeNode(document);
        save();

        return true;
    }

    /**
     * For each child named keyName under the first parentName element, maps the name of every
     * non-text child node to the value from getValueByParent(parentName, name, keyName). Returns
     * null when parentName is absent. Each value is looked up again by name, so when there are
     * several keyName elements the values come from the first one found.
     */
    public HashMap getChildValueMap(String parentName, String keyName)
                             throws SAXException, IOException
    {
        HashMap childMap = new HashMap();
        String value = "";

        parse();

        NodeList parentList = document.getElementsByTagName(parentName);

        if (parentList.getLength() == 0)
        {
            return null;
        }

        NodeList childrenList = parentList.item(0).getChildNodes();

        for (int i = 0; i < childrenList.getLength(); i++)
        {
            if (childrenList.item(i).getNodeName().equals(keyName))
            {
                NodeList c2 = childrenList.item(i).getChildNodes();

                for (int j = 0; j < c2.getLength(); j++)
                {
                    if (!c2.item(j).getNodeName().equals("#text"))
                    {
                        String key = c2.item(j).getNodeName();

                        value = getValueByParent(parentName, key, keyName);
                        childMap.put(key, value);
                    }
                }
            }
        }

        return childMap;
    }

    /**
     * Maps the name of each non-text child of the first tagName element to the value from
     * getValue(tagName, name). Prints a message and returns null when tagName is absent.
     */
    public HashMap getAllChildValues(String tagName)
                              throws SAXException, IOException
    {
        HashMap attributes = new HashMap();
        String[] childName = new String[1024];
        String value = "";

        parse();

        NodeList parentList = document.getElementsByTagName(tagName);

        if (parentList.getLength() == 0)
        {
            System.out.println(I18NTools.getString("com.garridex.synchroflow.config",
                                                   "I18N.6")
                               + "DOM Tree"
                               + I18NTools.getString("com.garridex.synchroflow.config",
                                                     "I18N.7") + tagName
                               + I18NTools.getString("com.garridex.synchroflow.config",
                                                     "I18N.8"));

            return null;
        }

        NodeList childrenList = parentList.item(0).getChildNodes();
        // One slot per child node is always enough. Only the j filled slots are read below.
        String[] keyArray = new String[childrenList.getLength()];
        int j = 0;

        for (int i = 0; i < childrenList.getLength(); i++)
        {
            if (!childrenList.item(i).getNodeName().toString().equals("#text"))
            {
                keyArray[j++] = childrenList.item(i).getNodeName().toString();
            }
        }

        // Repeated child names share one map entry, and its value is whatever getValue finds for
        // that name.
        for (int i = 0; i < j; i++)
        {
            value = getValue(tagName, keyArray[i]);
            attributes.put(keyArray[i], value);
        }

        return attributes;
    }

    /**
     * The arguments come in the order grandparent, key, parent. Returns the value of the first
     * child node of the first keyName child, taken from the first parentName element whose parent
     * is named grantParent. Returns "" when that keyName element is empty and null when no
     * parentName element exists. If nothing matches, it returns the lastValue left by an earlier
     * call.
     */
    public String getValueByParent(String grantParent, String keyName,
                                   String parentName)
                            throws SAXException, IOException
    {
        parse();

        NodeList parentList = document.getElementsByTagName(parentName);

        if (parentList.getLength() == 0)
        {
            return null;
        }

        for (int j = 0; j < parentList.getLength(); j++)
        {
            Node parent = parentList.item(j);

            if (parent.getParentNode().getNodeName().equals(grantParent))
            {
                NodeList childrenList = parent.getChildNodes();

                for (int i = 0; i < childrenList.getLength(); i++)
                {
                    Node child = childrenList.item(i);

                    if (child.getNodeName().equals(keyName))
                    {
                        childrenList = child.getChildNodes();

                        // The body returns on its first pass, so only item(0) is read. For
                        // <port>8080</port> that is the text node, giving "8080"; if the first
                        // child is an element, its node value, and so the result, is null.
                        for (int k = 0; k < childrenList.getLength(); k++)
                        {
                            lastValue = childrenList.item(k).getNodeValue();

                            return lastValue;
                        }

                        lastValue = "";

                        return lastValue;
                    }
                }
            }
        }

        return lastValue;
    }

    /**
     * Clears lastValue and then lets findValue write the last match into it, so a missing key
     * yields "".
     */
    public String getValue(String parentName, String keyName)
                    throws SAXException, IOException
    {
        lastValue = "";

        findValue(parentName, keyName);

        return lastValue;
    }

    /**
     * Depth-first search by name. For each parentName element it walks the child nodes and records
     * the first child node's value of any child named keyName, skipping children of an element
     * named Applet. Any other child makes it recurse with that child's name, and each recursive
     * call searches the whole document again with getElementsByTagName.
     */
    private void findValue(String parentName, String keyName)
                    throws SAXException, IOException
    {
        parse();

        NodeList parentList = document.getElementsByTagName(parentName);

        if (parentList.getLength() == 0)
        {
            return;
        }

        for (int j = 0; j < parentList.getLength(); j++)
        {
            Node parent = parentList.item(j);
            NodeList childrenList = parent.getChildNodes();

            // A parentName element with two or fewer child nodes ends this whole call, including
            // any remaining parentName elements. For example, <a><b>x</b></a> has one child node
            // and stops here, while the same element with newlines around <b> has three and is
            // searched.
            if (childrenList.getLength() <= 2)
            {
                return;
            }

            for (int i = 0; i < childrenList.getLength(); i++)
            {
                Node child = childrenList.item(i);

                if (keyName.equals(child.getNodeName()) &&
                        !child.getParentNode().getNodeName().equals(
                            "Applet"))
                {
                    Node gchild = child.getChildNodes().item(0);

                    if (gchild == null)
                    {
                        lastValue = "";
                    }
                    else
                    {
                        lastValue = gchild.getNodeValue();
                    }
                }
                else
                {
                    // Text nodes recurse with the name "#text", which matches no element, so those
                    // calls return at once.
                    findValue(child.getNodeName(), keyName);
                }
            }
        }
    }

    /**
     * Finds a nodeName element whose parent is named parentName, takes its first child named
     * grantParent, and returns that child's attributes as a name-to-value map.
     */
    public HashMap getAttributesUnderParent(String parentName,
            String grantParent,
            String nodeName)
                                     throws SAXException, IOException
    {
        parse();

        HashMap attributes = new HashMap();
        NodeList list = document.getElementsByTagName(nodeName);
        Node parentNode = list.item(0);
        boolean hasFound = false;

        for (int i = 0; i < list.getLength(); i++)
        {
            parentNode = list.item(i);

            if (parentNode.getParentNode().getNodeName().equals(parentName))
            {
                NodeList childList = parentNode.getChildNodes();

                for (int m = 0; m < childList.getLength(); m++)
                {
                    parentNode = childList.item(m);

                    if (parentNode.getNodeName().equals(grantParent))
                    {
                        hasFound = true;

                        break;
                    }
                }
            }

            if (hasFound)
            {
                break;
            }
        }

        // When nothing matches, the attributes come from whichever node the loops visited last. A
        // text node has no attribute map, and the null check turns that into an empty result.
        NamedNodeMap attrs = parentNode.getAttributes();

        for (int i = 0; (attrs != null) && (i < attrs.getLength()); i++)
        {
            Node attr = attrs.item(i);

            attributes.put(attr.getNodeName(), attr.getNodeValue());
        }

        return attributes;
    }

    /**
     * Returns the attributes of the first child named nodeName under the first parentName element.
     * If no child has that name, the last child node is used.
     */
    public HashMap getAttributes(String parentName, String nodeName)
                          throws SAXException, IOException
    {
        parse();

        HashMap attributes = new HashMap();
        NodeList list = document.getElementsByTagName(parentName);
        Node parentNode = list.item(0);
        NodeList childrenList = parentNode.getChildNodes();

        for (int i = 0; i < childrenList.getLength(); i++)
        {
            Node child = childrenList.item(i);

            parentNode = child;

            if (child.getNodeName().equals(nodeName))
            {
                break;
            }
        }

        NamedNodeMap attrs = parentNode.getAttributes();

        // attrs is null for nodes other than elements, which leaves the map empty.
        for (int i = 0; (attrs != null) && (i < attrs.getLength()); i++)
        {
            Node attr = attrs.item(i);

            attributes.put(attr.getNodeName(), attr.getNodeValue());
        }

        return attributes;
    }

    /**
     * Re-serializes the cached document and overwrites filePath entirely. Bytes are produced in
     * gb2312, matching the declaration.
     */
    public void save() throws IOException
    {
        // The buffer must be cleared first because serializeNode only appends and the buffer is
        // shared by every instance.
        xmlBuffer = "";
        serializeNode(document);

        // Opening the stream replaces the file's contents straight away. getBytes then substitutes
        // replacement bytes for any character gb2312 cannot represent.
        FileOutputStream out = new FileOutputStream(new File(filePath));

        out.flush();
        out.write(xmlBuffer.getBytes("gb2312"));
        out.close();
    }

    /**
     * Replaces &, <, > and the double quote with entity references, so a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;. Apostrophes are kept as they are, and attributes are always
     * written inside double quotes.
     */
    private static String escapeXml(String s)
    {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);

            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Parses the file named by the first argument (./conf/USConfig.xml by default) and prints it
     * with printNode.
     */
    public static void main(String[] args) throws IOException, SAXException
    {
        HashMap attributes = new HashMap();
        String result = " ";
        String parentName = "";
        String nodeName = "";
        attributes.put("logfilesize", "2222222222222");

        ParserXML parser = new ParserXML(args.length > 0 ? args[0] : "./conf/USConfig.xml");
        parser.parse();
        parser.printNode(parser.document);
    }

    /**
     * Prints the subtree to standard output. It walks the tree like serializeNode, but puts each
     * attribute on its own indented line as name and value, prints text nodes as #text followed by
     * their value, and escapes nothing.
     */
    public void printNode(Node node)
    {
        short type = node.getNodeType();

        switch (type)
        {
            case Node.DOCUMENT_NODE:
                System.out.println("<?xml version=\"1.0\" encoding=\"gb2312\"?>");
                printNode(((Document) node).getDocumentElement());

                break;

            case Node.ELEMENT_NODE:
                System.out.print('<');
                System.out.print(node.getNodeName());

                NamedNodeMap attrsT = node.getAttributes();

                for (int i = 0; i < attrsT.getLength(); i++)
                {
                    Node attrNode = attrsT.item(i);

                    System.out.println("");
                    System.out.println(new StringBuffer(
                                               "     ").append(attrNode.getNodeName()).append(
                                               " ").append(attrNode.getNodeValue()));
                }

                System.out.print('>');
                System.out.println("");

                NodeList children = node.getChildNodes();

                if (children != null)
                {
                    int len = children.getLength();

                    for (int i = 0; i < len; i++)
                    {
                        printNode(children.item(i));
                    }
                }

                break;

            case Node.ENTITY_REFERENCE_NODE:
                System.out.print('&');
                System.out.print(node.getNodeName());
                System.out.print(';');

                break;

            case Node.CDATA_SECTION_NODE:
                System.out.print("<![CDATA[");
                System.out.print(node.getNodeValue());
                System.out.print("]]>");

                break;

            case Node.TEXT_NODE:
                System.out.print(node.getNodeName());
                System.out.println("   " + node.getNodeValue());

                break;

            case Node.PROCESSING_INSTRUCTION_NODE:
                System.out.print("<?");
                System.out.print(node.getNodeName());

                String data = node.getNodeValue();

                System.out.print(" ");
                System.out.print(data);
                System.out.print("?>");

                break;
        }

        if (type == Node.ELEMENT_NODE)
        {
            System.out.print("</");
            System.out.print(node.getNodeName());
            System.out.print('>');
        }
    }
}
