/*
 * Sends app logging through XLog into dated log files under one log directory, and adds pruning by
 * age, zipping of the logs and a separate append-only action log. All state is kept in static
 * fields (the three directories, the file prefix and the retention count), and every public method
 * is synchronized on the class. init must run first: each public method except init and getLogName
 * calls ensureInitialized and throws IllegalStateException before it. configureDirectories must
 * run before configureXLog, because the file printer takes the log directory path when it is
 * built. onStoragePermissionGranted can later move logging to the shared legacy path, copying the
 * files already written there and rebuilding XLog.
 */
package com.talvatia.pay.baselibrary;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.PatternFlattener;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.NeverBackupStrategy;
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 日志管理工具（基于 XLog）
 */
public final class FULog {
    private static final String ACTION_FILE = "action.log";
    /**
     * SimpleDateFormat is not thread-safe, but every path that uses it runs inside a synchronized
     * static method, so calls never overlap.
     */
    private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Shared-storage base used only on API 28 or lower with WRITE_EXTERNAL_STORAGE granted.
     */
    private static final String LEGACY_BASE_PATH = "/sdcard/examplepay/xlog/";
    private static final int COPY_BUFFER_SIZE = 16 * 1024;
    /**
     * Number of dated log files kept, today included.
     */
    private static final int DEFAULT_LOG_DAY_COUNT = 5;

    /**
     * Set only after the directories and XLog are configured. Later init calls return early, so
     * their folder name and debug flag are ignored.
     */
    private static boolean initialized = false;
    private static boolean debugMode = false;
    /**
     * Holds "folderName_" when a folder is given. For folder "pos", log files are named "pos_"
     * plus the yyyy-MM-dd date plus ".log".
     */
    private static String filePrefix = "";
    private static int logDayCount = DEFAULT_LOG_DAY_COUNT;
    /**
     * Kept so the same subfolder can be rebuilt when logging moves to another base directory.
     */
    private static String configuredFolderName = "";
    /**
     * logDirectory holds the live logs. zip and temp sit beside it under the same base directory
     * and are emptied on every pruning pass.
     */
    private static File logDirectory;
    private static File zipDirectory;
    private static File tempDirectory;

    private FULog() {
    }

    public static synchronized void init(Context context, boolean isDebug) {
        // An empty folder name puts logs in the "PDP" subfolder with no file prefix.
        init(context, isDebug, "");
    }

    public static synchronized void init(Context context, boolean isDebug, String folderName) {
        if (initialized) {
            return;
        }

        debugMode = isDebug;
        configuredFolderName = folderName == null ? "" : folderName;
        if (!TextUtils.isEmpty(folderName)) {
            filePrefix = folderName + "_";
            // This folder name keeps two days of logs instead of five.
            if ("kds".equals(folderName)) {
                logDayCount = 2;
            }
        }

        File baseDirectory = resolveBaseDirectory(context);
        configureDirectories(baseDirectory, configuredFolderName);
        configureXLog(isDebug);
        initialized = true;
        // Prunes at start-up, so old logs are removed even if no cleanup method is ever called.
        deleteOldLogs(false, logDayCount);
    }

    private static void configureXLog(boolean isDebug) {
        // Integer.MIN_VALUE as the threshold lets every log level through.
        LogConfiguration config = new LogConfiguration.Builder()
                .logLevel(Integer.MIN_VALUE)
                .tag("FUSaas")
                .build();

        // The printer is bound to the current logDirectory path, so it must be rebuilt whenever
        // the directories change. NeverBackupStrategy means files are not rolled by size; removal
        // of old files is left to deleteOldLogs.
        FilePrinter filePrinter = new FilePrinter.Builder(logDirectory.getAbsolutePath())
                .fileNameGenerator(new MyDateFileNameGenerator())
                .backupStrategy(new NeverBackupStrategy())
                .flattener(new PatternFlattener("{d yyyy-MM-dd HH:mm:ss.SSS} {l} / {t}：{m}"))
                .build();

        AndroidPrinter androidPrinter = new AndroidPrinter();

        // Console output is added only in debug mode; file output is always on.
        if (isDebug) {
            XLog.init(config, new Printer[]{filePrinter, androidPrinter});
        } else {
            XLog.init(config, new Printer[]{filePrinter});
        }
    }

