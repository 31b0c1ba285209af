/*
 * Small replacement for ksoap2-android (not served in a usable form): one named value of a
 * SoapObject.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
    String name;
    Object value;
    Object type;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** The value's type (String.class at every caller); values are written as their toString(). */
    public void setType(Object type) {
        this.type = type;
    }
}
