/*
 * Small replacement for ksoap2-android (not served in a usable form): the SOAP 1.1 envelope.
 * write() makes the request document around the body that a subclass writes; parse() reads a reply
 * and keeps the body's first element (as the subclass reads it) or a SoapFault in bodyIn.
 */
package org.ksoap2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public final int version;
    /** What the request's body carries. */
    public Object bodyOut;
    /** What the reply's body carried: as read by readBody, a SoapFault, or null for an empty body. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    /** Writes the element(s) of the request body. */
    protected abstract void writeBody(StringBuilder xml);

    /** Reads the first element of the reply body (not a fault). */
    protected abstract Object readBody(Element element);

    /** The whole request document. */
    public String write() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:xsi=\"").append(XSI).append("\" xmlns:xsd=\"").append(XSD)
                .append("\" xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        writeBody(xml);
        return xml.append("</soap:Body></soap:Envelope>").toString();
    }

    /** Reads a reply document into bodyIn. */
    public void parse(InputStream in) throws IOException {
        Element envelope;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(in);
            envelope = doc.getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Parser errors become IOException here, whereas ksoap2's own parse reads from an
            // XmlPullParser and lets XmlPullParserException through.
            throw new IOException("Unreadable SOAP reply", e);
        }
        Element body = child(envelope, "Body");
        if (!isSoap(envelope, "Envelope") || body == null) throw new IOException("Not a SOAP 1.1 envelope");
        Element first = child(body, null);
        if (first == null) {
            bodyIn = null;
        } else if (isSoap(first, "Fault")) {
            bodyIn = new SoapFault(text(child(first, "faultcode")), text(child(first, "faultstring")));
        } else {
            bodyIn = readBody(first);
        }
    }

    /** XML-escapes text for an element's content or an attribute value. */
    protected static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\r': out.append("&#13;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static boolean isSoap(Element e, String localName) {
        return ENV.equals(e.getNamespaceURI()) && localName.equals(e.getLocalName());
    }

    /** The first child element with that local name (any element when null), or null. */
    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) return (Element) n;
        }
        return null;
    }

    private static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }
}
