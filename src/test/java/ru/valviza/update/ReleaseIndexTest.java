/*
 * Checks ReleaseIndex directly, without Android: which feed lines it accepts, which release it
 * keeps, the names it derives, and verify's size and digest checks. Every line the helper builds
 * claims a 3-byte body with the digest of "abc".
 */
package ru.valviza.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The feed's rules and the size and digest checks that the download rests on. */
public class ReleaseIndexTest {
    private static final String PACKAGE = "ru.valviza.pellet";
    // SHA-256 of the three bytes "abc".
    private static final String ABC = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    private static String line(String packageName, String code, String file, String sha) {
        // The version name is "1." plus the code, and the size is always 3, which matches the body
        // "abc".
        return packageName + "\t" + code + "\t1." + code + "\t" + file + "\t3\t" + sha;
    }

    @Test
    public void readKeepsTheNewestLineOfThePackage() throws IOException {
        // Mixes \r\n and \n, a blank line, and another package with a higher code, 9. Code 3 is
        // kept over 2, and the other package is ignored.
        ReleaseIndex release = ReleaseIndex.read(line(PACKAGE, "3", "b.apk", ABC) + "\r\n"
                + line("ru.valviza.other", "9", "c.apk", ABC) + "\n\n"
                + line(PACKAGE, "2", "a.apk", ABC) + "\n", PACKAGE);
        assertEquals(3, release.code);
        assertEquals("1.3", release.versionName);
        assertEquals("b.apk", release.fileName());
        assertEquals("3.txt", release.notesFileName());
        assertEquals("3-" + ABC + ".apk", release.cacheName());
    }

    @Test
    public void readRefusesAFeedWithoutAGoodLineOfThePackage() {
        // The feed has only another package's line, so there is no release to keep.
        assertThrows(IOException.class, () -> ReleaseIndex.read(line("ru.valviza.other", "3", "a.apk", ABC), PACKAGE));
        // Each of the following lines fails one rule: a path in the file name, a leading zero in
        // the code, uppercase hex in the digest, or a seventh field.
        assertThrows(IOException.class, () -> ReleaseIndex.read(line(PACKAGE, "3", "../a.apk", ABC), PACKAGE));
        assertThrows(IOException.class, () -> ReleaseIndex.read(line(PACKAGE, "03", "a.apk", ABC), PACKAGE));
        assertThrows(IOException.class, () -> ReleaseIndex.read(line(PACKAGE, "3", "a.apk", ABC.toUpperCase()), PACKAGE));
        assertThrows(IOException.class, () -> ReleaseIndex.read(line(PACKAGE, "3", "a.apk", ABC) + "\textra", PACKAGE));
    }

    @Test
    public void verifyCopiesOnlyTheSizeAndDigestOfTheFeed() throws IOException {
        ReleaseIndex release = ReleaseIndex.read(line(PACKAGE, "3", "a.apk", ABC), PACKAGE);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // A matching body is copied unchanged to the target.
        release.verify(new ByteArrayInputStream("abc".getBytes()), copy);
        assertArrayEquals("abc".getBytes(), copy.toByteArray());
        // "abd" has the right size but the wrong digest, and "ab" is one byte short. With "abcd",
        // the count passes 3 during reading, so it fails before the digest is checked. With a null
        // target, verify only checks.
        for (String body : new String[]{"abd", "ab", "abcd"}) {
            assertThrows(body, ReleaseIndex.IntegrityException.class,
                    () -> release.verify(new ByteArrayInputStream(body.getBytes()), null));
        }
    }
}
