/*
 * Serializable holder pairing a millisecond value with a text tag.
 */
package lanmeLio.namespace.common.entities;

import java.io.Serializable;

public class UserExpansion implements Serializable
{
    public Long Milis;
    public String Tag;
}
