/*
 * Lists the acknowledgement modes for sending; parse accepts only the exact, case-sensitive
 * constant names and returns null for null or any other text.
 */
package dk.alnolin.cubb.bluetooth;

import android.support.annotation.Nullable;

enum SendStrategy {
    NoAck,
    SoftAck,
    HardAck;

    @Nullable
    public static SendStrategy parse(@Nullable final String value) {
        if (value == null) {
            return null;
        }
        switch (value) {
            case "NoAck":
                return NoAck;
            case "SoftAck":
                return SoftAck;
            case "HardAck":
                return HardAck;
            default:
                return null;
        }
    }
}
