/*
 * Maps hub property codes 0x01 to 0x0E to named constants, decoded by fromInteger through a
 * 256-slot table.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

public enum HubProperty {
  NAME(0x01), BUTTON(0x02), FIRMWARE_VERSION(0x03), HARDWARE_VERSION(0x04), RSSI(0x05), BATTERY_VOLTAGE(0x06), BATTERY_TYPE(0x07), MANUFACTURER_NAME(0x08), RADIO_FIRMWARE_VERSION(0x09), WIRELESS_PROTOCOL_VERSION(0x0A), HARDWARE_SYSTEM_TYPE(0x0B), HARDWARE_NETWORK_ID(0x0C), PRIMARY_MAC_ADDRESS(0x0D), SECONDARY_MAC_ADDRESS(0x0E);

  public final int value;

  HubProperty(int v) { this.value = v; }
  public final int getValue() { return value; }

  /**
   * For example, fromInteger(0x0A) returns WIRELESS_PROTOCOL_VERSION. fromInteger(0x0F),
   * fromInteger(0) and values outside 0..255 throw IllegalArgumentException.
   */
  public static HubProperty fromInteger(int v) {
    HubProperty result = null;
    if (v >= 0 && v < 256) {
      result = valueMap[v];
    }

    if (result == null) {
      throw new IllegalArgumentException("Invalid HubProperty value: " + v);
    }

    return result;
  }

  private static final HubProperty[] valueMap;

  static {
    // The codes run contiguously from 0x01 to 0x0E, so only slots 1 to 14 of the table are filled.
    valueMap = new HubProperty[256];

    for (HubProperty x : HubProperty.values()) {
      valueMap[ x.value ] = x;
    }
  }
}
