/*
 * Static logging and file-housekeeping facade for the app: messages at each level go to
 * VisioClientNative, and once a critical error is recorded every later log call is dropped. init
 * must run first, because it fills the package and version fields and the logs, offline, photos
 * and data directory paths that the listing, deleting, reading and upload methods all build paths
 * from. An upload copies log files into a fresh batch folder under the offline directory and hands
 * that batch id to WebClient.uploadBatch. A critical error or native crash tries such an upload,
 * and if it cannot happen, a critical error shuts the application down.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.twilio.client.Twilio;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class Log {
    /**
     * Upper bound on files left in the logs folder by deleteOldLogs.
     */
    public static final int MAXIMUM_LOG_FILES_TO_KEEP = 10;
    public static String packageName;
    public static String packageVersion;
    public static String packageBuildDate;
    public static String twilioVersion;
    public static VisioApplication application;
    public static String filesDirectory;
    public static String logsDirectory;
    public static String offlineDirectory;
    public static String photosDirectory;
    public static String dataDirectory;
    /**
     * Latch set by either c overload and never cleared here; while true, e, w, d and i log nothing
     * and c does nothing.
     */
    public static boolean criticalErrorReceived = false;
    /**
     * Thread that reported the first critical error.
     */
    public static Thread criticalErrorThread;

    /*
     * Critical errors
     */
    public static void c(String message) {
        // The flag is set before logging, so only the first critical error is acted on; this
        // method calls the native logger directly because e would still work here but the flag now
        // blocks it.
        if (!criticalErrorReceived) {
            criticalErrorReceived = true;
            criticalErrorThread = Thread.currentThread();
            VisioClientNative.logError(message);

            // Try to upload log
            if (!WebClient.sInstance.isConnected() || !uploadLastLog())
                // Log not uploaded, close application
                application.terminateApplication();
        }
    }

    public static void e(String message) {
        if (!criticalErrorReceived)
            VisioClientNative.logError(message);
    }

    public static void w(String message) {
        if (!criticalErrorReceived)
            VisioClientNative.logWarning(message);
    }

    public static void d(String message) {
        if (!criticalErrorReceived)
            VisioClientNative.logDebug(message);
    }

    public static void i(String message) {
        if (!criticalErrorReceived)
            VisioClientNative.logInfo(message);
    }

    /**
     * Logs the exception, each stack frame and then, recursively, its cause chain, each under its
     * own heading; a null argument logs a fixed placeholder instead.
     */
    public static void e(Throwable ex) {
        if (!criticalErrorReceived) {
            if (ex == null)
                e("Unknown exception");
            else {
                e("Exception: " + ex.toString());
                StackTraceElement[] rows = ex.getStackTrace();
                if (rows != null) {
                    e("Stacktrace:");
                    for (StackTraceElement row : rows)
                        e("at " + row.toString());

                    Throwable cause = ex.getCause();
                    if (cause != null) {
                        e("Caused by:");
                        e(cause);
                    }
                }
            }
        }
    }

    public static void c(Throwable ex) {
        if (!criticalErrorReceived) {
            // The exception is logged before the flag is set, because once the flag is set e
            // discards everything.
            e(ex);

            criticalErrorReceived = true;
            criticalErrorThread = Thread.currentThread();

            // Try to upload log
            if (!WebClient.sInstance.isConnected() || !uploadLastLog())
                // Log not uploaded, close application
                application.terminateApplication();
        }
    }

    /**
     * Returns false when there is no external files directory or one of its subfolders cannot be
     * created; in those cases the later fields (data directory, build date, Twilio version) stay
     * unset.
     */
    public static boolean init(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            packageName = info.packageName;
            packageVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            e(ex);
        }

        File dir = context.getExternalFilesDir(null);
        if (dir != null) {
            filesDirectory = dir.getAbsolutePath();

            // "logs" folder
            dir = new File(filesDirectory + "/logs");
            // An existing directory is accepted as is; mkdirs is only tried when the path is not
            // yet a directory.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                e("Unable to create folder " + dir.getAbsolutePath());
                return false;
            }
            logsDirectory = dir.getAbsolutePath();

            // "offline" folder
            dir = new File(filesDirectory + "/offline");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                e("Unable to create folder " + dir.getAbsolutePath());
                return false;
            }
            offlineDirectory = dir.getAbsolutePath();

            // "photos" folder
            dir = new File(filesDirectory + "/photos");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                e("Unable to create folder " + dir.getAbsolutePath());
                return false;
            }
            photosDirectory = dir.getAbsolutePath();

            // "data" folder
            dir = context.getFilesDir();
            dataDirectory = dir.getPath();

            // Pruning runs here because logsDirectory has just been set, and listLogs returns null
            // without it.
            deleteOldLogs();

            // Only when the package information could not be read
            if (packageVersion == null)
                packageVersion = BuildConfig.VERSION_NAME;
            packageBuildDate = context.getString(R.string.app_build_date);
            twilioVersion = Twilio.getVersion();

            return true;
        }
        return false;
    }

    public static void logVersions() {
        i("Package: " + packageName + " " + packageVersion + " (" + packageBuildDate + ")");
        i("Twilio: " + twilioVersion);
        i("Device: " + Build.BRAND + " " + Build.PRODUCT + " (" + Build.BOARD + ")");
        i("OS: Android " + Build.VERSION.RELEASE + " (" + Build.HOST + "/" + Build.ID + ")");
    }

    /*
     * Log files
     */
    public static String[] listLogs() {
        if (logsDirectory == null)
            return null;

        File dir = new File(logsDirectory);
        String[] logs = dir.list();
        if (logs == null)
            return null;

        Arrays.sort(logs);
        return logs;
    }

    /**
     * Photos are sorted newest first: comparing rhs to lhs reverses the order, so a file modified
     * at 2000 ms comes before one modified at 1000 ms.
     */
    public static File[] listPhotos() {
        if (photosDirectory == null)
            return null;

        File dir = new File(photosDirectory);
        File[] photos = dir.listFiles(new Utils.PhotosFilter());
        if (photos == null)
            return null;

        Arrays.sort(photos, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
            }
        });

        return photos;
    }

    /**
     * Returns the names of the direct subfolders of the offline directory; plain files there are
     * skipped.
     */
    public static ArrayList<String> listBatches() {
        if (offlineDirectory == null)
            return null;

        File dir = new File(offlineDirectory);
        String[] names = dir.list();
        if (names == null)
            return null;

        ArrayList<String> batches = new ArrayList<String>();
        for (String name : names) {
            dir = new File(offlineDirectory + "/" + name);
            if (dir.isDirectory())
                batches.add(name);
        }

        return batches;
    }

    /**
     * Gathers full paths of photo files from every batch folder and sorts them newest first by
     * modification time across all batches.
     */
    public static ArrayList<String> listOfflinePhotos() {
        ArrayList<String> batches = listBatches();
        if (batches == null)
            return null;

        ArrayList<String> photos = new ArrayList<String>();
        for (String batch : batches) {
            i("Processing batch " + batch);
            File dir = new File(offlineDirectory + "/" + batch);
            String[] names = dir.list(new Utils.PhotosFilter());
            if (names != null) {
                if (names.length > 0)
                    for (String name : names)
                        photos.add(dir.getAbsolutePath() + "/" + name);
            }
        }
        Collections.sort(photos, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return Long.valueOf(new File(rhs).lastModified()).compareTo(new File(lhs).lastModified());
            }
        });

        return photos;
    }

    /**
     * Deletes the surplus from the start of the name-sorted list: with 13 logs, count becomes 3
     * and logs[0] to logs[2] are removed, leaving the last 10 names.
     */
    public static void deleteOldLogs() {
        String[] logs = listLogs();
        if (logs == null)
            return;

        int count = logs.length;
        if (count > MAXIMUM_LOG_FILES_TO_KEEP) {
            count -= MAXIMUM_LOG_FILES_TO_KEEP;

            for (int i = 0; i < count; i++) {
                File file = new File(logsDirectory + "/" + logs[i]);
                if (!file.delete())
                    e("Unable to delete file " + file.getAbsolutePath());
            }
        }
    }

    public static void deletePhotos() {
        File[] photos = listPhotos();
        if (photos == null)
            return;

        for (File photo : photos) {
            if (!photo.delete())
                e("Unable to delete file " + photo.getAbsolutePath());
        }
    }

    /**
     * Reads the named log line by line and rebuilds it with a "\n" after every line; returns null
     * if opening or reading fails.
     */
    public static String getLogContent(String log) {
        String content = null;
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(logsDirectory + "/" + log));
            StringBuilder builder = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null)
                builder.append(line).append("\n");

            content = builder.toString();
        } catch (IOException ex) {
            e(ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    w("Unable to close stream: " + ex.toString());
                }
            }
        }

        return content;
    }

    /**
     * The last name in sorted order is taken as the most recent log.
     */
    public static String getLastLogContent() {
        String content = null;
        String[] logs = listLogs();
        if (logs != null && logs.length >= 1)
            content = getLogContent(logs[logs.length - 1]);
        return content;
    }

    /*
     * Send log
     */
    public static String getBatchDirectory(String batch) {
        // Create a batch directory
        File dir = new File(offlineDirectory + "/" + batch);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            e("Unable to create directory " + dir.getAbsolutePath());
            return null;
        }
        return dir.getAbsolutePath();
    }

    /**
     * Copies only the last log into a new batch folder and uploads that batch; false means no
     * logs, no folder, a failed copy or a failed upload.
     */
    public static boolean uploadLastLog() {
        String[] logs = listLogs();
        if (logs != null && logs.length >= 1) {
            String batch = Utils.getNewBatchId();

            // Create a batch directory
            String directory = getBatchDirectory(batch);
            if (directory != null) {
                String lastLog = logs[logs.length - 1];
                String source = logsDirectory + "/" + lastLog;
                String destination = directory + "/" + lastLog;

                if (!copy(source, destination)) {
                    e("Unable to copy " + source + " to " + destination);
                    return false;
                } else if (!WebClient.sInstance.uploadBatch(batch)) {
                    e("Unable to send batch " + batch);
                    return false;
                } else
                    return true;
            }
        }
        return false;
    }

    /**
     * Same as uploadLastLog but copies every log first; the first failed copy stops it before
     * anything is uploaded.
     */
    public static boolean uploadLogs() {
        String[] logs = listLogs();
        if (logs != null && logs.length >= 1) {
            String batch = Utils.getNewBatchId();

            // Create a batch directory
            String directory = getBatchDirectory(batch);
            if (directory != null) {
                for (String log : logs) {
                    String source = logsDirectory + "/" + log;
                    String destination = directory + "/" + log;

                    if (!copy(source, destination)) {
                        e("Unable to copy " + source + " to " + destination);
                        return false;
                    }
                }

                if (!WebClient.sInstance.uploadBatch(batch)) {
                    e("Unable to send batch " + batch);
                    return false;
                } else
                    return true;
            }
        }
        return false;
    }

    /*
     * Copy file
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
                w("Unable to close stream: " + ex.toString());
            }
        }
    }

    /**
     * Copies in 1 KB chunks and returns true only when the whole copy ran without an IOException;
     * both streams are closed in every case.
     */
    public static boolean copy(String source, String destination) {
        boolean ok = false;
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(new File(source));
            out = new FileOutputStream(new File(destination));

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);

            ok = true;
        } catch (IOException ex) {
            e(ex);
        } finally {
            closeStream(in);
            closeStream(out);
        }
        return ok;
    }

    /**
     * Logs the current Java call stack after a native crash and, when connected, tries to upload
     * the last log; unlike c, it neither sets the critical flag nor terminates.
     */
    public static void nativeCrashed() {
        // Create an exception to get stacktrace
        e("Exception in native code");
        // The exception is never thrown; it only captures the stack at this point.
        RuntimeException ex = new RuntimeException("");
        StackTraceElement[] rows = ex.getStackTrace();
        if (rows != null) {
            e("Stacktrace:");
            boolean skip = false;
            for (StackTraceElement row : rows) {
                // The first frame is this method itself, so it is skipped.
                if (!skip)
                    skip = true;
                else
                    e("at " + row.toString());
            }

            // Try to upload log
            if (WebClient.sInstance.isConnected())
                uploadLastLog();
        }
    }
}
