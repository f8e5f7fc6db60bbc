/*
 * Reads single values from an XML file. getInstance keeps one shared instance, getValue parses the
 * file into a static DOM document on first use, and getNodeText walks that tree depth-first to
 * find the first element with the requested name. Each named getter passes a fixed element name to
 * getValue. fileName and document are static, so switching files through getInstance also changes
 * what an instance obtained earlier reads.
 */
package flow.store;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads single values from an XML configuration file.
 */
public class XmlConfig {
 
    private static Document document;

    private static String fileName = "";

    private String value = "";

    private int found;

    private static int level = 0;

    private static XmlConfig instance = null;

    /**
     * A null path yields null. The cached instance is kept unless the name differs ignoring case,
     * in which case a new instance replaces it.
     */
    public static XmlConfig getInstance(String fp) {
        // 验证参数
        if (fp == null) {
          return null;
        }
        // 设置文件
        if (instance == null ||
            !fp.equalsIgnoreCase(fileName)) {
            fileName = fp;
            instance = new XmlConfig(fp);
        }

        return instance;
    }

    /**
     * Clearing the static document makes the next getValue parse the newly named file.
     */
    protected XmlConfig(String fp) {
        fileName = fp;
        document = null;
    }

    public String getDriver(){
        return getValue("driver");
    }

    public String getUrl(){
        return getValue("url");
    }

    public String getUserName(){
        return getValue("userName");
    }

    public String getPassword(){
        return getValue("password");
    }

    public String getPort(){
        return getValue("port");
    }

    public String getBind(){
        return getValue("bind");
    }

    public String getMaxCount(){
        return getValue("maxcount");
    }

    public String getConnCount(){
        return getValue("conncount");
    }

    public String getExpiration(){
        return getValue("expiration");
    }

    public String getStartTime(){
        return getValue("startTime");
    }

 public String getKey(){
     return getValue("key");
 }

 public String getSn(){
     return getValue("sn");
 }

 public String getProduct(){
     return getValue("product");
 }

 public String getDebug(){
     return getValue("debug");
 }

 public String getDb(){
     return getValue("db");
 }

 public String getSybase(){
     return getValue("sybase");
 }

 public String getNumber(){
     return getValue("number");
 }

public String getEncode(){
     return getValue("encode");
}

 public String getPageEncode(){
     return getValue("pageencode");
 }

public String getDbEncode(){
     return getValue("dbencode");
}

 public String getDecrypt(){
     return getValue("decrypt");
 }

    /**
     * Returns the trimmed text of the first element called name, or "" when there is no such
     * element or the file could not be parsed. A failed parse leaves document null, so each later
     * call tries to parse the file again.
     */
    public synchronized  String getValue(String name){
        // found must start at 0 because getNodeText stops taking text once it becomes 1.
        found = 0;
        // the document is parsed once and then kept
        if (document == null) {
            try
            {
                DOMParser parser = new DOMParser();
                try{
                    parser.setFeature("http://xml.org/sax/features/validation", false);
                    // do not resolve external entities
                    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
                catch(org.xml.sax.SAXNotRecognizedException e){
                    // If a feature cannot be set, the error is only printed and parsing still goes
                    // ahead.
                    System.err.println("1. " + e.getMessage());
                }
                catch(org.xml.sax.SAXNotSupportedException e)
                {
                    System.err.println("2. " + e.getMessage());
                }
                catch(org.xml.sax.SAXException e)
                {
                    System.err.println("3. " + e.getMessage());
                }
                parser.parse(fileName);
                document = parser.getDocument();
            }catch (Exception e){
                System.err.println("Sorry, an error occurred: " + e);
            }
        }

        if(document != null){
            String text = getNodeText(document, name);
            return (found == 1) ? text : "";
        }else{
            return "";
        }


    }

    /**
     * Stores the last text seen in value until the first element named type has been fully
     * visited, then freezes it by setting found to 1. Example: for <config> <url> a
     * </url></config> and type "url", the space under config is stored first, then url resets
     * value to "", its text sets " a ", and found becomes 1, giving "a". For <url>a<b/>c</url> the
     * last text, "c", is returned.
     */
    public String getNodeText(Node node, String type){
        int i;
        Node child;
        NodeList childlist;

    switch(node.getNodeType()){
        case Node.DOCUMENT_NODE:
            Document doc = (Document)node;
            getNodeText(doc.getDocumentElement(), type);

            break;
        case Node.ELEMENT_NODE:
            if(found == 0 && node.getNodeName().equals(type)){
              value = "";
            }
            childlist = node.getChildNodes();

            if (childlist != null){
               int length = childlist.getLength();

               for (i =0; i <length; i++){
                 child = childlist.item(i);
                 getNodeText(child, type);
               }
            }

            break;
        case Node.TEXT_NODE:
            if(found == 0){
              value = node.getNodeValue();
            }
            if(value == null){
              value = "";
            }
            break;
    }

    String name = node.getNodeName();
    // found is set only after the element's children are visited, so text inside the match is
    // still picked up.
    if((node.getNodeType() == Node.ELEMENT_NODE) && name.equals(type)){
      found = 1;
    }
    return value.trim();

  }

  public static void setLevel(int l){
    level = l;
  }
  public static int getLevel(){
    return level;
  }

  /**
   * The second getInstance swaps the static file name and clears the document, so xml.getKey()
   * reads the license file even though xml was obtained for dbrmi.xml.
   */
  static public void main(String args[]){
     XmlConfig xml = XmlConfig.getInstance("dbrmi.xml");
     System.out.println(xml.getUrl());

     XmlConfig.getInstance("SynchroFLOWLicense.xml");
     System.out.print(xml.getKey());
  }
}
