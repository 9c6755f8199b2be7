/*
 * Null-safe toString: null becomes "", and any other object becomes its toString().
 */
package dk.alnolin.devicesdk.unity;

class WrapperUtils {
    public static String objectToString(Object object) {
        return object != null ? object.toString() : "";
    }
}
