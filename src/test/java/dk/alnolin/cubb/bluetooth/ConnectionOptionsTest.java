/*
 * Checks how ConnectionOptions parses semicolon-separated name=value pairs. A null string gives
 * SoftAck, balanced priority and no auto-connect. The words low, medium and high map to the GATT
 * priorities, and a repeated name takes its last value.
 */
package dk.alnolin.cubb.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionOptionsTest {
    @Test
    public void parsesStrategyPriorityAndAutoConnectWithTheLaterPairWinning() {
        ConnectionOptions none = new ConnectionOptions(null);
        assertEquals(SendStrategy.SoftAck, none.sendStrategy);
        assertEquals(Integer.valueOf(BluetoothGatt.CONNECTION_PRIORITY_BALANCED), none.connectionPriority);
        assertFalse(none.autoConnect);
        // "TRUE" in capitals still enables auto-connect, and the later sendStrategy pair overrides
        // NoAck.
        ConnectionOptions o = new ConnectionOptions("autoConnect=TRUE;sendStrategy=NoAck;sendStrategy=HardAck;connectionPriority=low");
        assertEquals(SendStrategy.HardAck, o.sendStrategy);
        assertEquals(Integer.valueOf(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER), o.connectionPriority);
        assertTrue(o.autoConnect);
        assertEquals(Integer.valueOf(BluetoothGatt.CONNECTION_PRIORITY_HIGH), new ConnectionOptions("connectionPriority=high").connectionPriority);
        assertEquals(Integer.valueOf(BluetoothGatt.CONNECTION_PRIORITY_BALANCED), new ConnectionOptions("connectionPriority=low;connectionPriority=medium").connectionPriority);
    }

    @Test
    public void unknownNamesAreSkippedUnknownStrategyKeepsTheDefaultUnknownPriorityClearsIt() {
        // "speed" is not a known name and is skipped. "Fast" is not a strategy, so SoftAck stays.
        // "default" is no priority word and leaves null rather than balanced, and "autoConnect"
        // without "=" leaves the flag false.
        ConnectionOptions o = new ConnectionOptions("speed=9;sendStrategy=Fast;connectionPriority=default;autoConnect");
        assertEquals(SendStrategy.SoftAck, o.sendStrategy);
        assertNull(o.connectionPriority);
        assertFalse(o.autoConnect);
    }
}
