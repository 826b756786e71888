/*
 * Parses one XML file with dom4j into a shared Document and answers XPath lookups against it.
 * getInstance creates the single instance, whose constructor loads the file through LoadXML. The
 * getters then evaluate absolute XPath strings on that Document and return trimmed element text,
 * falling back to "" or -1 when nothing matches. The encoding variant and escapeString both build
 * on getString.
 */
package com.caldalix.phy.mytools.net;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Class: XMLUtil
 * 
 * 封装了针对特定格式、特定位置的XML文件的处理。
 */
public class XMLUtil {

    /**
     * Static and assigned only by the private constructor, which getInstance runs once, so every
     * lookup reads the file loaded on the first call.
     */
    private static Document _xmlDocument = null;
    
    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile XMLUtil instance;
    private static final Logger _logger = LogManager.getLogger(XMLUtil.class);

    public static void main(String[] args) throws IOException {
        String s1 = getInstance("e:/err_cityhot.xml").getString(
                "/errors/error[@code=\"-1\"]/value");
        System.out.println("utf-8:" + s1);
        // Decodes the UTF-8 bytes of the value as GBK and prints the result.
        System.out.println("GBK1:" + new String(s1.getBytes("UTF-8"), "GBK"));
        System.out.println("GBK2:"
                + URLDecoder.decode(URLEncoder.encode(s1, "GBK"), "GBK"));
        System.out.println("我要看到中文");
    }


    private XMLUtil(String filename) {
        _xmlDocument = LoadXML(filename);
    }


    /**
     * The filename is used only on the first call. For example, getInstance("b.xml") after
     * getInstance("a.xml") still returns the instance that read a.xml.
     */
    public static XMLUtil getInstance(String filename) {
        if (instance == null) {
            synchronized (XMLUtil.class) {
                if (instance == null) {
                    instance = new XMLUtil(filename);
                }
            }
        }
        return instance;
    }

    /**
     * 方法: getString<br>
     * 功能: 根据接口参数XPath，得到相应的值。<br>
     * 用法: 如<code>getString("/poses/pos[@id=\"192.168.28.254:6010\"]/STOP_LEN");</code><br>
     * 输入参数: @param absolutePathString<br>
     * 返回类型: @return String
     */
    public String getString(String absolutePathString) {
        String returnValue = "";

        // The path must select an element; a match on an attribute or text node fails this cast
        // with ClassCastException.
        Element e = (Element) _xmlDocument.selectSingleNode(absolutePathString);
        if (e == null) {
            _logger.error(absolutePathString + " is not exist.");
            System.err.println(absolutePathString + " is not exist.");
        } else {
            returnValue = e.getTextTrim();
        }
        
        return returnValue;
    }
    /**
     * 
     * 方法: getString<br> 
     * 功能: 针对原编码不是国际编码，则可以用该方法<br>
     * 用法: 如<code>getString("/poses/pos[@id=\"192.168.28.254:6010\"]/STOP_LEN", "GB2312");</code><br>
     * 输入参数: @param absolutePathString
     * 输入参数: @param encoding<br>
     * 返回类型: @return String
     */
    public String getString(String absolutePathString, String encoding) {
        String returnValue = "";
        returnValue = getString(absolutePathString);
        try {
            // Encodes and decodes with the same charset. On an unsupported charset the exception
            // is caught and the unconverted value from getString is returned.
            returnValue = URLDecoder.decode(URLEncoder.encode(returnValue, encoding), encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            _logger.error("convert to " + encoding + " error.");
        }         

        return returnValue;
    }

    public int getInt(String absolutePathString) {
        // -1 is returned for a missing node, so a stored -1 looks the same; non-numeric text makes
        // parseInt throw NumberFormatException to the caller.
        int returnValue = -1;

        Element e = (Element) _xmlDocument.selectSingleNode(absolutePathString);
        if (e == null) {
            _logger.error(absolutePathString + " is not exist.");
            System.err.println(absolutePathString + " is not exist.");
        } else {
            returnValue = Integer.parseInt(e.getTextTrim());
        }

        return returnValue;
    }

    public List<Element> getListElement(String absolutePathString) {
        // Returns the nodes the XPath selects as dom4j gives them, with no logging when nothing
        // matches.
        return _xmlDocument.selectNodes(absolutePathString);
    }

    public String getChildElementString(Element t, String relativeString) {
        return "";
    }

    private Document LoadXML(String filename) {
        Document doc = null;
        try {
            File f = new File(filename);

            SAXReader reader = new SAXReader();
            // external entities are not resolved
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            reader.setEncoding("UTF-8");
            doc = reader.read(f);

        } catch (Exception e) {
            e.printStackTrace();
            // 文件缺失或格式错误时用空文档，各取值方法按节点不存在处理
            doc = DocumentHelper.createDocument();
        }
        return doc;
    }
    
    /**
     * 
     * 方法: escapeString<br> 
     * 功能: 将space换为空格<br>
     * 输入参数: @param absolutePathString<br>
     * 返回类型: @return String
     */
    public String escapeString(String absolutePathString)
    {
        String returnValue = "";
        String orig = getString(absolutePathString);
        // The comparison is made after getString's trim, so element text " space " also gives " ",
        // while "Space" is returned as is and a missing node gives "".
        if("space".equals(orig))
        {
            returnValue = " ";
        }
        else
        {
            returnValue = orig;
        }
        
        return returnValue;
    }
    
}
