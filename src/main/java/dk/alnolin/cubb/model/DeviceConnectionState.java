/*
 * Connection lifecycle of one device; only Connected gives its entry a SendQueue.
 */
package dk.alnolin.cubb.model;

public enum DeviceConnectionState {
  Disconnected,
  Connecting,
  Connected
}
