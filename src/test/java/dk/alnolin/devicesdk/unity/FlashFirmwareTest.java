/*
 * Tests firmware flashing from a connected V3 hub through its boot loader. setUp connects the hub
 * (motor on port 0), creates the boot loader stub and fills a 29-byte image, then empties the
 * Unity messages. flash() starts the flash through the wrapper, advances the looper and makes the
 * boot loader advertise, so the SDK can find and use it. The tests then check the bytes the boot
 * loader received, the sequence of flash states and percentages, and that the state returns to 0.
 */
package dk.alnolin.devicesdk.unity;

import static dk.alnolin.devicesdk.unity.DeviceSdkTests.event;
import static dk.alnolin.devicesdk.unity.DeviceSdkTests.manager;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import com.unity3d.player.UnityPlayer;

import dk.alnolin.devicesdk.bluetooth.service_definitions.V3.BootLoaderManufacturerDataDefinition;
import dk.alnolin.devicesdk.device.Revision;
import dk.alnolin.devicesdk.device.SystemType;

import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.bluetooth.BootLoader;
import stubs.bluetooth.V3Hub;

@RunWith(RobolectricTestRunner.class)
public class FlashFirmwareTest {
    static final String ADDR = "90:84:2B:00:00:01";
    final byte[] image = new byte[29];
    V3Hub hub;
    BootLoader bootLoader;

    @Before
    public void setUp() throws Exception {
        DeviceSdkTests.reset(RuntimeEnvironment.getApplication());
        hub = new V3Hub(ADDR, "Hub", 0x41, V3Hub.motorWithTacho(0));
        bootLoader = new BootLoader("90:84:2B:00:00:0B", 0x41);
        // Each byte is i*37+5 cut to a byte, for example i=7 gives 264, stored as 8, so the bytes
        // are not uniform.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 37 + 5);
        send("Scan");
        hub.advertise(-50);
        idleMainLooper();
        send("ConnectToDevice");
        // The looper is given 3 s to finish the connection before the messages are cleared.
        shadowMainLooper().idleFor(Duration.ofSeconds(3));
        UnityPlayer.messages.clear();
    }

    /** Starts flashing as Unity does; the hub switches to boot mode and its boot loader appears. */
    void flash(int action) {
        // The wrapper takes the image as a Base64 string.
        LegoDeviceManagerWrapperImpl.getInstance().flashFirmwareToDevice(ADDR, action, Base64.getEncoder().encodeToString(image));
        // The 200 ms gap lets the hub be told to switch before its boot loader advertises.
        shadowMainLooper().idleFor(Duration.ofMillis(200));
        bootLoader.advertise(-50);
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
    }

    // D13
    @Test
    public void flashesTheImageThroughTheBootLoaderAndReconnectsToTheHub() throws Exception {
        flash(3);
        assertTrue(hub.messages().containsAll(List.of("0C00104C5046322D426F6F74", "04000202")));
        // Arrays.copyOf pads with zero, so the added last byte is set explicitly on the next line.
        byte[] padded = Arrays.copyOf(image, 30); // padded to even length with 0xFF
        padded[29] = (byte) 0xFF;
        assertArrayEquals(padded, bootLoader.flash);
        assertEquals("33", bootLoader.messages().get(bootLoader.messages().size() - 1)); // start the application
        hub.advertise(-50); // the new image advertises: the SDK connects to it on its own
        shadowMainLooper().idleFor(Duration.ofSeconds(4));
        // State 0 comes last, after states 1 to 7, when the flash is over.
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 0), values("DidUpdateBootLoaderFlashState", "State"));
        // Three progress events are expected, ending at 100.
        assertEquals(List.of(33, 66, 100), values("DidFlashFirmwareWithPercentage", "Pct"));
        assertEquals("90:84:2B:00:00:0B", event("BootLoaderDeviceDidAppear").get(0).getString("DeviceID"));
        assertTrue(hub.messages().contains("0800010101487562")); // the hub's name is restored once it is back
        assertEquals("{\"State\":0}", send("FlashFirmwareState"));
    }

    @Test
    public void aChecksumTheBootLoaderDisputesEndsTheFlashWithAnError() throws Exception {
        // With badCell set to 3, the flash is expected to stop after state 4.
        bootLoader.badCell = 3;
        flash(2);
        assertEquals(List.of(1, 2, 3, 4, 0), values("DidUpdateBootLoaderFlashState", "State"));
        // The fifth state event, at index 4, carries the error status and description.
        assertEquals("{\"State\":0,\"StatusCode\":200,\"StatusDescription\":\"Invalid checksum!\"}",
                event("DidUpdateBootLoaderFlashState").get(4).toString());
        // Neither "33" nor "88" may reach the boot loader after the failed checksum.
        assertTrue(bootLoader.messages().stream().noneMatch(m -> m.equals("33") || m.equals("88")));
        assertEquals("{\"State\":0}", send("FlashFirmwareState"));
    }

    // The boot loader's manufacturer data: four version bytes, system type, hub kind.
    @Test
    public void theBootLoaderRecordKeepsItsFourVersionBytes() {
        byte[] advertised = {0x34, 0x12, 0x05, 0x21, 0x41, 0x02};
        BootLoaderManufacturerDataDefinition parsed = BootLoaderManufacturerDataDefinition.createFromData(advertised);
        assertEquals("2.1.05.1234", parsed.getBootLoaderVersion().toString());
        assertArrayEquals(advertised, parsed.getData());
        // Building from the parsed version, system type 0x41 and 2 must give back the same six
        // advertised bytes.
        assertArrayEquals(advertised, BootLoaderManufacturerDataDefinition.createFromProperties(
                Revision.createFromString("2.1.05.1234"), SystemType.create(0x41), 2, 0, 0, 0).getData());
    }

    static String send(String command) {
        // Every manager command in this class targets the hub, so its DeviceID is always the body.
        return manager(command, "{\"DeviceID\":\"" + ADDR + "\"}");
    }

    static List<Integer> values(String name, String key) throws Exception {
        // optInt gives 0 for events without that key, so such events count as 0 in the list.
        return event(name).stream().map(o -> o.optInt(key)).toList();
    }
}
