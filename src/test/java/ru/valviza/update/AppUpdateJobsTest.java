/*
 * Checks app update jobs end to end. Each test copies stubs/update-service into a temporary folder
 * and rewrites its feed line with a chosen version code and the real size and digest of the chosen
 * APK. It then taps on a Phone that serves that folder and reads the last update render. Changing
 * the copy after served, for example deleting notes or flipping a byte, tests one failure at a
 * time.
 */
package ru.valviza.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.valviza.host.Phone;

/** The app update jobs, from the page's taps through MainActivity and AppUpdater. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateJobsTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private static final Path APK = Path.of("stubs/update-service/updates/valviza-pellet-2.apk");

    /** A copy of stubs/update-service publishing apk as version code, for one test to change. */
    private Path served(Path apk, long code) throws Exception {
        // The feed line always matches the APK actually served. Only the code decides whether the
        // release is newer: 2 is reported available, 1 current.
        Path root = temp.getRoot().toPath();
        try (Stream<Path> files = Files.walk(Path.of("stubs/update-service"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = root.resolve(Path.of("stubs/update-service").relativize(file).toString());
                // Files.walk yields each folder before its contents, so the folders exist before
                // files are copied into them.
                if (Files.isDirectory(file)) Files.createDirectories(copy); else Files.copy(file, copy);
            }
        }
        byte[] bytes = Files.readAllBytes(apk);
        Files.write(root.resolve("updates/valviza-pellet-2.apk"), bytes);
        // The version name is fixed at "1.1", which the check test expects as newVersion.
        Files.writeString(root.resolve("updates/index-v1.tsv"), "ru.valviza.pellet\t" + code
                + "\t1.1\tvalviza-pellet-2.apk\t" + bytes.length + "\t" + sha256(bytes) + "\n");
        return root;
    }

    private static String sha256(byte[] bytes) throws Exception {
        // HexFormat writes lowercase hex, the only form ReleaseIndex accepts.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** The last app update render after one tap on a new phone. */
    private static JSONObject after(String tap, Path folder) throws Exception {
        try (Phone phone = new Phone(folder)) {
            phone.tap(tap);
            // Returns the last update JSON the phone kept. It is still readable after the phone is
            // closed.
            return phone.update;
        }
    }

    @Test
    public void checkFindsTheNewerRelease() throws Exception {
        JSONObject update = after("check", served(APK, 2));
        assertEquals("available", update.getString("state"));
        assertEquals("1.1", update.getString("newVersion"));
    }

    @Test
    public void checkOfAReleaseThatIsNotNewerIsCurrent() throws Exception {
        assertEquals("current", after("check", served(APK, 1)).getString("state"));
    }

    @Test
    public void checkWithoutTheServiceIsOffline() throws Exception {
        // With no folder there is nothing to serve, so the check reports offline.
        assertEquals("offline", after("check", null).getString("state"));
    }

    @Test
    public void notesShowTheReleaseText() throws Exception {
        JSONObject update = after("notes", served(APK, 2));
        assertEquals("ready", update.getString("notesState"));
        assertTrue(update.getString("notesText").startsWith("Версия 1.1"));
    }

    @Test
    public void notesThatAreNotPublishedAreMissing() throws Exception {
        Path folder = served(APK, 2);
        // The notes for code 2 are looked up as release-notes/2.txt, so removing that file gives
        // "missing".
        Files.delete(folder.resolve("release-notes/2.txt"));
        assertEquals("missing", after("notes", folder).getString("notesState"));
    }

    @Test
    public void downloadIsReadyOnlyAfterItsChecks() throws Exception {
        JSONObject update = after("download", served(APK, 2));
        assertEquals("ready", update.getString("state"));
        assertTrue(update.getBoolean("ready"));
    }

    @Test
    public void downloadWithOneChangedByteFailsIntegrity() throws Exception {
        Path folder = served(APK, 2);
        byte[] bytes = Files.readAllBytes(APK);
        // Flipping one bit keeps the size but changes the SHA-256, so the download fails the
        // digest check against the feed line.
        bytes[bytes.length / 2] ^= 1;
        Files.write(folder.resolve("updates/valviza-pellet-2.apk"), bytes);
        assertEquals("downloadIntegrity", after("download", folder).getString("state"));
    }

    @Test
    public void downloadSignedByAnotherKeyFailsSigner() throws Exception {
        // The feed line is built from this APK's own size and digest, so it passes the integrity
        // check, and only the signer check fails.
        assertEquals("downloadSigner", after("download", served(Path.of("stubs/other-signer.apk"), 2)).getString("state"));
    }

    @Test
    public void installAsksForThePermissionThenOpensTheVerifiedApk() throws Exception {
        try (Phone phone = new Phone(served(APK, 2))) {
            phone.tap("download");
            phone.tap("install");
            // The first install without permission to install unknown apps opens the settings
            // screen for this package instead of the installer.
            assertEquals("permission", phone.update.getString("state"));
            Intent settings = phone.started.get(0);
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals("package:ru.valviza.pellet", settings.getDataString());

            phone.tap("grant");
            assertEquals("ready", phone.update.getString("state"));
            phone.tap("install");
            // The installer intent is the second one started, after the settings intent.
            Intent installer = phone.started.get(1);
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            // The URI goes through UpdatesProvider, and the read grant flag lets the installer
            // open it.
            assertEquals("ru.valviza.pellet.updates", installer.getData().getAuthority());
            assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // Reading through the provider returns exactly the served APK bytes, so the cached
            // copy is the verified download.
            try (InputStream in = phone.activity.getContentResolver().openInputStream(installer.getData())) {
                assertArrayEquals(Files.readAllBytes(APK), in.readAllBytes());
            }
        }
    }
}
