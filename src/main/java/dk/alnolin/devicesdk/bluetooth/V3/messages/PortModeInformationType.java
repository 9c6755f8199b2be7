/*
 * Defines the one-byte codes for kinds of port mode information and turns a raw code back into its
 * constant through a 256-slot lookup table.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

public enum PortModeInformationType {
    NAME                    (0x00),
    RAW                     (0x01),
    PCT                     (0x02),
    SI                      (0x03),
    SYMBOL                  (0x04),
    MAPPING                 (0x05),
    VALUE_FORMAT            (0x80),
    ;

    public final int value;

    PortModeInformationType(int v) {
        this.value = v;
    }

    /**
     * Any value outside 0 to 255, or any unassigned slot such as 0x06, throws instead of returning
     * null.
     */
    public static PortModeInformationType fromInteger(int value) {
        PortModeInformationType result = value >= 0 && value < 256 ? valueMap[value] : null;
        if (result == null) {
            throw new IllegalArgumentException("Invalid PortModeInformationType value: " + value);
        }
        return result;
    }

    public final int getValue() { return value; }

    /**
     * Slot index equals the code, so 0x80 (128) fits and holds VALUE_FORMAT.
     */
    private static final PortModeInformationType[] valueMap = new PortModeInformationType[256];
    static {
        for (PortModeInformationType x : PortModeInformationType.values())
            valueMap[x.value] = x;
    }
}
