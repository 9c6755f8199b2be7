/*
 * Checks MessageToUnity's serialization. The type comes first and each added field follows after a
 * pipe. Enums appear by name and ints in decimal, strings and bytes as unwrapped Base64, and null
 * as %.
 */
package dk.alnolin.cubb.unity;

import static org.junit.Assert.assertEquals;

import dk.alnolin.cubb.model.DeviceConnectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageToUnityTest {
    @Test
    public void encodesStringsAndBytesAsUnwrappedBase64AndNullAsPercent() {
        String message = new MessageToUnity("Type").addID("id").addEnum(DeviceConnectionState.Connected).addInt(-5)
                .addString("hé").addString(null).addBytes(new byte[]{1, 2, 3}).addBytes(null).addBytes(new byte[60])
                .serialize();
        // Sixty zero bytes encode to 80 "A" characters on one line, with no line break inserted.
        assertEquals("Type|id|Connected|-5|aMOp|%|AQID|%|" + "A".repeat(80), message);
    }
}
