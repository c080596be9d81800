/*
 * Starts the collecting server once per JVM as a separate Java process on port 18765. Every line
 * it prints is kept as a record, and tests get helpers to restart the SDK, search records by
 * KEY=value fields, and wait for records or for the queue state. records is static, so lines from
 * earlier tests stay in it, and searches need a value unique to the test, such as the current
 * mMarkNum in AMID or a marker name.
 */
package com.ixnevan.analytics.android.sdk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Robolectric starts the host app (src/test/AndroidManifest.xml), whose onCreate starts the SDK. The
 * stand-in server stubs/CollectServer.java runs on the manifest's appurl port; each record that it
 * prints is printed here too and kept for the tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostAppTestBase {
    /**
     * The reader thread adds lines while tests iterate, so the list is synchronized, and find
     * holds its lock while iterating.
     */
    private static final List<String> records = Collections.synchronizedList(new ArrayList<String>());
    private static Process server;

    @BeforeClass
    public static void startServerOnce() throws Exception {
        if (server == null) {
            startServer();
        }
    }

    static void startServer() throws Exception {
        // Runs the server source file directly with this JDK's java launcher. stderr is merged
        // into stdout, so startup errors show up in the first line.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CollectServer.java", "18765")
                .redirectErrorStream(true).start();
        // Every start adds a hook, so a server started again after stopServer is also killed when
        // the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // This read blocks until the server prints its first line, so no test sends before the
        // port is open.
        String first = out.readLine();
        if (first == null || !first.startsWith("listening")) {
            throw new IllegalStateException("the stand-in server did not start: " + first);
        }
        Thread reader = new Thread(() -> {
            try {
                // Each line is printed and then kept by the loop update; lines hold tab-separated
                // KEY=value fields.
                for (String line; (line = out.readLine()) != null; records.add(line)) {
                    System.out.println(line);
                }
            } catch (Exception ignored) {
            }
        });
        // As a daemon, the reader does not keep the JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
    }

    static void stopServer() throws Exception {
        server.destroy();
        // Waiting for the process to exit ensures the port is closed before the test goes on.
        server.waitFor();
    }

    /** FPSFrameCallback asks for every frame: frames come only as the test's clock moves on. */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** Each test's app starts the SDK anew, as after a restart of the process. */
    @After
    public void forgetSdk() throws Exception {
        forget();
    }

    static void forget() throws Exception {
        // Clearing the SDK singleton and the cached preferences makes the next start build
        // everything again, while the stored preferences stay, as DeliveryTest shows for the
        // cookie.
        for (Field field : new Field[]{IxneVanAPI.class.getDeclaredField("INSTANCE"), SharedPreferencesUtil.class.getDeclaredField("sp")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    static void restart() throws Exception {
        forget();
        // Running the host app's onCreate again starts the SDK from scratch.
        RuntimeEnvironment.getApplication().onCreate();
    }

    static IxneVanAPI api() {
        return IxneVanAPI.getInstance();
    }

    /** The records so far that carry each of the given fields ("KEY=value"). */
    static List<Map<String, String>> find(String... fields) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (records) {
            for (String record : records) {
                List<String> parts = Arrays.asList(record.split("\t"));
                // containsAll needs each field to match a whole part exactly, so AK=4 does not
                // match AK=40.
                if (parts.containsAll(Arrays.asList(fields))) {
                    Map<String, String> map = new HashMap<>();
                    for (String part : parts) {
                        // Each field is split at its first "=": AK=4 gives key AK and value 4. A
                        // part without "=" gets key "" and keeps its whole text as the value.
                        map.put(part.substring(0, Math.max(0, part.indexOf('='))), part.substring(part.indexOf('=') + 1));
                    }
                    found.add(map);
                }
            }
        }
        return found;
    }

    /** As find, waiting up to 20 seconds for the first such record. */
    static List<Map<String, String>> await(String... fields) throws InterruptedException {
        // 200 checks, 100 ms apart, give up to 20 s.
        for (int i = 0; i < 200; i++) {
            List<Map<String, String>> found = find(fields);
            if (!found.isEmpty()) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no record with " + Arrays.toString(fields));
    }

    /** Sends a marker record and waits for it: the records sent before it have arrived by then. */
    static void flush() throws Exception {
        String marker = "flush-" + System.nanoTime();
        api().trackEvent("flush", "flush", marker);
        // Records leave through one sender thread in order, so once the marker arrives, every
        // record sent at once before it has been tried.
        await("AENAME=" + marker);
    }

    static boolean queued() {
        return IxneVanAPI.dbHelper.selectSql().containsKey("id");
    }

    /** Waits up to the given seconds for the queue to be as asked, and tells whether it holds a record. */
    static boolean awaitQueued(boolean queued, int seconds) throws InterruptedException {
        // The loop makes seconds × 10 checks, 100 ms apart. The queue is read once more at the
        // end, so the caller learns its state even after a timeout.
        for (int i = 0; i < seconds * 10 && queued() != queued; i++) {
            Thread.sleep(100);
        }
        return queued();
    }
}
