/*
 * Runs controller firmware jobs from the page's taps through MainActivity, each on a Phone made
 * without an update folder. The tests read the last controller render and the build the panel
 * reports. The firmware image is 6144 bytes, and a successful job moves the panel from build 800
 * to 812.
 */
package ru.valviza.pellet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.valviza.host.Phone;

/** The controller's firmware update jobs, from the page's taps through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareJobsTest {
    private static void assertDone(Phone phone) throws Exception {
        assertFalse(phone.controller.getBoolean("busy"));
        assertFalse(phone.controller.getString("outcome"), phone.controller.getBoolean("failed"));
        // A finished job has sent the whole image, so done equals total.
        assertEquals(6144, phone.controller.getInt("done"));
        assertEquals(6144, phone.controller.getInt("total"));
        // Build 812 replaced 800, the panel's build before any job.
        assertEquals(812, phone.panel.installedBuild());
    }

    /** The build goes over, then the same build again is refused with the transfer's message. */
    private static void assertInstalledThenRejected(String tap, String message) throws Exception {
        try (Phone phone = new Phone(null)) {
            phone.tap(tap);
            assertDone(phone);
            // The panel now holds 812, so sending 812 again is not newer and is refused. The first
            // tap's success is checked before this.
            phone.tap(tap);
            assertTrue(phone.controller.getBoolean("failed"));
            assertEquals(message, phone.controller.getString("outcome"));
        }
    }

    @Test
    public void bluetoothInstallsTheBuildThenTheSameBuildIsRejected() throws Exception {
        assertInstalledThenRejected("bluetooth", "Контроллер отклонил подпись, версию или размер прошивки.");
    }

    @Test
    public void wifiInstallsTheBuildThenTheSameBuildIsRejected() throws Exception {
        assertInstalledThenRejected("wifi", "ESP32 отклонила пакет или не смогла открыть точку доступа.");
    }

    @Test
    public void checkWhileTheControllerUpdatesAnswersController() throws Exception {
        try (Phone phone = new Phone(null)) {
            phone.perform("bluetooth");
            phone.tap("check");
            // While the controller job runs, an app update check answers "controller" instead of
            // checking the feed.
            assertEquals("controller", phone.update.getString("state"));
            assertDone(phone);
        }
    }

    @Test
    public void bluetoothAsksForMissingPermissionsFirst() throws Exception {
        try (Phone phone = new Phone(null)) {
            String[] needed = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
            // With both permissions denied, the tap only asks for them and starts no transfer.
            shadowOf(phone.activity.getApplication()).denyPermissions(needed);
            phone.tap("bluetooth");
            assertEquals(800, phone.panel.installedBuild());
            // Both permissions are asked for in one request.
            assertEquals(needed.length, shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions.length);

            shadowOf(phone.activity.getApplication()).grantPermissions(needed);
            // Delivers the grant the way the system would after the dialog, which restarts the job
            // with the remembered Bluetooth choice.
            phone.activity.onRequestPermissionsResult(1, needed,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            phone.settle(0);
            assertDone(phone);
        }
    }
}
