/*
 * Parses a semicolon-separated list of name=value options into send strategy, auto-connect and
 * connection priority, starting from SoftAck, no auto-connect and balanced priority. Pairs apply
 * left to right, so a repeated name keeps its last value.
 */
package dk.alnolin.cubb.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.support.annotation.Nullable;

import dk.alnolin.cubb.logging.LDSDKLogger;

public class ConnectionOptions {
    @Nullable
    public SendStrategy sendStrategy;
    public boolean autoConnect = false;

    /**
     * 0 = medium
     * 1 = high
     * 2 = low
     */
    public @Nullable
    Integer connectionPriority;

    /**
     * Null input keeps the defaults; an empty string splits into one empty name, which reaches the
     * default branch and logs an unknown option.
     */
    public ConnectionOptions(@Nullable final String connectionOptions) {
        sendStrategy = SendStrategy.SoftAck;
        connectionPriority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;

        if (connectionOptions != null) {
            final String[] pairs = connectionOptions.split(";");
            for (final String pair : pairs) {
                // The limit of 2 keeps any further '=' inside the value; a pair with no '=' gets a
                // null value.
                final String[] split = pair.split("=", 2);
                final String name = split[0];
                @Nullable final String value = split.length > 1 ? split[1] : null;

                // This local shadows the field, so the assignment below must go through
                // this.sendStrategy.
                final SendStrategy sendStrategy;
                switch (name) {
                    case "autoConnect":
                        // Any value other than true in any letter case, including a missing one,
                        // sets autoConnect to false.
                        autoConnect = "true".equalsIgnoreCase(value);
                        break;
                    case "connectionPriority":
                        // An unrecognised or missing value stores null here, replacing the
                        // balanced default, whereas a bad sendStrategy leaves the previous value
                        // in place.
                        connectionPriority = parseConnectionPriority(value);
                        break;
                    case "sendStrategy":
                        sendStrategy = SendStrategy.parse(value);
                        if (sendStrategy != null) {
                            this.sendStrategy = sendStrategy;
                        } else {
                            LDSDKLogger.e("Unknown send strategy: '" + value + "'");
                        }
                        break;
                    default:
                        LDSDKLogger.w("Unknown option: " + name);
                        break;
                }
            }
        }
    }

    private static @Nullable
    Integer parseConnectionPriority(@Nullable final String value) {
        if (value == null) {
            LDSDKLogger.e("Unknown connection priority '" + value + "'; use one of (low|medium|high).");
            return null;
        }
        switch (value) {
            case "high":
                return BluetoothGatt.CONNECTION_PRIORITY_HIGH;
            case "medium":
                return BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
            case "low":
                return BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
            case "default":
            default:
                LDSDKLogger.e("Unknown connection priority '" + value + "'; use one of (low|medium|high).");
                return null;
        }
    }
}
