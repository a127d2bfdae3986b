/*
 * Writes debug, info and error messages to Logcat and appends them to a per-session text file, and
 * sends tracker messages only to a second per-session file. All state is static: enabled gates
 * every log method, and initialize sets it along with packageName. logFile and trackerFile are
 * created lazily on the first write, from the Session's context and id, and reused afterwards.
 * shareLogFile hands logFile to other apps through the system chooser, so it works only after at
 * least one write has created that file.
 */
package app.log;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import core.Session;
import util.StringUtils;
import util.Storage;
import util.Toaster;
import util.Validator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class DebugLog {
    private static final String TAG = "[ADKIT-LOG][v8.1.0][p0]";
    /**
     * Created by the first writeLogFile call and then reused; while it stays null, each write
     * tries to create it again.
     */
    public static File logFile = null;
    /**
     * Checked by every log method; while false nothing reaches Logcat or either file.
     */
    public static boolean enabled = false;
    /**
     * Prefixed to each entry of the main log; set by initialize or, if still empty, filled from
     * the session context during a write.
     */
    public static String packageName = "";
    /**
     * Receives only logTracker output, which carries no timestamp or package prefix.
     */
    public static File trackerFile = null;

    /**
     * Puts the trace into the file text, which Log.e alone would send only to Logcat; with a null
     * t only value is returned.
     */
    public static String formatWithStackTrace(String value, Throwable t) {
        StringWriter writer = new StringWriter();
        writer.write(value);
        if (t != null) {
            t.printStackTrace(new PrintWriter(writer));
        }
        return writer.toString();
    }

    /**
     * isExport is true, so the external storage check is skipped; only a null context or an
     * uncreated logFile leads to the toast instead of the chooser.
     */
    public static void shareLogFile(Context context) {
        if (isLogReady(context, true)) {
            try {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                Intent chooser = Intent.createChooser(share, "Export Log");
                // From Android N on, passing file URIs to other apps is refused, so a content URI
                // from the FileProvider registered as the package name plus ".provider" is used
                // instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
                } else {
                    Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext()
                            .getPackageName() + ".provider", logFile);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Every activity that can handle the share intent gets an explicit grant on the
                    // URI, in addition to the flag set on the share intent.
                    List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
                // Any failure while building or starting the chooser is logged to Logcat and not
                // rethrown.
                context.startActivity(chooser);
            } catch (Throwable t) {
                Log.e("adkit", "", t);
            }
        } else {
            Toaster.show(context, "Log File Not Present");
        }
    }

    /**
     * The file write swallows its own errors, so the Logcat line is still printed when the file
     * cannot be written.
     */
    public static void logDebug(String log) {
        if (enabled) {
            writeLogFile(log);
            Log.d(TAG, log);
        }
    }

    /**
     * With an empty message, the file entry is the timestamp and package followed directly by the
     * stack trace.
     */
    public static void logException(Throwable e) {
        logErrorWithThrowable("", e);
    }

    /**
     * Retrieve the enable flag for debug logger
     *
     * @return <code>true</code> if it's enabled else <code>false</code>
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * For writing (isExport false) external storage must be available, and the branches are
     * exclusive, so the logFile check is then skipped; for export only logFile must be set.
     * Example: isExport true with logFile null returns false.
     */
    public static boolean isLogReady(Context context, boolean isExport) {
        if (context == null) {
            Log.d(TAG, "Null context");
            return false;
        }
        boolean isReady = true;
        if (!isExport && !Storage.isExternalStorageAvailable()) {
            Log.d(TAG, "Unable To Write To External Storage. No Permission.");
            isReady = false;
        } else if (logFile == null) {
            Log.e(TAG, "Could not export log as log file is not initialized yet !!");
            isReady = false;
        }
        return isReady;
    }

    /**
     * Places adkitlogs_<sessionId>.txt in the external cache when external storage is available,
     * else in the internal files directory; returns null for an invalid session id or a failed
     * create. On an exception, whatever logFile holds at that point, possibly null, is returned.
     */
    public static File createLogFile(Context context) {
        File logFile = null;
        try {
            String sessionId = Session.getInstance().getId();
            if (Validator.isValid(sessionId)) {
                if (Storage.isExternalStorageAvailable() && context.getExternalCacheDir() != null) {
                    logFile = new File(context.getExternalCacheDir().getAbsolutePath()
                            + "/adkitlogs_" + sessionId + ".txt");
                } else if (context != null) {
                    logFile = new File(context.getFilesDir().getAbsolutePath()
                            + "/adkitlogs_" + sessionId + ".txt");
                }
            }
            if (logFile == null) {
                return null;
            }
            // An existing file is kept, so later writes in the same session append to it.
            if (!logFile.exists() && !logFile.createNewFile()) {
                return null;
            }
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
        return logFile;
    }

    /**
     * Initialize the debug logger.
     *
     * @param context         used to read the package name.
     * @param isEnabledLogger a flag to enable the logger.
     */
    public static void initialize(Context context, boolean isEnabledLogger) {
        enabled = isEnabledLogger;
        if (context != null) {
            packageName = context.getPackageName();
        }
    }

    /**
     * Method to log at error level.
     *
     * @param log Log details to be displayed.
     */
    public static void logError(String log) {
        if (enabled) {
            writeLogFile(log);
            Log.e(TAG, log);
        }
    }

    /**
     * Method to log for error level of logged exception message.
     *
     * @param log Log details to be displayed.
     * @param e   Exception which caused the log to be printed.
     */
    public static void logErrorWithThrowable(String log, Throwable e) {
        if (enabled) {
            writeLogFile(formatWithStackTrace(log, e));
            Log.e(TAG, log, e);
        }
    }

    /**
     * Same placement and return rules as createLogFile with the adkitTrackerlogs_ prefix, plus a
     * Logcat error when no path could be chosen.
     */
    public static File createTrackerLogFile(Context context) {
        File logFile = null;
        try {
            String sessionId = Session.getInstance().getId();
            if (Validator.isValid(sessionId)) {
                if (Storage.isExternalStorageAvailable() && context.getExternalCacheDir() != null) {
                    logFile = new File(context.getExternalCacheDir().getAbsolutePath()
                            + "/adkitTrackerlogs_" + sessionId + ".txt");
                } else if (context != null) {
                    logFile = new File(context.getFilesDir().getAbsolutePath()
                            + "/adkitTrackerlogs_" + sessionId + ".txt");
                }
            }
            if (logFile == null) {
                Log.e(TAG, "Could not create tracker log file");
                return null;
            }
            if (!logFile.exists() && !logFile.createNewFile()) {
                return null;
            }
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
        return logFile;
    }

    /**
     * Method to log at information level.
     *
     * @param log Log details to be displayed.
     */
    public static void logInfo(String log) {
        if (enabled) {
            writeLogFile(log);
            Log.i(TAG, log);
        }
    }

    /**
     * Method to handle tracker logging.
     *
     * @param trackerLog Tracker logging details to be written to the tracker log file.
     */
    public static void logTracker(String trackerLog) {
        // Unlike the other log methods, nothing goes to Logcat.
        if (enabled) {
            writeTrackerLogFile(trackerLog);
        }
    }

    /**
     * Each call opens the file in append mode, writes one entry and closes it, so no handle stays
     * open between calls. Example: at time 123 with package a.b and log "hi", the file gains "123
     * a.b hi" and a blank line.
     */
    public static void writeLogFile(String log) {
        BufferedWriter out = null;
        try {
            // Without a session context nothing is filled in lazily, and the entry is written only
            // if logFile was already set.
            if (Session.getInstance().getContext() != null) {
                if (logFile == null) {
                    logFile = createLogFile(Session.getInstance().getContext());
                }
                if (StringUtils.isNullOrEmpty(packageName)) {
                    packageName = Session.getInstance().getContext().getPackageName();
                }
            }
            if (logFile != null) {
                out = new BufferedWriter(new FileWriter(logFile, true));
                out.write(System.currentTimeMillis() + " " + packageName + " " + log);
                out.newLine();
                out.newLine();
                out.flush();
                out.close();
            }
        } catch (Throwable e) {
            // Ignore ...
        } finally {
            // Covers a write that throws before the close in the try; closing an already closed
            // writer has no effect.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Follows the same append-per-call pattern as writeLogFile, but writes the raw text without
     * timestamp or package.
     */
    public static void writeTrackerLogFile(String log) {
        BufferedWriter out = null;
        try {
            if (Session.getInstance().getContext() != null) {
                if (trackerFile == null) {
                    trackerFile = createTrackerLogFile(Session.getInstance().getContext());
                }
            }
            if (trackerFile != null) {
                out = new BufferedWriter(new FileWriter(trackerFile, true));
                out.write(log);
                out.newLine();
                out.newLine();
                out.flush();
                out.close();
            }
        } catch (Throwable e) {
            // Ignore ...
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
