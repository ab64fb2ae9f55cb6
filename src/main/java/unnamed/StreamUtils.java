/*
 * Stream, file and checksum helpers. The copy methods read in 4096-element chunks until end of
 * stream and count what they move; the int variants return -1 when the count exceeds
 * Integer.MAX_VALUE. The delete methods recurse through directories: deleteRecursively swallows
 * every failure and returns whether the top file was removed, while deleteContents rethrows a
 * failure only after trying every entry. The checksum methods compute a CRC32 by draining a file
 * through a CheckedInputStream.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

public class StreamUtils {
    public static String readToString(InputStream in) throws IOException {
        final StringWriter result = new StringWriter();
        copyToWriter(in, result);
        return result.toString();
    }

    public static void copyToWriter(InputStream in, Writer out) throws IOException {
        // InputStreamReader decodes with the platform default charset, and neither stream is
        // closed here.
        copyCountInt(new InputStreamReader(in), out);
    }

    public static int copyCountInt(Reader in, Writer out) throws IOException {
        long count = copyChars(in, out);
        // Example: copying 3,000,000,000 characters returns -1, even though all of them were
        // written.
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }

    public static long copyChars(Reader in, Writer out) throws IOException {
        char[] buffer = new char[4096];
        long count = 0;
        int n;
        while (-1 != (n = in.read(buffer))) {
            out.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Contents are removed first because File.delete fails on a non-empty directory. A failure
     * there is swallowed, so the result is false if any child remains. A null file gives false.
     */
    public static boolean deleteRecursively(final File file) {
        boolean allDeleted = false;
        if (file != null) {
            try {
                if (file.isDirectory()) {
                    deleteContents(file);
                }
            } catch (Exception ignored) {
            }
            try {
                allDeleted = file.delete();
            } catch (Exception ignored) {
            }
        }
        return allDeleted;
    }

    /**
     * Each entry is tried even after an earlier one fails, and only the last IOException is
     * rethrown. sneakyThrow passes it on unwrapped, so callers can receive a checked exception
     * this method does not declare.
     */
    public static void deleteContents(final File dir) {
        try {
            if (!dir.exists()) {
                throw new IllegalArgumentException(dir + " does not exist");
            }
            if (!dir.isDirectory()) {
                throw new IllegalArgumentException(dir + " is not a directory");
            }
            final File[] files = dir.listFiles();
            if (files == null) {
                throw new IOException("Failed to list contents of " + dir);
            }
            IOException exception = null;
            for (final File file : files) {
                try {
                    deleteFile(file);
                } catch (final IOException ioe) {
                    exception = ioe;
                }
            }
            if (null != exception) {
                throw exception;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void deleteFile(final File fileOrDirectory) throws IOException {
        if (fileOrDirectory.isDirectory()) {
            deleteDirectory(fileOrDirectory);
        } else {
            // Existence is read before delete because afterwards it could no longer tell an absent
            // file from one that failed to delete. Absence becomes FileNotFoundException; anything
            // else becomes IOException.
            final boolean filePresent = fileOrDirectory.exists();
            if (!(fileOrDirectory.delete())) {
                if (!filePresent) {
                    throw new FileNotFoundException("File does not exist: " + fileOrDirectory);
                }
                String message = "Unable to delete file: " + fileOrDirectory;
                throw new IOException(message);
            }
        }
    }

    /**
     * A missing directory is left as it is. Otherwise the contents go first, so the directory is
     * empty when it is deleted.
     */
    public static void deleteDirectory(final File directory) throws IOException {
        if (directory.exists()) {
            deleteContents(directory);
            if (!(directory.delete())) {
                String message = "Unable to delete directory " + directory + ".";
                throw new IOException(message);
            }
        }
    }

    /**
     * A null checksum accepts any existing file. Otherwise the file's decimal CRC32 string must
     * match exactly, and a file that can't be read yields null, so the match fails.
     */
    public static boolean matchesChecksum(File pkg, String checksum) {
        boolean result = false;
        if (pkg != null && pkg.exists()) {
            String fileChecksum = checksumString(pkg);
            result = true;
            if (checksum != null) {
                result = checksum.equals(fileChecksum);
            }
        }
        return result;
    }

    /**
     * An IOException gives null, but a directory still throws IllegalArgumentException, which is
     * not caught here.
     */
    public static String checksumString(File file) {
        String result = null;
        try {
            result = Long.toString(checksum(file));
        } catch (IOException e) {
        }
        return result;
    }

    public static long checksum(File file) throws IOException {
        final CRC32 crc32 = new CRC32();
        updateChecksum(file, crc32);
        return crc32.getValue();
    }

    /**
     * The caller's Checksum is updated in place and returned, so it can accumulate over several
     * files. The stream is closed even when reading fails.
     */
    public static Checksum updateChecksum(File file, Checksum checksum) throws IOException {
        if (file.isDirectory()) {
            throw new IllegalArgumentException("Checksums can't be computed on " + "directories");
        }
        InputStream in = null;
        try {
            in = new CheckedInputStream(new FileInputStream(file), checksum);
            // Draining the stream is what feeds every byte into the checksum; the copied bytes are
            // not kept here.
            copyToStream(in, new NullOutputStream());
        } finally {
            closeQuietly(in);
        }
        return checksum;
    }

    public static void closeQuietly(InputStream input) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception ioe) {
        }
    }

    public static int copyToStream(InputStream in, OutputStream out) throws IOException {
        long count = copyBytes(in, out);
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }

    public static long copyBytes(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        long count = 0;
        int n;
        while (-1 != (n = in.read(buffer))) {
            out.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check runs at run time and the original throwable
        // propagates. The RuntimeException return type only lets callers write throw before the
        // call.
        throw (T) thrown;
    }
}
