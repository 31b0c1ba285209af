/*
 * Parses XML strings into DOM documents and reads element text from them. XMLfromString returns
 * null on failure instead of throwing, so callers must check for null before passing an element to
 * getValue.
 */
package lanmeLio.namespace.common.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * DOM helpers for the POI raw resources and the FMM news page.
 */
public class XMLfunctions {

    /**
     * Parses xml into a DOM, or returns null when it isn't well formed. Every "id" attribute is
     * registered as an ID, so getElementById finds undeclared ids with any DOM implementation.
     */
    public static Document XMLfromString(String xml) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            // "*" matches every element in document order, the root included.
            NodeList elements = doc.getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                if (element.hasAttribute("id"))
                    element.setIdAttribute("id", true);
            }
            return doc;
        } catch (Exception e) {
            // Any parser setup or parse failure ends here, so null is the only failure signal.
            return null;
        }
    }

    /**
     * Text of the first descendant element named tagName, or "" when there is none.
     */
    public static String getValue(Element item, String tagName) {
        NodeList nodes = item.getElementsByTagName(tagName);
        if (nodes.getLength() == 0)
            return "";
        StringBuilder value = new StringBuilder();
        // Only the first match's direct text and CDATA children are joined; text inside nested
        // elements is skipped. Example: <a>x<b>y</b>z</a> gives "xz".
        for (Node child = nodes.item(0).getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
                value.append(child.getNodeValue());
        }
        return value.toString();
    }
}
