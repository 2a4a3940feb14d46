/*
 * Reads the release feed and picks the newest release of one package, then checks a download
 * against that line. read validates every line of the package and keeps the one with the highest
 * code. The code and digest give the names of the notes file and the cached APK. verify streams
 * the body through SHA-256 while it counts bytes, and can copy it at the same time. A mismatch
 * throws IntegrityException, which callers can tell apart from other IOExceptions.
 */
package ru.valviza.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One release from the feed updates/index-v1.tsv: a line a release, tab-separated package,
 * version code, version name, APK file name, size in bytes and SHA-256 (64 lowercase hex).
 */
final class ReleaseIndex {
    /**
     * A positive number of at most 18 digits, with no leading zero.
     */
    final long code;
    final String versionName;
    private final String file;
    private final long size;
    private final String sha256;

    private ReleaseIndex(long code, String versionName, String file, long size, String sha256) {
        this.code = code;
        this.versionName = versionName;
        this.file = file;
        this.size = size;
        this.sha256 = sha256;
    }

    /** Keeps the newest line of the package; lines of other packages are skipped unread. */
    static ReleaseIndex read(String feed, String packageName) throws IOException {
        ReleaseIndex newest = null;
        // Handles both \n and \r\n endings. A blank line gives one empty field, which never equals
        // a package name and is skipped. split drops trailing empty lines.
        for (String line : feed.split("\r?\n")) {
            // With limit -1, trailing empty fields are kept. A line ending in a tab therefore has
            // a seventh or empty field and fails the checks, instead of losing it silently.
            String[] fields = line.split("\t", -1);
            if (!fields[0].equals(packageName)) continue;
            // Eighteen digits at most, so parseLong cannot overflow a long.
            if (fields.length != 6 || !fields[1].matches("[1-9][0-9]{0,17}")
                    || fields[2].trim().isEmpty()
                    || !fields[3].matches("[A-Za-z0-9][A-Za-z0-9._-]*\\.apk")
                    || !fields[4].matches("[1-9][0-9]{0,17}")
                    || !fields[5].matches("[0-9a-f]{64}")) {
                throw new IOException("Malformed release line");
            }
            ReleaseIndex release = new ReleaseIndex(Long.parseLong(fields[1]), fields[2],
                    fields[3], Long.parseLong(fields[4]), fields[5]);
            // With equal codes, the first line wins, because the comparison is strict.
            if (newest == null || release.code > newest.code) newest = release;
        }
        if (newest == null) throw new IOException("No release for " + packageName);
        return newest;
    }

    boolean isNewer(long installedCode) {
        return code > installedCode;
    }

    /** The APK under updates/. */
    String fileName() {
        return file;
    }

    /** The notes under release-notes/. */
    String notesFileName() {
        // Code 3 gives "3.txt".
        return code + ".txt";
    }

    String cacheName() {
        // Code 3 gives "3-" followed by the 64-character digest and ".apk". A changed digest for
        // the same code therefore gets a different cache file.
        return code + "-" + sha256 + ".apk";
    }

    /** Copies source to target (when given) while it counts and hashes the bytes. */
    void verify(InputStream source, OutputStream target) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] chunk = new byte[8192];
        long count = 0;
        for (int read; (read = source.read(chunk)) != -1; ) {
            count += read;
            // A longer body fails at once instead of being copied to the end.
            if (count > size) throw new IntegrityException("APK longer than " + size + " bytes");
            digest.update(chunk, 0, read);
            if (target != null) target.write(chunk, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        // Formats the digest as lowercase hex, the same form the feed must use, so a plain string
        // comparison works.
        for (byte value : digest.digest()) hex.append(String.format("%02x", value));
        // A short body passes the loop and is caught here by the count. A body of the same length
        // with different bytes is caught by the digest.
        if (count != size || !hex.toString().equals(sha256)) {
            throw new IntegrityException("APK size or SHA-256 differs from the feed");
        }
    }

    static final class IntegrityException extends IOException {
        IntegrityException(String message) {
            super(message);
        }
    }
}
