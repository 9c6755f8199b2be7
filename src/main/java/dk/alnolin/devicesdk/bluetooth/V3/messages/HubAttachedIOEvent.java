/*
 * Maps attached-IO event codes 0x00 to 0x02 to named constants, decoded by fromInteger through a
 * 256-slot table.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

public enum HubAttachedIOEvent {
  Detached(0x00), Attached(0x01), VirtualAttached(0x02);

  public final int value;

  HubAttachedIOEvent(int v) { this.value = v; }
  public final int getValue() { return value; }

  /**
   * Unlike the other codes in this package, 0 is valid here: fromInteger(0) returns Detached. From
   * 0x03 upward, and for negatives, it throws IllegalArgumentException.
   */
  public static HubAttachedIOEvent fromInteger(int v) {
    HubAttachedIOEvent result = null;
    if (v >= 0 && v < 256) {
      result = valueMap[v];
    }

    if (result == null) {
      throw new IllegalArgumentException("Invalid HubAttachedIOEvent value: " + v);
    }

    return result;
  }

  private static final HubAttachedIOEvent[] valueMap;

  static {
    // Slot 0 is filled by Detached, so a zero code is not treated as missing.
    valueMap = new HubAttachedIOEvent[256];

    for (HubAttachedIOEvent x : HubAttachedIOEvent.values()) {
      valueMap[ x.value ] = x;
    }
  }
}
