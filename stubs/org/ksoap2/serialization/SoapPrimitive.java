/*
 * Small replacement for ksoap2-android (not served in a usable form): a reply element with only
 * text; toString() is that text.
 */
package org.ksoap2.serialization;

/**
 * Equality here is identity, unlike ksoap2's SoapPrimitive, which compares namespace, name and
 * value.
 */
public class SoapPrimitive {
    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return value;
    }
}
