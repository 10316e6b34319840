/*
 * Robolectric tests for the first-run media download. Starting AlarmListActivity as a new user
 * schedules the job with DownloadDirectoryContents.JOB_ID. runJob points that job's URLs at a
 * local server, calls DownloadJobService.onStartJob, which starts DownloadDirectoryIntentService,
 * and then runs that service's onHandleIntent on the test thread. idle() then lets the queued
 * toasts appear. The tests check the copied files in the external Music and Pictures folders, the
 * downloadSyncDateKey and installationComplete preferences, and the latest toast. setUp clears
 * static state in SingletonHelper and AlarmDBHelper and starts MediaServer on a free port;
 * tearDown stops it.
 */
package com.caldatra.basealarmclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.PersistableBundle;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import mediaserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class MediaSyncTest {
    /**
     * This path is relative to the working directory, so the tests must run from the project
     * folder.
     */
    private static final File MEDIA = new File("stubs/mediaserver/media");
    private HttpServer server;
    private Context app;
    private JobScheduler jobs;
    private ActivityController<AlarmListActivity> listScreen;
    /**
     * JUnit creates a new instance for each test, so this captures the handler in place before
     * each test so that tearDown can restore it.
     */
    private Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void setUp() throws Exception {
        for (String name : new String[] {"downloadDirectoryContents", "handlerToast", "dialogFragmentEnglishDeviceOrOther"}) {
            set(SingletonHelper.class, name, null);
        }
        set(SingletonHelper.class, "toastTimeDone", 0L);
        set(AlarmDBHelper.class, "sInstance", null);
        app = RuntimeEnvironment.getApplication();
        jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Port 0 lets the system pick a free port; the tests read it back with
        // server.getAddress().getPort().
        server = MediaServer.start(0, MEDIA);
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(crashHandler); // the list screen sets its own
    }

    /** A new user's start of the list screen (which asks for the download); a later start follows its end. */
    private void startListScreen() {
        if (listScreen != null) {
            listScreen.pause().stop().destroy();
        }
        listScreen = Robolectric.buildActivity(AlarmListActivity.class).setup();
    }

    /** Runs the scheduled job against base instead of the app's localhost:8089, then its service. */
    private void runJob(String base) {
        // getPendingJob returns null when nothing is scheduled, which the assert turns into a
        // readable failure.
        JobInfo job = jobs.getPendingJob(DownloadDirectoryContents.JOB_ID);
        assertNotNull("download job scheduled", job);
        PersistableBundle extras = new PersistableBundle(job.getExtras());
        for (String key : extras.keySet()) {
            if (extras.get(key) instanceof String) {
                extras.putString(key, extras.getString(key).replace("http://localhost:8089/", base));
            }
        }
        // No system runs the job here, so its parameters are built by hand; only the id and the
        // rewritten extras carry values.
        JobParameters params = new JobParameters(null, null, job.getId(), extras, null, null, 0,
                false, false, false, null, null, null);
        DownloadJobService jobService = Robolectric.buildService(DownloadJobService.class).create().get();
        // onStartJob returning false means the job service keeps no work running; it only hands
        // off to the intent service started next.
        assertFalse(jobService.onStartJob(params));
        jobs.cancel(job.getId()); // the system drops a job whose onStartJob returned false
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadDirectoryIntentService.class.getName(), started.getComponent().getClassName());
        // Calling onHandleIntent directly runs the whole download on this thread, so it has
        // finished before idle().
        Robolectric.buildIntentService(DownloadDirectoryIntentService.class, started).create().get()
                .onHandleIntent(started);
        idle();
    }

    /** Runs the main looper past the queued toasts (SingletonHelper.Toast27 spaces them out). */
    private void idle() {
        // idleFor advances the looper clock by a minute, which runs toasts posted with delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    private String base(int port) {
        return "http://localhost:" + port + "/";
    }

    private File local(String type) {
        // Resolves to the app's external files folder for the given type, plus the subfolder named
        // by local_folder_name.
        return new File(app.getExternalFilesDir(type), app.getString(R.string.local_folder_name));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void serverUp_syncsOnce_thenLaterStartNeedsNothing() throws Exception {
        startListScreen();
        runJob(base(server.getAddress().getPort()));

        File music = local(Environment.DIRECTORY_MUSIC);
        // Every sound bundled in the APK's assets must also end up in the local music folder.
        for (String bundled : app.getAssets().list("sounds")) {
            assertTrue(bundled, new File(music, bundled).isFile());
        }
        // The test screen is below 1281 px, so the res1280 pictures are the ones listed.
        File[] served = {new File(MEDIA, "sounds/birdsong_sample.ogg"), new File(MEDIA, "sounds/chimes_sample.mp3"),
                new File(MEDIA, "pictures/res1280/sky_sample.jpg"), new File(MEDIA, "pictures/res1280/meadow_sample.jpg")};
        for (File file : served) {
            // The target folder is chosen by extension: .jpg files go to Pictures and everything
            // else to Music. Each copy must match the served file byte for byte.
            File copy = new File(local(file.getName().endsWith(".jpg") ? Environment.DIRECTORY_PICTURES
                    : Environment.DIRECTORY_MUSIC), file.getName());
            assertArrayEquals(file.getName(), Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));
        }
        assertTrue(prefs().contains("downloadSyncDateKey"));
        assertTrue(prefs().getBoolean("installationComplete", false));
        assertEquals("Media files successfully synced", ShadowToast.getTextOfLatestToast());
        // The count is saved so the second start can be shown to add no toast.
        int toasts = ShadowToast.shownToastCount();

        startListScreen();
        idle();
        // No pending job after the second start means a completed sync schedules nothing more.
        assertNull("nothing more to schedule", jobs.getPendingJob(DownloadDirectoryContents.JOB_ID));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void serverDown_saysSyncFailed_thenLaterStartTriesAgain() throws Exception {
        int closedPort;
        // The socket binds a free loopback port and closes at once, so connections to closedPort
        // are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        startListScreen();
        runJob(base(closedPort));

        assertEquals("Media sync failed: input/output error.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("downloadSyncDateKey"));
        assertFalse(prefs().getBoolean("installationComplete", false));

        startListScreen();
        runJob(base(server.getAddress().getPort()));
        assertEquals("Media files successfully synced", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().contains("downloadSyncDateKey"));
    }

    @Test
    public void listedNameOutsideItsFolder_isNotWritten_andABrokenDownloadFailsTheSync() throws Exception {
        HttpServer evil = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        evil.createContext("/", exchange -> {
            // The page has the same shape as MediaServer's listing. Two entries climb out of the
            // folder with "../", two are plain names, and cut.jpg fails mid-transfer. The last
            // three entries are the usual ".", ".." and page name.
            String page = "<?xml version=\"1.0\"?><!DOCTYPE html [<!ATTLIST div id ID #IMPLIED>]><html><body>"
                    + "<div id=\"directoryContents\">../evil.mp3;../evil.jpg;safe.mp3;safe.jpg;cut.jpg;.;..;directoryContents.php</div></body></html>";
            String path = exchange.getRequestURI().getPath();
            // Every path other than the listing page gets the four-byte body "data".
            byte[] body = (path.endsWith(".php") ? page : "data").getBytes();
            // With the JDK's HttpServer, a length of 0 selects chunked encoding, so the client
            // relies on the final chunk to know the body is complete.
            exchange.sendResponseHeaders(200, path.endsWith("cut.jpg") ? 0 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.flush();
            if (path.endsWith("cut.jpg")) {
                // Throwing before close() means the final chunk is never written, so the client
                // sees the body cut short.
                throw new IOException("cut.jpg breaks off after its first bytes");
            }
            out.close();
        });
        evil.start();
        try {
            startListScreen();
            runJob(base(evil.getAddress().getPort()));
        } finally {
            evil.stop(0);
        }

        assertTrue(new File(local(Environment.DIRECTORY_MUSIC), "safe.mp3").isFile());
        assertTrue(new File(local(Environment.DIRECTORY_PICTURES), "safe.jpg").isFile());
        // These are the folders just above the local subfolder, which the "../" names would reach.
        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "evil.mp3").exists());
        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "evil.jpg").exists());
        // The broken download must not leave a partial file behind.
        assertFalse(new File(local(Environment.DIRECTORY_PICTURES), "cut.jpg").exists());
        assertEquals("Media sync failed: input/output error.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("installationComplete", false));
    }
}
