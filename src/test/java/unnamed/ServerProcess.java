/*
 * Launches a Java source file as a child process with the JVM that runs the tests, merges its
 * error output into its standard output, and copies each line into a shared list from a daemon
 * thread. The constructor waits up to 60 seconds for a line containing "listening". count polls
 * that list, and close ends the process and waits for it.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs stubs/StandInServer.java, as the README starts it, and keeps what it logs.
 */
public final class ServerProcess implements AutoCloseable {
    private final Process process;

    private final List<String> log = new ArrayList<String>();

    public ServerProcess(File file) throws Exception {
        // The java launcher runs the source file directly; both paths are relative to the working
        // directory.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandInServer.java",
                file.getPath()).redirectErrorStream(true).start();
        final Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // The list is locked because the reader thread appends while count iterates
                    // over it.
                    synchronized (log) {
                        log.add(line);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // 600 tenths is 60 seconds; the list seen so far is put into the exception message.
        if (count("listening", 600) == 0) {
            throw new IllegalStateException("stand-in server did not start: " + log);
        }
    }

    /**
     * How many lines hold the text, once there is one or tenths of a second have passed.
     */
    public int count(String text, int tenths) throws InterruptedException {
        for (int i = 0; ; i++) {
            int n = 0;
            synchronized (log) {
                for (String line : log) {
                    n += line.contains(text) ? 1 : 0;
                }
            }
            // Returns the first nonzero count at once, otherwise the count after tenths sleeps,
            // which may be 0; with 0 tenths it checks once.
            if (n > 0 || i >= tenths) {
                return n;
            }
            Thread.sleep(100);
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
