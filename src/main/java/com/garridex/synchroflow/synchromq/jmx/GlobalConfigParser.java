/*
 * Reads and writes values in the server's XML configuration by passing each call to a ParserXML
 * built from the configured path. Each setter puts one token-to-value pair into the shared updates
 * map, hands the map to the parser, and then clears it. If building the ParserXML fails, the
 * exception is printed and xmlParser stays null, so any later getValue or setValue call throws a
 * NullPointerException.
 */
package com.garridex.synchroflow.synchromq.jmx;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * This class parses the XML configuration file of the server.
 */
public class GlobalConfigParser 
{
  /**
   * Path to config
   */
  private static String configPath = "./conf/USConfig.xml";

  /**
   * Object to store all update values
   */
  private HashMap updates = new HashMap();

  private ParserXML xmlParser = null;
  
  private static GlobalConfigParser instance = null;
  
  private GlobalConfigParser(final String Config_XML_PATH) {
    // Writing the static path means a later no-argument getInstance call builds its parser on this
    // same file.
    GlobalConfigParser.configPath = Config_XML_PATH;
    
    try {
      xmlParser = new ParserXML(configPath);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Returns a configuration parser for the current config path.
   * 
   * @return the configuration parser.
   */
  public static GlobalConfigParser getInstance() {
    if (instance == null) {
      return new GlobalConfigParser(GlobalConfigParser.configPath);
    }
    return instance;
  }
  
  public static GlobalConfigParser getInstance(final String Config_XML_PATH) {
    if (instance == null) {
      return new GlobalConfigParser(Config_XML_PATH);
    }
    return instance;
  }

  public String getValue(String token, String key) throws Exception {
    return xmlParser.getValue(token, key);
  }

  public String getValue(String node, String tag, String key) throws Exception {
    return xmlParser.getValueByParent(node, tag, key);
  }

  public String getAttribute(Element elem, String key) {
    return elem.getAttribute(key);
  }

  public void setValue(String token, String key, String value) throws Exception {
    // The map holds only this one pair, and clearing it afterwards keeps the pair out of the next
    // update.
    updates.put(token, value);
    xmlParser.updateElementText(key, updates);
    updates.clear();
  }

  public void setValue(String token, String parent, String key, String value) throws Exception {
    updates.put(token, value);
    xmlParser.updateChildValues(parent, key, updates);
    updates.clear();
  }
}
