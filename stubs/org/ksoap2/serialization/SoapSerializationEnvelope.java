/*
 * Small replacement for ksoap2-android (not served in a usable form): writes a SoapObject as the
 * request body (with dotNet, the method element unprefixed with xmlns=namespace, so parameters are
 * in that namespace, as .asmx services want) and reads the reply body element into SoapObjects
 * and SoapPrimitives.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The first child of the reply's response element (a SoapObject when it has child elements
     * or is empty, else a SoapPrimitive), or null when there is none. A soap:Fault is thrown.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) throw (SoapFault) bodyIn;
        SoapObject response = (SoapObject) bodyIn;
        // With several properties this stub returns only the first, unlike ksoap2, which returns a
        // Vector of them all.
        return response == null || response.getPropertyCount() == 0 ? null : response.getProperty(0);
    }

    @Override
    protected void writeBody(StringBuilder xml) {
        SoapObject method = (SoapObject) bodyOut;
        // Without dotNet the method element gets a prefix and its parameters are unqualified.
        String tag = dotNet ? method.name : "n0:" + method.name;
        xml.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(method.namespace)).append("\">");
        for (PropertyInfo p : method.properties) {
            if (p.value == null) {
                xml.append('<').append(p.name).append(" xsi:nil=\"true\"/>");
            } else {
                // Parameters carry no xsi:type attribute here, unlike ksoap2, which adds one
                // unless implicitTypes is set.
                xml.append('<').append(p.name).append('>').append(escape(p.value.toString()))
                        .append("</").append(p.name).append('>');
            }
        }
        xml.append("</").append(tag).append('>');
    }

    @Override
    protected Object readBody(Element element) {
        return toSoapObject(element);
    }

    private static SoapObject toSoapObject(Element element) {
        SoapObject so = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) so.addProperty(n.getLocalName(), read((Element) n));
        }
        return so;
    }

    private static Object read(Element element) {
        if ("true".equals(element.getAttributeNS(XSI, "nil"))) return null;
        if (!element.hasChildNodes()) return toSoapObject(element);
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return toSoapObject(element);
        }
        return new SoapPrimitive(element.getNamespaceURI(), element.getLocalName(), element.getTextContent());
    }
}
