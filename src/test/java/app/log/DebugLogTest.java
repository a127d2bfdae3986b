/*
 * Robolectric tests that pin down DebugLog's behavior through its static API. Each test resets
 * DebugLog's static fields and re-initializes it enabled, then drives logging, tracker writes,
 * readiness checks and sharing. Log text is read back from files whose names include the Session
 * id. Session fields are nulled by reflection to reach the missing-id and missing-context paths.
 * Sharing is checked through the shadow package manager and the next started activity.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import core.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {
    private Context context;
    private String pkg;

    @Before
    public void setUp() {
        // Static state lives on from test to test in Robolectric's sandbox.
        context = RuntimeEnvironment.getApplication();
        // Started before initialize so that the session id and context exist when DebugLog names
        // its files.
        Session.getInstance().start(context);
        // Clearing both files and the package name makes every test create fresh files and start
        // from an empty name.
        DebugLog.logFile = null;
        DebugLog.trackerFile = null;
        DebugLog.packageName = "";
        DebugLog.initialize(context, true);
        // Quoted because the package name contains dots, which would otherwise match any character
        // in the regexes below.
        pkg = Pattern.quote(context.getPackageName());
    }

    /**
     * Reads the whole file as UTF-8; an IOException propagates and fails the test.
     */
    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Sets the named private Session field to null on the singleton; a wrong name throws
     * NoSuchFieldException.
     */
    static void clearSession(String field) throws Exception {
        Field f = Session.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(Session.getInstance(), null);
    }

    @Test
    public void initializeTurnsTheLoggerOnAndOff() {
        assertTrue(DebugLog.isEnabled());
        assertEquals(context.getPackageName(), DebugLog.packageName);
        // Disabling with a null context must keep the package name and leave later calls creating
        // no file.
        DebugLog.initialize(null, false);
        assertFalse(DebugLog.isEnabled());
        assertEquals(context.getPackageName(), DebugLog.packageName);
        DebugLog.logInfo("a");
        DebugLog.logTracker("b");
        assertNull(DebugLog.logFile);
        assertNull(DebugLog.trackerFile);
    }

    @Test
    public void logLinesLandInOrderInTheSessionFile() throws Exception {
        DebugLog.logInfo("a");
        DebugLog.logError("b");
        DebugLog.logDebug("c");
        File file = DebugLog.logFile;
        assertEquals(new File(context.getFilesDir(), "adkitlogs_" + Session.getInstance().getId() + ".txt"), file);
        // Each entry is expected as a run of digits, a space, the package name, a space, the
        // message, and then two newlines.
        String line = "\\d+ " + pkg + " ";
        assertTrue(read(file), read(file).matches(line + "a\\n\\n" + line + "b\\n\\n" + line + "c\\n\\n"));
    }

    @Test
    public void anEmptyPackageNameIsReadFromTheSessionContext() throws Exception {
        // With an empty name and a null context, the package name must still appear in the line,
        // taken from the Session context.
        DebugLog.packageName = "";
        DebugLog.initialize(null, true);
        DebugLog.logInfo("x");
        assertTrue(read(DebugLog.logFile), read(DebugLog.logFile).matches("\\d+ " + pkg + " x\\n\\n"));
    }

    @Test
    public void throwablesAreLoggedWithTheirStackTrace() throws Exception {
        DebugLog.logErrorWithThrowable("failed", new IllegalStateException("boom"));
        DebugLog.logException(new RuntimeException("bang"));
        String text = read(DebugLog.logFile);
        // The (?s) flag lets .* span lines, so the stack frames between the two entries are
        // skipped; the message and the exception text run together with no space.
        assertTrue(text, text.matches("(?s)\\d+ " + pkg + " failedjava\\.lang\\.IllegalStateException: boom\\n"
                + "\\tat app\\.log\\.DebugLogTest\\..*\\d+ " + pkg + " java\\.lang\\.RuntimeException: bang\\n.*"));
    }

    @Test
    public void trackerLinesAreWrittenBare() throws Exception {
        DebugLog.logTracker("t1");
        DebugLog.logTracker("t2");
        assertEquals(new File(context.getFilesDir(), "adkitTrackerlogs_" + Session.getInstance().getId() + ".txt"),
                DebugLog.trackerFile);
        // Tracker entries carry no number or package name, only the text followed by a blank line.
        assertEquals("t1\n\nt2\n\n", read(DebugLog.trackerFile));
    }

    @Test
    public void linesAreDroppedWithoutSessionIdOrContext() throws Exception {
        clearSession("id");
        // Without a session id no file can be made, so the logged line is dropped.
        assertNull(DebugLog.createLogFile(context));
        DebugLog.logInfo("a");
        assertNull(DebugLog.logFile);
        // The id is still null here, so this second check removes the context as well.
        clearSession("context");
        DebugLog.logInfo("a");
        assertNull(DebugLog.logFile);
    }

    @Test
    public void logReadyNeedsContextAndFileAndForWritingStorage() {
        assertFalse(DebugLog.isLogReady(null, true));
        // Before any line is logged no file exists, so a context alone is not enough.
        assertFalse(DebugLog.isLogReady(context, true));
        DebugLog.logInfo("a");
        assertTrue(DebugLog.isLogReady(context, true));
        // With false, readiness also needs mounted external storage, which is reported as
        // unmounted until ShadowEnvironment sets it.
        assertFalse(DebugLog.isLogReady(context, false));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(DebugLog.isLogReady(context, false));
        // Once storage is mounted, new files go to the external cache directory instead of the
        // files directory.
        assertEquals(context.getExternalCacheDir(), DebugLog.createLogFile(context).getParentFile());
    }

    @Test
    public void shareLogFileStartsAChooserWithAContentUri() {
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "mail.app";
        // Registers one app that answers a plain-text send, giving the chooser a target to grant
        // read access to.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        List<String> granted = new ArrayList<>();
        DebugLog.logInfo("a");
        // The wrapper records grants instead of forwarding them, showing that a grant goes to each
        // resolved package.
        DebugLog.shareLogFile(new ContextWrapper(context) {
            @Override
            public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
                granted.add(toPackage);
            }
        });
        assertEquals(Collections.singletonList("mail.app"), granted);
        // The wrapper forwards startActivity to the application, so the application's shadow sees
        // the chooser.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Export Log", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The stream is expected under the app.log.provider authority, with a files path and the
        // log file's name.
        assertEquals(Uri.parse("content://app.log.provider/files/" + DebugLog.logFile.getName()),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sharingBeforeAnyLineShowsTheToast() {
        // No line has been logged since setUp cleared logFile, so there is nothing to share.
        DebugLog.shareLogFile(context);
        assertEquals("Log File Not Present", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
