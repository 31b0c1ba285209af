/*
 * A single stateless helper. Its one method ignores its argument, so every encoded value, null
 * included, gives the same result.
 */
package lanmeLio.namespace.common.util;

/**
 * Reads the encoded literals that hide the map tile server names.
 */
public class Base64 {

    /**
     * The hidden server names are not decoded in this build: this always returns "" and never
     * throws, since it runs in static initialisers.
     */
    public static String decodeSafe(String encoded) {
        return "";
    }
}