    /**
     * 权限已授权后立即切换到公共目录，无需等待应用重启。
     */
    public static synchronized boolean onStoragePermissionGranted(Context context) {
        // Returns false with nothing changed on API above 28 or without the permission. Returns
        // true if logging is already in the legacy directory or has just been moved there.
        ensureInitialized();
        if (Build.VERSION.SDK_INT > 28
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        File legacyBaseDirectory = new File(LEGACY_BASE_PATH);
        // If the directory can't be created or written, logging stays where it was.
        if ((!legacyBaseDirectory.exists() && !legacyBaseDirectory.mkdirs())
                || !legacyBaseDirectory.canWrite()) {
            return false;
        }

        File targetDirectory = TextUtils.isEmpty(configuredFolderName)
                ? new File(legacyBaseDirectory, "PDP")
                : new File(legacyBaseDirectory, configuredFolderName);
        // init already chose the legacy path, so there is nothing to move.
        if (targetDirectory.equals(logDirectory)) {
            return true;
        }

        File previousDirectory = logDirectory;
        configureDirectories(legacyBaseDirectory, configuredFolderName);
        // Files from the old directory are appended to same-named files in the new one. The
        // originals are left in place.
        mergeLogFiles(previousDirectory, logDirectory);
        configureXLog(debugMode);
        deleteOldLogs(false, logDayCount);
        XLog.i("存储权限已授权，XLog切换到公共目录：" + getLogPath());
        return true;
    }

    public static synchronized void clearCache() {
        ensureInitialized();
        deleteOldLogs(false, logDayCount);
    }

    public static synchronized void deleteOtherDayLog() {
        ensureInitialized();
        deleteOldLogs(false, 1);
    }

    public static synchronized void deleteAllLog() {
        ensureInitialized();
        deleteOldLogs(true, logDayCount);
    }

    public static synchronized String getLogName() {
        // Needs no init. Before init the prefix is empty.
        return filePrefix + DAY_FORMAT.format(new Date()) + ".log";
    }

    public static synchronized String getLogPath() {
        ensureInitialized();
        return new File(logDirectory, getLogName()).getAbsolutePath();
    }

    public static synchronized String getLogDirectoryPath() {
        ensureInitialized();
        return logDirectory.getAbsolutePath();
    }

    public static synchronized String logToZipPath() {
        ensureInitialized();
        try {
            // Prunes old logs and empties zip and temp first, so the archive holds only the kept
            // days.
            clearCache();
            clearDirectory(tempDirectory);
            ensureDirectory(tempDirectory);
            // Zips a snapshot copy in temp rather than the live files, which XLog may still be
            // writing.
            copyLogFiles();

            ensureDirectory(zipDirectory);

            File currentZipFile = new File(zipDirectory, DAY_FORMAT.format(new Date()) + ".zip");
            // A zip from the same day is replaced. If it can't be deleted, the method returns null
            // instead of writing over it.
            if (currentZipFile.exists() && !currentZipFile.delete()) {
                XLog.w("无法删除旧日志压缩包：" + currentZipFile.getAbsolutePath());
                return null;
            }

            zipDirectory(tempDirectory, currentZipFile);
            clearDirectory(tempDirectory);
            return currentZipFile.isFile() && currentZipFile.length() > 0
                    ? currentZipFile.getAbsolutePath()
                    : null;
        } catch (Exception exception) {
            XLog.e("日志压缩失败", exception);
            return null;
        }
    }

    /**
     * Content is appended as given, with no newline or timestamp added, so callers must supply
     * their own separators. Null content is ignored.
     */
    public static synchronized void writeActionLog(String content) {
        ensureInitialized();
        if (content == null) {
            return;
        }

        File actionLogFile = new File(logDirectory, ACTION_FILE);
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(actionLogFile, true), "UTF-8"))) {
            writer.write(content);
            writer.flush();
        } catch (Exception exception) {
            XLog.e("写入action日志失败", exception);
        }
    }

    /**
     * Prefers the legacy shared path. Otherwise it uses the app-specific external files directory,
     * or the internal files directory when getExternalFilesDir returns null.
     */
    private static File resolveBaseDirectory(Context context) {
        if (Build.VERSION.SDK_INT <= 28
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            File legacyBaseDirectory = new File(LEGACY_BASE_PATH);
            if ((legacyBaseDirectory.exists() || legacyBaseDirectory.mkdirs())
                    && legacyBaseDirectory.canWrite()) {
                return legacyBaseDirectory;
            }
        }

        File privateBaseDirectory = context.getExternalFilesDir(null);
        if (privateBaseDirectory == null) {
            privateBaseDirectory = context.getFilesDir();
        }

        File xlogDirectory = new File(privateBaseDirectory, "examplepay/xlog");
        ensureDirectory(xlogDirectory);
        return xlogDirectory;
    }

    /**
     * Only the log directory is created here; zip and temp are created when logToZipPath needs
     * them.
     */
    private static void configureDirectories(File baseDirectory, String folderName) {
        logDirectory = TextUtils.isEmpty(folderName)
                ? new File(baseDirectory, "PDP")
                : new File(baseDirectory, folderName);
        zipDirectory = new File(baseDirectory, "zip");
        tempDirectory = new File(baseDirectory, "temp");
        ensureDirectory(logDirectory);
    }

    /**
     * A failure on one file is logged with android.util.Log and the loop moves on to the next
     * file.
     */
    private static void mergeLogFiles(File sourceDirectory, File targetDirectory) {
        if (sourceDirectory == null || sourceDirectory.equals(targetDirectory)) {
            return;
        }

        File[] sourceFiles = sourceDirectory.listFiles();
        if (sourceFiles == null) {
            return;
        }

        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        for (File sourceFile : sourceFiles) {
            if (!sourceFile.isFile()) {
                continue;
            }

            File targetFile = new File(targetDirectory, sourceFile.getName());
            try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(sourceFile));
                 BufferedOutputStream output = new BufferedOutputStream(
                         new FileOutputStream(targetFile, targetFile.exists()))) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                output.flush();
            } catch (Exception exception) {
                Log.e("FULog", "迁移授权前日志失败：" + sourceFile, exception);
            }
        }
    }

    /**
     * Keeps action.log plus dayCount dated names counting back from today. For example, dayCount 2
     * keeps the prefixed files for today and yesterday. With deleteAllFiles true every file is
     * removed, action.log included. zip and temp are always emptied afterwards, even if listing or
     * deleting failed.
     */
    private static void deleteOldLogs(boolean deleteAllFiles, int dayCount) {
        try {
            ensureDirectory(logDirectory);

            List<String> keepFileNames = new ArrayList<>(dayCount + 1);
            keepFileNames.add(ACTION_FILE);
            for (int index = 0; index < dayCount; index++) {
                // A fresh Calendar each time makes index 0 today and index n the day n days back.
                Calendar calendar = Calendar.getInstance();
                if (index > 0) {
                    calendar.add(Calendar.DATE, -index);
                }
                keepFileNames.add(filePrefix + DAY_FORMAT.format(calendar.getTime()) + ".log");
            }

            File[] files = logDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.isFile()) {
                        continue;
                    }
                    // Subdirectories are skipped. A failed delete is only logged.
                    if ((deleteAllFiles || !keepFileNames.contains(file.getName()))
                            && !file.delete()) {
                        XLog.w("无法删除日志文件：" + file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception exception) {
            XLog.e("清理旧日志失败", exception);
        }

        clearDirectory(zipDirectory);
        clearDirectory(tempDirectory);
    }

    /**
     * Copies each regular file into temp. transferFrom may move fewer bytes than asked, so
     * position advances until the source size is reached. A zero or negative return ends the loop
     * instead of spinning.
     */
    private static void copyLogFiles() throws Exception {
        File[] files = logDirectory.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }

            File copyFile = new File(tempDirectory, file.getName());
            try (FileChannel source = new FileInputStream(file).getChannel()) {
                // The destination channel is closed in its own finally, because only the source is
                // in the try-with-resources.
                FileChannel destination = new FileOutputStream(copyFile).getChannel();
                try {
                    long position = 0L;
                    while (position < source.size()) {
                        long transferred = destination.transferFrom(
                                source, position, source.size() - position);
                        if (transferred <= 0) {
                            break;
                        }
                        position += transferred;
                    }
                } finally {
                    if (destination != null) {
                        destination.close();
                    }
                }
            }
        }
    }

    /**
     * Writes a flat archive: entries use bare file names, and subdirectories are skipped. If
     * listing fails, the stream is still closed, leaving an archive with no entries.
     */
    private static void zipDirectory(File sourceDirectory, File targetZipFile) throws Exception {
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(targetZipFile)))) {
            File[] files = sourceDirectory.listFiles();
            if (files == null) {
                return;
            }

            byte[] buffer = new byte[COPY_BUFFER_SIZE];
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }

                zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
                try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        zipOutputStream.write(buffer, 0, read);
                    }
                }
                zipOutputStream.closeEntry();
            }
        }
    }

    /**
     * Removes everything inside the directory but keeps the directory itself.
     */
    private static void clearDirectory(File directory) {
        if (directory == null || !directory.exists()) {
            return;
        }

        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                // Children are removed first, because a directory that still has contents can't be
                // deleted.
                clearDirectory(file);
            }
            if (!file.delete()) {
                XLog.w("无法删除日志缓存：" + file.getAbsolutePath());
            }
        }
    }

    private static void ensureDirectory(File directory) {
        // A failure is only logged; callers carry on and may fail later on file access.
        if (directory != null && !directory.exists() && !directory.mkdirs()) {
            Log.e("FULog", "无法创建日志目录：" + directory.getAbsolutePath());
        }
    }

    private static void ensureInitialized() {
        // Also fails if logDirectory is null, which guards the static fields even when the flag is
        // set.
        if (!initialized || logDirectory == null) {
            throw new IllegalStateException(I18nUtils.getString(R.string.fuloginitwei_diao_yong));
        }
    }

    /**
     * 在按日期生成的文件名上加上前缀和 .log 后缀
     */
    private static final class MyDateFileNameGenerator extends DateFileNameGenerator {
        /**
         * filePrefix is read on each call, so the name always uses the current prefix.
         */
        @Override
        public String generateFileName(int logLevel, long timestamp) {
            return filePrefix + super.generateFileName(logLevel, timestamp) + ".log";
        }
    }
}
