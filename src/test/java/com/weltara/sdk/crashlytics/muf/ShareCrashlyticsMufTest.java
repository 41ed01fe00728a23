/*
 * Checks crash reporting through the shared ShareCrashlyticsMuf instance under Robolectric,
 * reading what was sent from the event log. Each test builds a new activity and installs a
 * recording default handler first, so chaining can be seen. Saved reports are staged by writing
 * the cache files directly. init is then expected to upload them with sourceType init and delete
 * them. Live crashes and stalls are expected with sourceType onNotify.
 */
package com.weltara.sdk.crashlytics.muf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.weltara.sdk.ReportedEvents;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ShareCrashlyticsMufTest {

    private Activity activity;
    /**
     * Set by the handler that setUp installs, to show that ExceptionHandler passed the exception
     * on.
     */
    private final AtomicReference<Throwable> earlierHandlerGot = new AtomicReference<Throwable>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // setUp replaces the default each time, so every install sees a handler other than itself
        // and saves this lambda to chain to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> earlierHandlerGot.set(e));
    }

    /**
     * FileWriter overwrites any existing file, so each staged file holds exactly one report.
     */
    private File save(String fileName, String text) throws Exception {
        File file = new File(activity.getCacheDir(), fileName);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    @Test
    public void initUploadsTheReportsOfAnEarlierRunOnce() throws Exception {
        File crash = save("MUF-UncaughtException.temp", "earlier crash 17");
        File anr = save("MUF-ANR.temp", "earlier anr 23");
        // Taken after staging so that only lines produced by init are searched.
        long mark = ReportedEvents.mark();

        ShareCrashlyticsMuf.getInstance().init(activity, new HashMap<String, Object>());

        JSONObject crashInfo = ReportedEvents.await(mark, "send", "CrashInfo", "earlier crash 17");
        assertEquals("init", crashInfo.getString("sourceType"));
        assertEquals("sourceType,fileInfo", crashInfo.getString("rank"));
        JSONObject anrInfo = ReportedEvents.await(mark, "send", "ANRInfo", "earlier anr 23");
        assertEquals("init", anrInfo.getString("sourceType"));
        assertTrue(anrInfo.getString("fileInfo").startsWith("earlier anr 23"));
        // Both files must be gone; that is what keeps a report from being sent again at the next
        // init.
        assertFalse(crash.exists());
        assertFalse(anr.exists());
        assertSame(ExceptionHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void initWithTheApplicationContextUploadsTheSavedCrash() throws Exception {
        save("MUF-UncaughtException.temp", "earlier crash 31");
        long mark = ReportedEvents.mark();

        ShareCrashlyticsMuf.getInstance().init(activity.getApplication(), new HashMap<String, Object>());

        JSONObject crashInfo = ReportedEvents.await(mark, "send", "CrashInfo", "earlier crash 31");
        assertEquals("init", crashInfo.getString("sourceType"));
    }

    @Test
    public void nullParametersDoNothingAndDisabledUploadsWithoutHandlers() throws Exception {
        File crash = save("MUF-UncaughtException.temp", "kept crash 5");
        long mark = ReportedEvents.mark();
        Thread.UncaughtExceptionHandler earlier = Thread.getDefaultUncaughtExceptionHandler();

        // A null parameter map is expected to do nothing: after a second's wait and a looper idle,
        // nothing has been uploaded and the file still exists.
        ShareCrashlyticsMuf.getInstance().init(activity, null);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ReportedEvents.find(mark, "send", "CrashInfo", "kept crash 5"));
        assertTrue(crash.exists());

        HashMap<String, Object> disabled = new HashMap<String, Object>();
        disabled.put("Enabled", "0");
        // Enabled set to "0" is expected to still upload saved reports, while leaving the default
        // handler unchanged.
        ShareCrashlyticsMuf.getInstance().init(activity, disabled);
        assertNotNull(ReportedEvents.await(mark, "send", "CrashInfo", "kept crash 5"));
        assertSame(earlier, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void uncaughtExceptionIsSavedUploadedAndHandedOn() throws Exception {
        ShareCrashlyticsMuf.getInstance().init(activity, new HashMap<String, Object>());
        Thread.sleep(1000); // init's own uploads read the saved files after 500 ms
        long mark = ReportedEvents.mark();
        IllegalStateException boom = new IllegalStateException("worker failed 41");

        Thread worker = new Thread(() -> {
            throw boom;
        }, "worker-41");
        // The exception thrown on this thread reaches the default handler, and join returns only
        // after that handler has finished.
        worker.start();
        worker.join();

        assertSame(boom, earlierHandlerGot.get());
        String fileInfo = ReportedEvents.await(mark, "send", "CrashInfo", "worker failed 41").getString("fileInfo");
        // The saved text begins with Thread.toString, which ExceptionHandler writes before the
        // stack trace.
        assertTrue(fileInfo.startsWith("Thread[worker-41,"));
        assertTrue(fileInfo.contains("IllegalStateException: worker failed 41"));
        assertEquals("onNotify", ReportedEvents.find(mark, "send", "CrashInfo", "worker failed 41").getString("sourceType"));
    }

    @Test
    public void blockedMainThreadIsReportedAsAnr() throws Exception {
        ShareCrashlyticsMuf.getInstance().init(activity, new HashMap<String, Object>());
        shadowOf(Looper.getMainLooper()).idle();
        long mark = ReportedEvents.mark();

        // The main thread blocks here, without idling its looper, until the ANR report is saved.
        File saved = new File(activity.getCacheDir(), "MUF-ANR.temp");
        // 12 seconds allows for two watchdog rounds. The first tick may be run by the idle above;
        // the next tick is left unrun and is reported after its own 5-second sleep.
        long deadline = System.currentTimeMillis() + 12000;
        while (!saved.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }

        // The text searched for is this test method's name, which appears in the saved stack of
        // the blocked thread.
        JSONObject anrInfo = ReportedEvents.await(mark, "send", "ANRInfo", "blockedMainThreadIsReportedAsAnr");
        assertEquals("onNotify", anrInfo.getString("sourceType"));
        assertTrue(anrInfo.getString("fileInfo").startsWith("java.lang.Throwable: ANR"));
    }

    @Test
    public void sendUncaughtExceptionSendsThreadTidStackTraceAndRank() throws Exception {
        ShareCrashlyticsMuf muf = ShareCrashlyticsMuf.getInstance();
        muf.setDebug(true);
        long mark = ReportedEvents.mark();
        Thread thread = new Thread("reporter-9");

        muf.SendUncaughtException(thread, new RuntimeException("caught 9"));
        // A null thread is expected to give empty thread and tid fields rather than a failure.
        muf.SendUncaughtException(null, new RuntimeException("caught 10"));
        muf.setDebug(false);

        JSONObject withThread = ReportedEvents.find(mark, "send", "CrashInfo", "caught 9");
        assertEquals(thread.toString(), withThread.getString("thread"));
        assertEquals(String.valueOf(thread.getId()), withThread.getString("tid"));
        assertTrue(withThread.getString("stackTrace").startsWith("java.lang.RuntimeException: caught 9\n\tat "));
        assertEquals("thread,tid,stackTrace", withThread.getString("rank"));
        JSONObject withoutThread = ReportedEvents.find(mark, "send", "CrashInfo", "caught 10");
        assertEquals("", withoutThread.getString("thread"));
        assertEquals("", withoutThread.getString("tid"));
        assertEquals("", muf.getSDKVersion());
    }
}
