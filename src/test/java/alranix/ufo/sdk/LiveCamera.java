/*
 * A JUnit class rule that starts the camera program as a child Java process, echoes and keeps its
 * output lines, and lets tests type events to its standard input. before() blocks until a line
 * starting with "camera ready" appears, allowing up to 60 s, and after() kills the process and
 * waits for it to exit. The static runUntil and waitFor helpers poll a condition every 20 ms for
 * up to 15 s while running Robolectric's main looper; NetworkTest and DecodeRecordTest use them
 * without the rule.
 */
package alranix.ufo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * The camera stand-in (stubs/camera) run for a test class, as its class rule: its printed lines,
 * and events typed to it.
 */
public final class LiveCamera extends ExternalResource {
    private Process process;
    private Writer events;
    public final List<String> lines = new CopyOnWriteArrayList<>();

    @Override
    protected void before() throws Exception {
        // Starts the same JVM's java launcher on a single source file; stderr is merged into
        // stdout, so errors also land in lines.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/camera/Camera.java")
                .redirectErrorStream(true).start();
        events = new OutputStreamWriter(process.getOutputStream());
        // This thread ends when the stream closes at process exit; it is a daemon, so it never
        // keeps the test JVM alive.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("camera: " + line);
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        long end = System.currentTimeMillis() + 60000;
        while (count("camera ready") == 0) {
            // Fails at once if the process dies, instead of waiting out the full 60 s.
            if (System.currentTimeMillis() > end || !process.isAlive()) throw new IllegalStateException("the camera did not start");
            Thread.sleep(50);
        }
    }

    /**
     * Counts lines that start with the prefix; lines only grows until a test clears it, so counts
     * only rise between clears.
     */
    public int count(String prefix) {
        int n = 0;
        for (String line : lines) if (line.startsWith(prefix)) n++;
        return n;
    }

    public void send(String event) throws Exception {
        events.write(event + "\n");
        events.flush();
    }

    /** Waits until every link the camera took is closed and the SDK has taken it down. */
    public void awaitLinksClosed(UFOSDK sdk) throws InterruptedException {
        // The number of links opened is taken first, so the wait needs as many "link closed"
        // lines; for example, two links need two closes before it returns.
        int links = count("link from");
        waitFor("the link to close", () -> count("link closed") >= links && !sdk.isConnected());
        Thread.sleep(300);
    }

    /** Runs the main looper in step with real time until the condition holds. */
    public static void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Each pass advances the looper clock by 20 ms and then sleeps 20 ms, keeping posted
        // delays roughly in step with real time.
        loop(what, condition, Duration.ofMillis(20));
    }

    /** Waits in real time for the condition, running what the main looper has due without moving its clock. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        loop(what, condition, Duration.ZERO);
    }

    private static void loop(String what, BooleanSupplier condition, Duration step) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // With Duration.ZERO, idleFor runs only tasks that are already due.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition that becomes true on
            // the last pass still succeeds.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    @Override
    protected void after() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
