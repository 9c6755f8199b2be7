/*
 * Declares the single string-in, string-out entry point for messages sent from Unity.
 */
package dk.alnolin.devicesdk.unity;

public interface LegoNativeWrapper {
    String sendMessage(String message);
}
