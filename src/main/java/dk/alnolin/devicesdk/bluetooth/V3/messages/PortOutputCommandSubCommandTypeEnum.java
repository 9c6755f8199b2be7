/*
 * Maps port output sub-command codes, as single byte values, to named constants and back. The
 * constructor stores each code, `getValue` hands it out, and `fromInteger` resolves an incoming
 * integer through a table that the static block fills from `values()`. Codes are sparse, for
 * example 0x02, then 0x05 to 0x0E, then 0x14, so most table slots stay null.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

public enum PortOutputCommandSubCommandTypeEnum {
    NO_OPERATION                                       (0x00),
    START_POWER_MOTOR_ONE_AND_TWO                      (0x02),
    SET_ACC_TIME                                       (0x05),
    SET_DEC_TIME                                       (0x06),
    START_SPEED                                        (0x07),
    START_SPEED_MOTOR_ONE_AND_TWO                      (0x08),
    SPEED_FOR_TIME                                     (0x09),
    SPEED_FOR_TIME_MOTOR_ONE_AND_TWO                   (0x0A),
    START_SPEED_FOR_DEGREES                            (0x0B),
    START_SPEED_FOR_DEGREES_MOTOR_ONE_AND_TWO          (0x0C),
    START_SPEED_GOTO_ABSOLUTE_POSITION                 (0x0D),
    START_SPEED_GOTO_ABSOLUTE_POSITION_MOTOR_ONE_AND_TWO(0x0E),
    PRESET_ENCODER_MOTOR_ONE_AND_TWO                   (0x14),
    SET_RGB_COLOR_NO                                   (0x40),
    SET_RGB_RAW                                        (0x41),
    ACTIVATE_BEHAVIOR                                  (0x4A),
    DEACTIVATE_BEHAVIOR                                (0x4B),
    DIRECT_WRITE                                       (0x50),
    DIRECT_MODE_WRITE                                  (0x51),
    ;

    public final int value;

    PortOutputCommandSubCommandTypeEnum(int v) {
        this.value = v;
    }

    /**
     * Parsing 0x0B returns START_SPEED_FOR_DEGREES. Parsing 0x03 finds a null slot and throws.
     * Parsing -1 or 300 fails the range check, so the array is never indexed out of bounds.
     */
    public static PortOutputCommandSubCommandTypeEnum fromInteger(int v) {
        PortOutputCommandSubCommandTypeEnum result = v >= 0 && v < 256 ? valueMap[v] : null;
        if (result == null) {
            throw new IllegalArgumentException("Invalid PortOutputCommandSubCommandTypeEnum value: " + v);
        }
        return result;
    }

    public final int getValue() { return value; }

    /**
     * Filled after the enum constants exist, because the static block runs after their creation.
     * Every value must be below 256, or the loop would throw during class initialization.
     */
    private static final PortOutputCommandSubCommandTypeEnum[] valueMap = new PortOutputCommandSubCommandTypeEnum[256];
    static {
        for (PortOutputCommandSubCommandTypeEnum x : PortOutputCommandSubCommandTypeEnum.values())
            valueMap[x.value] = x;
    }
}
