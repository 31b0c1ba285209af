/*
 * Small replacement for ksoap2-android (not served in a usable form): an element with child
 * elements. In a request, the method element and its parameters; in a reply, an element whose
 * children are read as properties (SoapObject, SoapPrimitive or null), by index and by name.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    final String namespace;
    final String name;
    final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    public SoapObject addProperty(String name, Object value) {
        // The type is left null here, whereas ksoap2 sets it from the value's class.
        PropertyInfo p = new PropertyInfo();
        p.setName(name);
        p.setValue(value);
        return addProperty(p);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    /** The first property with that name; a missing name throws. */
    public Object getProperty(String name) {
        for (PropertyInfo p : properties) {
            if (name.equals(p.name)) return p.value;
        }
        throw new RuntimeException("illegal property: " + name);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(name).append('{');
        for (PropertyInfo p : properties) s.append(p.name).append('=').append(p.value).append("; ");
        return s.append('}').toString();
    }
}
