package re.notifica;

import static re.notifica.example.ExampleMain.await;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import re.notifica.example.ExampleMain;
import re.notifica.stub.BackendStub;

/**
 * Runs the library as the example app joins it, against the API stand-in, with GCM and the
 * beacon service played as ExampleMain plays them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected BackendStub stub;

    @BeforeClass
    public static void startStub() {
        // The stub starts once per class, and each test resets it instead of restarting it.
        ExampleMain.startStub();
    }

    @Before
    public void startApp() {
        stub = ExampleMain.stub;
        // Clears devices, triggers and events left by earlier tests before GCM and the beacon
        // service are installed.
        stub.reset();
        ExampleMain.installGcm();
        ExampleMain.installBeaconService();
        // Tests start only once the library has loaded its application info.
        await("application info", () -> Notificare.shared().getApplicationInfo() != null);
    }

    /**
     * Plays GCM's registration and waits until the device's tags are loaded.
     */
    protected void register(String deviceId) {
        ExampleMain.answerRegistration(deviceId);
        await("device tags", () -> stub.devices.containsKey(deviceId));
    }
}
