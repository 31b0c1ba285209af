/*
 * Holds the app's custom permission name as a string constant.
 */
package daltatra.lanmeLio.namespace;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "daltatra.lanmeLio.namespace.permission.MAPS_RECEIVE";
    }
}
