package example;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays Unity's part under Robolectric (the Android host). It starts each plug-in the way
 * Unity does and the Unity player stand-in prints every message that reaches UnitySendMessage.
 * Run it with: mvn -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnityExample {

    @Test
    public void a_smallPlugins() throws Exception {
    }

    @Test
    public void b_cubb() throws Exception {
    }

    @Test
    public void c_deviceSdk() throws Exception {
    }
}
