/*
 * Routes log messages to the Android system log, a main log file, a filtered simplified log file,
 * stdout and stderr, chosen by the destination bits in optDestination. The level wrappers clean up
 * tag and message, append the caller's class, method and line and an optional stack trace, then
 * call println, which builds one tab-separated line and writes it through appendLineToFile. Native
 * messages enter through logNative, which can also feed printlnSimplified. Each file has a lazily
 * opened writer pair in static fields; it is rotated to a '.01' backup at 2 MiB and reset by
 * close, rename or destination changes. Public writers synchronize on the class, so writers and
 * timers are used by one thread at a time, and separate helpers dump logcat to a file, a list or a
 * string.
 */
package com.lanvino.common.util;

import com.lanvino.common.mdm.MdmFileUtils;
import com.lanvino.common.mdm.MdmUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class Log {

    /**
     * Border line written above and below the build and device header that starts each logging
     * session in a file.
     */
    private static final String optHeaderLine = Utils.repeatString("#", 132);

    // Destination bits: 1 = system log, 2 = log file, 4 = simplified log file, 8 = stdout, 16 = stderr
    private static boolean optEnabled = true;
    /**
     * Default 3 is bits 1 and 2: the system log plus the main log file, with the simplified file,
     * stdout and stderr off.
     */
    private static int optDestination = 3;
    private static String optRemoteTcpHost = "192.168.1.1";
    private static int optRemoteTcpPort = 9999;
    /**
     * When true, every level wrapper appends the caller's class, method and line to the message;
     * when false, getCallerStackStr returns an empty string.
     */
    private static boolean optAutoTrace = true;
    /**
     * When true, the first file entry after start gets a header block, and a gap of more than 300
     * timer units between entries gets a blank separator line.
     */
    private static boolean optAutoDivider = true;

    // ----- Dynamic state -----

    private static String logDirectory = null;
    private static String logFileName = null;
    private static String logSystemFileName = null;
    private static String logSimplifiedFileName = null;
    /**
     * Writer pair for the main log file. Both null means closed, and appendLineToFile reopens them
     * on the next write; closeFile and doLogRotation also change them.
     */
    private static OutputStream fos = null;
    private static OutputStreamWriter osw = null;
    /**
     * Timer value of the last main-file entry. 0 means nothing has been written since start, which
     * triggers the header block; it is only updated while optAutoDivider is on.
     */
    private static double lastLogTime = 0D;

    /**
     * Same role as lastLogTime, fos and osw but for the simplified file, so the two files place
     * their dividers and rotate independently.
     */
    private static double lastLogTime_ = 0D;
    private static OutputStream fos_ = null;
    private static OutputStreamWriter osw_ = null;

    /**
     * Cached on first use, so later changes to Utils.getFilesDirectory are not seen by any path
     * built here.
     */
    public static synchronized String getDirectory() {
        if (logDirectory == null) {
            logDirectory = Utils.getFilesDirectory();
        }

        return logDirectory;
    }

    public static synchronized String getFilePath() {
        // When Utils.isGoodDynamicsBuild is true the bare file name is returned and the file
        // utilities resolve it; otherwise the directory, separator and name are joined.
        return Utils.isGoodDynamicsBuild() ? getFileName() : (getDirectory() + File.separatorChar + getFileName());
    }

    public static synchronized String getSimplifiedFilePath() {
        return Utils.isGoodDynamicsBuild() ? getSimplifiedFileName() : (getDirectory() + File.separatorChar + getSimplifiedFileName());
    }

    public static synchronized String getFileName() {
        if (logFileName == null) {
            logFileName = "Bria.log";
        }

        return logFileName;
    }

    public static synchronized String getSimplifiedFileName() {
        if (logSimplifiedFileName == null) {
            logSimplifiedFileName = "BriaSimplified.log";
        }

        return logSimplifiedFileName;
    }

    /**
     * The '.01' suffix matches the name doLogRotation renames the full file to.
     */
    public static synchronized String getBackupFilePath() {
        return getFilePath() + ".01";
    }

    public static synchronized String getBackupSimplifiedFilePath() {
        return getSimplifiedFilePath() + ".01";
    }

    public static synchronized String getBackupFileName() {
        return getFileName() + ".01";
    }

    public static synchronized String getSystemFileName() {
        if (logSystemFileName == null) {
            logSystemFileName = "System.log";
        }

        return logSystemFileName;
    }

    /**
     * Unlike getFilePath, this is always prefixed by the directory whatever the build mode.
     */
    public static synchronized String getSystemFilePath() {
        return getDirectory() + File.separatorChar + getSystemFileName();
    }

    /**
     * Both writers are closed first so the next write opens files under the new names. The
     * simplified name is derived: 'app.log' becomes 'appSimplified.log', and 'trace' without that
     * extension becomes 'traceSimplified'.
     */
    public static synchronized void setFileName(String fileName) {
        closeFile();
        logFileName = fileName;
        closeSimplifiedFile();
        if (fileName.endsWith(".log")) {
            logSimplifiedFileName = fileName.substring(0, fileName.length() - ".log".length()) + "Simplified" + ".log";
        } else {
            logSimplifiedFileName = fileName + "Simplified";
        }
    }

    /**
     * Flushes, then closes the writer and stream, and nulls both even if close failed, so the next
     * write always reopens. Returns true when nothing was open. When bit 2 is already cleared, as
     * in setDestination, flushFile skips its flush and the writer's own close does the flushing.
     */
    public static synchronized boolean closeFile() {
        boolean resultCode = true;

        if (osw != null) {
            resultCode &= flushFile();
            try {
                osw.close();
                fos.close();
            } catch (Exception e) {
                android.util.Log.e("Log", "Unable to close log file", e);
                resultCode = false;
            }

            osw = null;
            fos = null;
        }

        return resultCode;
    }

    /**
     * Mirrors closeFile for the simplified writer pair and bit 4.
     */
    public static synchronized boolean closeSimplifiedFile() {
        boolean resultCode = true;

        if (osw_ != null) {
            resultCode &= flushSimplifiedFile();
            try {
                osw_.close();
                fos_.close();
            } catch (Exception e) {
                android.util.Log.e("Log", "Unable to close log file", e);
                resultCode = false;
            }

            osw_ = null;
            fos_ = null;
        }

        return resultCode;
    }

    /**
     * Returns true without doing anything when file output is off or no writer is open; false only
     * when flush threw.
     */
    public static synchronized boolean flushFile() {
        boolean resultCode = true;

        if (isDestination(2)) {
            if (osw != null) {
                try {
                    osw.flush();
                } catch (Exception e) {
                    android.util.Log.e("Log", "Unable to flush log file", e);
                    resultCode = false;
                }
            }
        }

        return resultCode;
    }

    public static synchronized boolean flushSimplifiedFile() {
        boolean resultCode = true;

        if (isDestination(4)) {
            if (osw_ != null) {
                try {
                    osw_.flush();
                } catch (Exception e) {
                    android.util.Log.e("Log", "Unable to flush simplified log file", e);
                    resultCode = false;
                }
            }
        }

        return resultCode;
    }

    /**
     * Closes both writers before deleting so no open handle keeps writing to a removed file. The
     * result is false if the main file was not present, or if any existing file failed to delete.
     */
    public static synchronized boolean deleteFile() {
        boolean resultCode = true;

        closeFile();
        closeSimplifiedFile();
        File f = MdmUtils.getAppropriateFileUtils().newFile(getFilePath());
        if (f.isFile()) {
            resultCode &= f.delete();
        } else {
            resultCode = false;
        }

        f = new File(getFilePath() + ".01");
        if (f.isFile()) {
            resultCode &= f.delete();
        }

        f = new File(getSystemFilePath());
        if (f.isFile()) {
            resultCode &= f.delete();
        }

        f = new File(getSimplifiedFilePath());
        if (f.isFile()) {
            resultCode &= f.delete();
        }

        f = new File(getSimplifiedFilePath() + ".01");
        if (f.isFile()) {
            resultCode &= f.delete();
        }

        return resultCode;
    }

    /**
     * Returns names, not paths, of the main file, its backup and the system dump, each only if it
     * exists as a regular file; simplified files are not listed.
     */
    public static synchronized List<String> getFileList() {
        List<String> result = new ArrayList<String>(5);

        File f = MdmUtils.getAppropriateFileUtils().newFile(getFilePath());
        if (f.isFile()) {
            result.add(getFileName());
        }

        f = new File(getBackupFilePath());
        if (f.isFile()) {
            result.add(getBackupFileName());
        }

        f = new File(getSystemFilePath());
        if (f.isFile()) {
            result.add(getSystemFileName());
        }

        return result;
    }

    /**
     * Builds the '\t[class.method:line]' suffix from stack frame level + 4; every wrapper here
     * passes level 0.
     */
    private static String getCallerStackStr(int level) {
        String tag = "";

        if (optAutoTrace) {
            int callerIndex = level + 4;
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            if (stackTrace.length > callerIndex) {
                StackTraceElement caller = stackTrace[callerIndex];
                String className = caller.getClassName();
                final int length = 80;
                StringBuilder tagBuilder = new StringBuilder(length);
                tagBuilder.append('\t').append('[');
                if (className.startsWith("com.lanvino.")) {
                    tagBuilder.append(className.substring("com.lanvino.".length()));
                } else {
                    tagBuilder.append(className);
                }
                tagBuilder.append('.').append(caller.getMethodName());
                int lineNumber = caller.getLineNumber();
                if (lineNumber != -1) {
                    tagBuilder.append(':').append(lineNumber);
                }
                tagBuilder.append(']');
                tag = tagBuilder.toString();
            } else {
                // A stack shallower than the index gives this fixed placeholder instead of
                // throwing.
                tag = "\t[Unknown]";
            }
        }

        return tag;
    }

    /**
     * Returns a newline plus the full trace, or an empty string for null, so callers can append it
     * unconditionally.
     */
    private static String getExceptionStackStr(Throwable t) {
        String tag = "";

        if (t != null) {
            tag = "\n" + android.util.Log.getStackTraceString(t);
        }

        return tag;
    }

    /**
     * Returns 1 when the entry was handled and every file write succeeded, and 0 when logging is
     * disabled, Utils is not initialized or a file write failed. The system log gets the message
     * even before initialization; the other outputs wait for it.
     */
    public static synchronized int println(int priority, String tag, String msg) {
        int resultCode = 0;

        if (optEnabled) {
            if (tag.equals("-")) {
                tag = ""; // reset invalid tag pointer to default tag
            }

            if (isDestination(1)) {
                android.util.Log.println(priority, tag, msg);
            }

            if (Utils.isInitialized()) {
                resultCode = 1;

                // -2 has every bit set except the lowest, so this passes when any destination
                // other than the system log is on. Bit 4 alone also passes, though println never
                // writes the simplified file.
                if (isDestination(-2)) {
                    boolean bWriteFile = true;
                    boolean bWriteTimestamp = true;
                    boolean bWriteNewFilePrefix = false;
                    boolean bWriteNewLogPrefix = false;
                    StringBuilder methodTag = new StringBuilder();

                    // An unknown priority adds no name, so the line then starts with the tab
                    // before the thread name.
                    switch (priority) {
                        case android.util.Log.VERBOSE: methodTag.append("Verbose"); break;
                        case android.util.Log.DEBUG:   methodTag.append("Debug");   break;
                        case android.util.Log.INFO:    methodTag.append("Info");    break;
                        case android.util.Log.WARN:    methodTag.append("Warn");    break;
                        case android.util.Log.ERROR:   methodTag.append("Error");   break;
                        case android.util.Log.ASSERT:  methodTag.append("Assert");  break;
                    }

                    methodTag.append('\t').append(Thread.currentThread().getName());

                    methodTag.append('\t').append(tag)
                            .append('\t').append(msg);

                    if (isDestination(2)) {
                        double currentLogTime = 0D;

                        // Example: lastLogTime 1000.0 and now 1300.5 give a gap of 300.5, over
                        // 300, so a blank line goes before the entry; lastLogTime 0 means this is
                        // the first entry, which also gets the header.
                        if (optAutoDivider) {
                            currentLogTime = Utils.getTimer();
                            if (lastLogTime == 0D) {
                                bWriteNewFilePrefix = true;
                                bWriteNewLogPrefix = true;
                            }
                            else if ((currentLogTime - lastLogTime) > 300D) {
                                bWriteNewLogPrefix = true;
                            }
                        }

                        // Only a capacity hint; a longer timestamp or message just grows the
                        // builder.
                        int timestampLength = bWriteTimestamp ? 26 : 0;
                        int newlineTabsLength = 0;
                        final int length = timestampLength + methodTag.length() + newlineTabsLength;
                        StringBuilder fileLogBuilder = new StringBuilder(length);
                        if (bWriteTimestamp) {
                            fileLogBuilder.append(Utils.getTimestamp()).append('\t');
                        }
                        fileLogBuilder.append(methodTag);

                        // On a first entry into an existing file the output is a blank line, three
                        // header lines, a blank line, then the entry; for a newly created file
                        // appendLineToFile drops the leading blank.
                        if (bWriteNewFilePrefix) {
                            if (bWriteNewLogPrefix) {
                                // Add an extra empty line only if we're also adding a Log Prefix
                                // and we are not at the beginning of a file
                                bWriteFile &= appendLineToFile("");
                            }

                            String logInfo = String.format("%s v%s %s build %s (%s), SDK %s, running on %s %s, %dx%d %ddpi [%b]",
                                    Utils.getProjectName(),
                                    Utils.getFullVersion(),
                                    Utils.isDebug() ? "debug" : "release",
                                    Utils.getBuildDate(),
                                    Utils.getBuildJobName(),
                                    Utils.getBuildPlatform(),
                                    Utils.getDeviceModel(),
                                    Utils.getDevice().getFirmwareVersion(),

                                    Utils.getDevice().getScreen().getScreenWidthInPixels(),
                                    Utils.getDevice().getScreen().getScreenHeightInPixels(),
                                    Utils.getDevice().getScreen().getScreenDensityDpi(),
                                    Utils.isDisplayResolutionSupported());

                            // Non-short-circuit & makes all three header lines get written even if
                            // one fails, while still recording the failure.
                            bWriteFile &=
                                    appendLineToFile(optHeaderLine) &
                                    appendLineToFile("# " + logInfo) &
                                    appendLineToFile(optHeaderLine);
                        }

                        if (bWriteNewLogPrefix) {
                            bWriteFile &= appendLineToFile("");
                        }

                        bWriteFile &= appendLineToFile(fileLogBuilder.toString());

                        // Set after writing so the next call measures its gap from this entry.
                        if (optAutoDivider) {
                            lastLogTime = currentLogTime;
                        }
                    }

                    // stdout and stderr get the line without the timestamp.
                    if (isDestination(8)) {
                        System.out.println(methodTag);
                    }

                    if (isDestination(16)) {
                        System.err.println(methodTag);
                    }

                    // Only file write failures clear the result; console output is not checked.
                    if (!bWriteFile) {
                        resultCode = 0;
                    }
                }
            }
        }

        return resultCode;
    }

    /**
     * Independent of println: it is not gated on Utils.isInitialized, uses its own writer and
     * timer, and returns 1 only when every file write succeeded. Lines hold the timestamp, a
     * '[I]'-style level, '[tag]' and the message, tab-separated.
     */
    public static synchronized int printlnSimplified(int priority, String tag, String msg) {
        int resultCode = 0;

        if (optEnabled) {
            if (isDestination(4)) {
                boolean bWriteFile = true;
                boolean bWriteTimestamp = true;
                boolean bWriteNewFilePrefix = false;
                boolean bWriteNewLogPrefix = false;
                StringBuilder methodTag = new StringBuilder();

                if (tag.equals("-")) {
                    tag = ""; // reset invalid tag pointer to default tag
                }

                switch (priority) {
                    case android.util.Log.VERBOSE: methodTag.append("[V]"); break;
                    case android.util.Log.DEBUG:   methodTag.append("[D]"); break;
                    case android.util.Log.INFO:    methodTag.append("[I]"); break;
                    case android.util.Log.WARN:    methodTag.append("[W]"); break;
                    case android.util.Log.ERROR:   methodTag.append("[E]"); break;
                    case android.util.Log.ASSERT:  methodTag.append("[A]"); break;
                }

                methodTag.append('\t').append("[" + tag + "]").append('\t').append(msg);

                double currentLogTime = 0D;

                // Same divider rule as println, measured against lastLogTime_, so simplified
                // entries never affect main-file separators.
                if (optAutoDivider) {
                    currentLogTime = Utils.getTimer();
                    if (lastLogTime_ == 0D) {
                        bWriteNewFilePrefix = true;
                        bWriteNewLogPrefix = true;
                    }
                    else if ((currentLogTime - lastLogTime_) > 300D) {
                        bWriteNewLogPrefix = true;
                    }
                }

                int timestampLength = bWriteTimestamp ? 26 : 0;
                int newlineTabsLength = 0;
                final int length = timestampLength + methodTag.length() + newlineTabsLength;
                StringBuilder fileLogBuilder = new StringBuilder(length);
                if (bWriteTimestamp) {
                    fileLogBuilder.append(Utils.getTimestamp()).append('\t');
                }
                fileLogBuilder.append(methodTag);

                if (bWriteNewFilePrefix) {
                    if (bWriteNewLogPrefix) {
                        // Add an extra empty line only if we're also adding a Log Prefix
                        // and we are not at the beginning of a file
                        bWriteFile &= appendLineToSimplifiedFile("");
                    }

                    String logInfo = String.format("%s v%s %s build %s (%s), SDK %s, running on %s %s, %dx%d %ddpi [%b]",
                            Utils.getProjectName(),
                            Utils.getFullVersion(),
                            Utils.isDebug() ? "debug" : "release",
                            Utils.getBuildDate(),
                            Utils.getBuildJobName(),
                            Utils.getBuildPlatform(),
                            Utils.getDeviceModel(),
                            Utils.getDevice().getFirmwareVersion(),

                            Utils.getDevice().getScreen().getScreenWidthInPixels(),
                            Utils.getDevice().getScreen().getScreenHeightInPixels(),
                            Utils.getDevice().getScreen().getScreenDensityDpi(),
                            Utils.isDisplayResolutionSupported());

                    bWriteFile &=
                            appendLineToSimplifiedFile(optHeaderLine) &
                            appendLineToSimplifiedFile("# " + logInfo) &
                            appendLineToSimplifiedFile(optHeaderLine);
                }

                if (bWriteNewLogPrefix) {
                    bWriteFile &= appendLineToSimplifiedFile("");
                }

                bWriteFile &= appendLineToSimplifiedFile(fileLogBuilder.toString());

                if (optAutoDivider) {
                    lastLogTime_ = currentLogTime;
                }

                if (!bWriteFile) {
                    resultCode = 0;
                } else {
                    resultCode = 1;
                }
            }
        }

        return resultCode;
    }

    /**
     * Runs logcat with -d, which dumps the buffer and exits, in threadtime format, and copies each
     * line with CRLF endings to the system log file. Not synchronized and uses only local writers.
     * Returns true only when no IOException escaped.
     */
    public static boolean obtainSystemLog() {
        boolean resultCode = false;

        try {
            android.util.Log.d("Log", "obtainSystemLog() executing logcat");

            Process process = Runtime.getRuntime().exec("logcat -d -v threadtime");
            if (process == null) {
                android.util.Log.e("Log", "Unable to obtain System log - exec failed");
                return resultCode;
            }

            // The nested finally blocks release the reader, file stream and process even when a
            // read or write throws.
            try {
                android.util.Log.d("Log", "obtainSystemLog() creating output file");
                OutputStream fos = MdmUtils.getAppropriateFileUtils().openOutputStream(Utils.getContext(), getSystemFileName(), 3);
                try {
                    OutputStreamWriter osw = new OutputStreamWriter(fos);
                    if (osw == null) {
                        android.util.Log.e("Log", "Unable to obtain System log - output stream error");
                        return resultCode;
                    }

                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()), 64 * 1024);
                    try {
                        String line;
                        while ((line = in.readLine()) != null) {
                            osw.write(line);
                            osw.write("\r\n");
                        }
                    } finally {
                        in.close();
                    }

                    osw.flush();
                    osw.close();
                } finally {
                    fos.close();
                }
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
            android.util.Log.e("Log", "Unable to obtain System log", e);
            return resultCode;
        }

        android.util.Log.d("Log", "obtainSystemLog() finished");
        resultCode = true;

        return resultCode;
    }

    /**
     * Collects logcat dump lines in memory. Returns null if starting or reading the process threw
     * an IOException, and an empty list if logcat printed nothing.
     */
    public static ArrayList<String> getSystemLogAsArray() {
        ArrayList<String> resultCode = null;

        try {
            android.util.Log.d("Log", "getSystemLogAsArray() executing logcat");

            Process process = Runtime.getRuntime().exec("logcat -d -v threadtime");
            if (process == null) {
                android.util.Log.e("Log", "Unable to get System log - exec failed");
                return resultCode;
            }

            ArrayList<String> result = new ArrayList<String>();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()), 64 * 1024);
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    result.add(line);
                }
            } finally {
                process.destroy();
                in.close();
            }

            resultCode = result;
        } catch (IOException e) {
            android.util.Log.e("Log", "Unable to get System log", e);
            return resultCode;
        }

        android.util.Log.d("Log", "getSystemLogAsArray() finished");

        return resultCode;
    }

    /**
     * A maxLines or maxChars of 0 or less turns that limit off. Returns an empty string when the
     * dump could not be read.
     */
    public static String getSystemLogAsString(int maxLines, int maxChars) {
        String resultCode = "";

        ArrayList<String> systemLogArrayList = getSystemLogAsArray();
        if (systemLogArrayList == null) {
            return resultCode;
        }

        int size = systemLogArrayList.size();

        if (maxLines > 0 && size > maxLines) {
            // Keeps the newest lines: with 10 lines and maxLines 3, indices 0 to 6 are removed and
            // the last 3 remain.
            systemLogArrayList.subList(0, size - maxLines).clear();
            size = systemLogArrayList.size();
        }

        final int length = size * 80;
        StringBuilder systemLogBuilder = new StringBuilder(length);
        for (String item : systemLogArrayList) {
            systemLogBuilder.append(item).append('\n');
        }

        int systemLogSize = systemLogBuilder.length();

        // Cuts at a line boundary. With length 100 and maxChars 30 the search starts at index 70;
        // a newline at 75 removes 0 to 74, leaving 25 chars that begin with that newline. With no
        // newline after 70, the cut is exactly at 70, leaving 30 chars.
        if (maxChars > 0 && systemLogSize > maxChars) {
            int loc = systemLogBuilder.indexOf("\n", systemLogSize - maxChars);
            if (loc == -1) {
                loc = systemLogSize - maxChars;
            }
            systemLogBuilder.delete(0, loc);
        }

        resultCode = systemLogBuilder.toString();

        return resultCode;
    }

    /**
     * Not synchronized itself; it changes fos and osw, so it relies on synchronized println
     * holding the class lock. It opens the file lazily, rotates at 2097152 bytes (2 MiB), writes
     * the line with CRLF and flushes each time. Any exception gives false.
     */
    private static boolean appendLineToFile(String string) {
        boolean resultCode = false;

        try {
            final
            double startTimer = Utils.getTimer();
            boolean bOldFileExisted;

            if (osw == null) {
                final MdmFileUtils fileUtils = MdmUtils.getAppropriateFileUtils();
                // remember whether the log file existed before opening it
                bOldFileExisted = fileUtils.newFile(getFilePath()).exists();
                // Opened with the bare file name and mode value 32771 through the file utilities,
                // not with getFilePath.
                fos = fileUtils.openOutputStream(Utils.getContext(), getFileName(), 32771);
                osw = new OutputStreamWriter(fos);
                // an empty line is not written at the start of a newly created file
                if(bOldFileExisted || !string.equals("")) {
                    if (!Utils.isGoodDynamicsBuild()) {
                        // The size check needs the stream to be a FileOutputStream; any other type
                        // throws ClassCastException, which is caught below and makes the line
                        // count as not written. When Utils.isGoodDynamicsBuild is true this check
                        // is skipped, so those files never rotate.
                        if (((FileOutputStream)fos).getChannel().size() >= 2097152L) {
                            // Rotation replaces fos and osw, so the write below goes to the fresh
                            // file.
                            doLogRotation();
                        }
                    }
                    osw.write(string + "\r\n");
                }
            } else {
                if (!Utils.isGoodDynamicsBuild()) {
                    if (((FileOutputStream)fos).getChannel().size() >= 2097152L) {
                        doLogRotation();
                    }
                }
                osw.write(string + "\r\n");
            }

            osw.flush();

            final
            double elapsedTime = Utils.getTimer() - startTimer;
            // Writes that take 0.1 s or more are reported as warnings in the system log.
            if (elapsedTime >= 0.1) {
                android.util.Log.w("Log", String.format("appendLineToFile() elapsedTime = %.6f sec", elapsedTime));
            }
            resultCode = true;
        } catch (Exception e) {
            android.util.Log.e("Log", "Unable to write to log file", e);
            resultCode = false;
        }

        return resultCode;
    }

    /**
     * Mirrors appendLineToFile for the simplified writer pair, rotating through
     * doSimplifiedLogRotation.
     */
    private static boolean appendLineToSimplifiedFile(String string) {
        boolean resultCode = false;

        try {
        	final
            double startTimer = Utils.getTimer();
            boolean bOldFileExisted;

            if (osw_ == null) {
                final MdmFileUtils fileUtils = MdmUtils.getAppropriateFileUtils();
                // remember whether the log file existed before opening it
                bOldFileExisted = fileUtils.newFile(getSimplifiedFilePath()).exists();
                fos_ = fileUtils.openOutputStream(Utils.getContext(), getSimplifiedFileName(), 32771);
                osw_ = new OutputStreamWriter(fos_);
                if(bOldFileExisted || !string.equals("")) {
                    if (!Utils.isGoodDynamicsBuild()) {
                        if (((FileOutputStream)fos_).getChannel().size() >= 2097152L) {
                            doSimplifiedLogRotation();
                        }
                    }
                    osw_.write(string + "\r\n");
                }
            } else {
                if (!Utils.isGoodDynamicsBuild()) {
                    if (((FileOutputStream)fos_).getChannel().size() >= 2097152L) {
                        doSimplifiedLogRotation();
                    }
                }
                osw_.write(string + "\r\n");
            }

            osw_.flush();

            final
            double elapsedTime = Utils.getTimer() - startTimer;
            if (elapsedTime >= 0.1) {
                android.util.Log.w("Log", String.format("appendLineToSimplifiedFile() elapsedTime = %.6f sec", elapsedTime));
            }
            resultCode = true;
        } catch (Exception e) {
            android.util.Log.e("Log", "Unable to write to log file", e);
            resultCode = false;
        }

        return resultCode;
    }

    /**
     * Closes the writer, renames the main file to the '.01' backup and reopens a writer on the
     * main name. Returns true only when both close and rename succeeded. If only the rename fails,
     * the writer still reopens on the same path and writing continues there. If close fails, fos
     * and osw stay null, the pending write fails, and the next write reopens the file.
     */
    private static boolean doLogRotation() {
        boolean resultCode = false;
        boolean renamed = true;

        try {
            if (closeFile()) {
                final MdmFileUtils fileUtils = MdmUtils.getAppropriateFileUtils();
                        File oldFile = fileUtils.newFile(getFilePath());
                        File newFile = fileUtils.newFile(getBackupFilePath());
                if (!oldFile.renameTo(newFile)) {
                    android.util.Log.e("Log", "Unable to rename file");
                    renamed = false;
                }

                fos = fileUtils.openOutputStream(Utils.getContext(), getFileName(), 32771);
                osw = new OutputStreamWriter(fos);
                resultCode = renamed;
            } else {
                android.util.Log.e("Log", "Unable to close file");
            }
        } catch (Exception e) {
            android.util.Log.e("Log", "Unable to logrotate", e);
        }

        return resultCode;
    }

    /**
     * Same steps as doLogRotation, applied to the simplified writer pair and its '.01' backup.
     */
    private static boolean doSimplifiedLogRotation() {
        boolean resultCode = false;
        boolean renamed = true;

        try {
            if (closeSimplifiedFile()) {
                final MdmFileUtils fileUtils = MdmUtils.getAppropriateFileUtils();
                        File oldFile = fileUtils.newFile(getSimplifiedFilePath());
                        File newFile = fileUtils.newFile(getBackupSimplifiedFilePath());
                if (!oldFile.renameTo(newFile)) {
                    android.util.Log.e("Log", "Unable to rename file");
                    renamed = false;
                }

                fos_ = fileUtils.openOutputStream(Utils.getContext(), getSimplifiedFileName(), 32771);
                osw_ = new OutputStreamWriter(fos_);
                resultCode = renamed;
            } else {
                android.util.Log.e("Log", "Unable to close file");
            }
        } catch (Exception e) {
            android.util.Log.e("Log", "Unable to logrotate", e);
        }

        return resultCode;
    }

    /**
     * True when any bit in the argument is also set in optDestination; with the default 3,
     * isDestination(2) is true and isDestination(4) is false.
     */
    public static synchronized boolean isDestination(int destination) {
        return ((Log.optDestination & destination) != 0);
    }

    /**
     * Replaces the whole mask. Files whose bits are now off are closed, while newly enabled files
     * open lazily on their next write.
     */
    public static synchronized void setDestination(int destination) {
        Log.optDestination = destination;

        if (!isDestination(2)) {
            closeFile(); // make sure we closed log file in case writing is disabled after having opened log file
        }

        if (!isDestination(4)) {
            closeSimplifiedFile(); // make sure we closed log file in case writing is disabled after having opened log file
        }
    }

    /**
     * ORs bits in without opening anything; files open on their next write.
     */
    public static synchronized void addDestination(int destination) {
        Log.optDestination |= destination;
    }

    /**
     * Logs at ERROR level through the three-argument e().
     */
    public static int wtf(String tag, String msg, Throwable tr) {
        return e(tag, msg, tr);
    }

    /**
     * Single-argument forms use a fixed default tag; null becomes 'null'. The caller suffix is
     * appended before println, whose 0 or 1 is returned.
     */
    public static int e(String msg) {
        String tag = "Bria";
        if (msg == null) { msg = "null"; }
        return println(android.util.Log.ERROR, tag, msg + getCallerStackStr(0));
    }


    /**
     * A null tag becomes 'null' and an empty tag becomes the default tag; a null message becomes
     * 'null'.
     */
    public static int e(String tag, String msg) {
        if (tag == null) { tag = "null"; }
        else if (tag.length() == 0) { tag = "Bria"; }
        if (msg == null) { msg = "null"; }
        return println(android.util.Log.ERROR, tag, msg + getCallerStackStr(0));
    }

    /**
     * With a throwable, an empty message becomes 'Exception' so the line is not blank before the
     * appended stack trace.
     */
    public static int e(String tag, String msg, Throwable tr) {
        if (tag == null) { tag = "null"; }
        else if (tag.length() == 0) { tag = "Bria"; }
        if (msg == null) { msg = "null";}
        else if (msg.length() == 0) { msg = "Exception"; }
        return println(android.util.Log.ERROR, tag, msg + getCallerStackStr(0) + getExceptionStackStr(tr));
    }

    public static int w(String msg) {
        String tag = "Bria";
        if (msg == null) { msg = "null"; }
        return println(android.util.Log.WARN, tag, msg + getCallerStackStr(0));
    }

    public static int w(String tag, String msg) {
        if (tag == null) { tag = "null"; }
        else if (tag.length() == 0) { tag = "Bria"; }
        if (msg == null) { msg = "null";}
        return println(android.util.Log.WARN, tag, msg + getCallerStackStr(0));
    }

    public static int w(String tag, String msg, Throwable tr) {
        if (tag == null) { tag = "null"; }
        else if (tag.length() == 0) { tag = "Bria"; }
        if (msg == null) { msg = "null";}
        else if (msg.length() == 0) { msg = "Exception"; }
        return println(android.util.Log.WARN, tag, msg + getCallerStackStr(0) + getExceptionStackStr(tr));
    }

    public static int i(String msg) {
        String tag = "Bria";
        if (msg == null) { msg = "null";}
        return println(android.util.Log.INFO, tag, msg + getCallerStackStr(0));
    }

    public static int i(String tag, String msg) {
        if (tag == null) { tag = "null"; }
        else if (tag.length() == 0) { tag = "Bria"; }
        if (msg == null) { msg = "null"; }
        return println(android.util.Log.INFO, tag, msg + getCallerStackStr(0));
    }

    public static int i(String tag, String msg, Throwable tr) {
        if (tag == null) { tag = "null"; }
        else if (tag.length() == 0) { tag = "Bria"; }
        if (msg == null) { msg = "null";}
        else if (msg.length() == 0) { msg = "Exception"; }
        return println(android.util.Log.INFO, tag, msg + getCallerStackStr(0) + getExceptionStackStr(tr));
    }

    public static int d(String msg) {
        String tag = "Bria";

        if (msg == null) { msg = "null"; }
        return println(android.util.Log.DEBUG, tag, msg + getCallerStackStr(0));
    }

    public static int d(String tag, String msg) {
        if (tag == null) { tag = "null"; }
        else if (tag.length() == 0) { tag = "Bria"; }
        if (msg == null) { msg = "null";}
        return println(android.util.Log.DEBUG, tag, msg + getCallerStackStr(0));
    }

    public static int d(String tag, String msg, Throwable tr) {
        if (tag == null) { tag = "null"; }
        else if (tag.length() == 0) { tag = "Bria"; }
        if (msg == null) { msg = "null"; }
        else if (msg.length() == 0) { msg = "Exception"; }
        return println(android.util.Log.DEBUG, tag, msg + getCallerStackStr(0) + getExceptionStackStr(tr));
    }

    public static int v(String tag, String msg) {
        if (tag == null) { tag = "null"; }
        else if (tag.length() == 0) { tag = "Bria"; }

        if (msg == null) { msg = "null";}
        return println(android.util.Log.VERBOSE, tag, msg + getCallerStackStr(0));
    }

    /**
     * Maps native level numbers: 0 and 1 to ERROR, 2 to WARN, 3 to INFO, 4 to DEBUG, and anything
     * else stays VERBOSE. Every message goes to println under a fixed tag.
     */
    public static void logNative(int paramInteger, String paramString) {
        if (paramString == null) { paramString = "null"; }

        int priority = android.util.Log.VERBOSE;
        switch (paramInteger) {
            case 0:
            case 1:
                priority = android.util.Log.ERROR; break;
            case 2: priority = android.util.Log.WARN; break;
            case 3: priority = android.util.Log.INFO; break;
            case 4:	priority = android.util.Log.DEBUG; break;
        }

        // Not synchronized itself; println and printlnSimplified each take the lock separately, so
        // another thread's entry can land between the two writes.
        Log.println(priority, "BriaStack", paramString);

        // Only messages passing the filter go to the simplified log file
        if (isDestination(4)) {
            if (SimplifiedLogFilter.filterPasses(paramString)) {
                Log.printlnSimplified(priority, "Log", paramString);
            }
        }
    }
}
