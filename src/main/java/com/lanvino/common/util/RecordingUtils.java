/*
 * Manages WAV call recordings kept in a folder named after the application under external storage,
 * built by chaining getExternalStoragePath, getRecordingFolder and getAbsolutePath. A recording is
 * written first as rec_temp_<sid>.wav and later renamed by renameTempFile to its final
 * rec_<id>.wav name. viewAll and deleteAll list the folder and show a toast when it is empty, or a
 * dialog otherwise. Bulk deletion skips temp files, so deleteTempFiles removes those separately.
 * The only shared static state is the size formatter.
 */
package com.lanvino.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;

public class RecordingUtils {

	/**
	 * Groups digits with commas and appends a literal " KB"; callers divide bytes by 1024 first,
	 * so 2,500,000 bytes gives 2441 after integer division and prints as "2,441 KB".
	 */
	private static final DecimalFormat sSizeFmt = new DecimalFormat("###,###,### KB");

	/**
	 * Returns null when the folder is missing or listing throws, so every caller checks for null
	 * before using the length.
	 */
	public static File[] getRecordingFiles() {
		File[] files = null;
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// The prefix test also matches in-progress rec_temp_ files, so callers must filter
				// those out themselves where needed.
				return (filename.startsWith("rec_") && filename.endsWith(".wav"));
			}
		}; 
		File f = new File(getRecordingFolder());
		if (f.isDirectory()) {
			try {
				files = f.listFiles(filter);
			} catch (Exception e) {
				// do nothing
			}
		}
		return files;
	}

	/**
	 * Requires a non-null array; the callers only reach this after their null and empty checks.
	 */
	private static long getTotalSizeBytes(File[] files) {
		long size = 0;
		for (File f : files)
			size += f.length();
		return size;
	}

	/**
	 * Returns a localized summary of the deletions rather than a status flag.
	 */
	private static String deleteFiles(File[] files) {
		Log.d("RecordingUtils", "deleteFiles()");
		int numFailures = 0;
		int numSuccess = 0;
		boolean success;
		for (File f: files) {
			// Temp files belong to a recording in progress; they are skipped and counted as
			// neither a success nor a failure.
			if (f.getName().startsWith("rec_temp_"))
				continue;
			try {
				Log.d("RecordingUtils", "Deleting file: " + f.getPath());
				success = f.delete();
			} catch (Exception e) {
				Log.e("RecordingUtils", "Unable to delete file: " + f.getName());
				success = false;
			}
			if (success)
				numSuccess++;
			else
				numFailures++;
		}
		StringBuilder sb = new StringBuilder();
		sb.append( String.format(Utils.getResourceString("msgDeletedRecordings"), numSuccess) );
		// The failure sentence is added only when at least one delete failed, so a fully
		// successful run shows a single line.
		if (numFailures != 0) {
			sb.append("\n");
			sb.append( String.format(Utils.getResourceString("msgFailedToDeleteRecordings"), numFailures) );
		}
		return sb.toString();
	}

	private static void showNotification(Context context, String msg) {
		Toast t = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}

	public static String getExternalStoragePath() {
		String path = "";
		path = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Falls back to a fixed path if the platform returns an empty string.
		if (TextUtils.isEmpty(path))
			path = "/sdcard";
		return path;
	}

	/**
	 * Checks that the storage root is writable, not the recording folder, which may not exist yet.
	 */
	public static boolean isStorageAvailable() {
		File f = new File(getExternalStoragePath());
		return f.canWrite();
	}

	public static String getAppFolderName() {
		return Utils.getApplicationName();
	}

	public static String getRecordingFolder() {
		return getExternalStoragePath() + File.separatorChar + getAppFolderName();
	}

	public static String getAbsolutePath(String fileName) {
		return getRecordingFolder() + File.separatorChar + fileName;
	}

	/**
	 * Returns true if the folder already exists. mkdir creates only the last path segment, so the
	 * storage root must already exist.
	 */
	public static boolean createRecordingFolder() {
		boolean ok = false;
		File f = new File(getRecordingFolder());
		try {
			ok = f.isDirectory();
			if (!ok) {
				Log.d("RecordingUtils", "Creating folder: " + f.getPath());
				ok = f.mkdir();
			}
		} catch (Exception e) {
			ok = false;
		}
		if (!ok) {
			Log.e("RecordingUtils", "Unable to create folder: " + f.getPath());
		}
		return ok;
	}

	/**
	 * Reports success when there is no folder to remove. Deleting a directory only succeeds when
	 * it is empty, so a leftover temp file makes this fail and log an error.
	 */
	public static boolean removeRecordingFolder() {
		boolean ok = false;
		File f = new File(getRecordingFolder());
		try {
			if (!f.isDirectory()) {
				ok = true;
			} else {
				Log.d("RecordingUtils", "Removing folder: " + f.getPath());
				ok = f.delete();
			}
		} catch (Exception e) {
			ok = false;
		}
		if (!ok) {
			Log.e("RecordingUtils", "Unable to remove folder: " + f.getPath());
		}
		return ok;
	}

	public static boolean viewAll(Context context) {
		boolean ok = false;
		Log.d("RecordingUtils", "viewAll()");
		File files[] = getRecordingFiles();
		// A null listing and an empty listing are handled the same way: the user sees a toast and
		// the method returns false.
		int numFiles = (files != null) ? files.length : 0;
		if (numFiles == 0) {
			showNotification(context, Utils.getResourceString("msgNoRecordingsAvailable"));
		} else {
			// build message
			String size = sSizeFmt.format(getTotalSizeBytes(files)/1024);
			StringBuilder sb = new StringBuilder();
			// Line breaks are written as <br> because the text goes through Html.fromHtml below; a
			// plain newline alone would not produce a line break there.
			sb.append(getRecordingFolder() + ":<br>\n<br>\n");
			for (File f : files) {
				// Each entry is a file: link labelled with the file name, followed by its size in
				// KB.
				sb.append("<a href=\"file:" + f.getPath() + "\">" + f.getName() + "</a> ");
				sb.append(sSizeFmt.format(f.length()/1024) + "<br>\n");
			}
			sb.append("<br>\n").append(String.format(Utils.getResourceString("msgTotalRecordings"), numFiles, size));
			String title = Utils.getResourceString("tViewRecordings");
			// create and show dialog
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(Utils.getResourceLayoutId("view_recordings"), null);
			FrameLayout frame = new FrameLayout(context);
			frame.addView(view);	// add layout to memory
			TextView tv = (TextView) view.findViewById(Utils.getResourceId("tvViewRecordings"));
			tv.setTypeface(Typeface.MONOSPACE);
			tv.setText(Html.fromHtml(sb.toString()), TextView.BufferType.SPANNABLE);
			// The view is detached again before setView, because a view can belong to only one
			// parent at a time.
			frame.removeView(view);	// release from memory
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title)
            .setView(view)
            .setCancelable(true)
            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                // The empty listener leaves it to the neutral button's default behaviour, which
                // dismisses the dialog.
                public void onClick(DialogInterface dialog, int id) {
                }
            });
			AlertDialog dialog = builder.create();
			dialog.show();
			// True means the dialog was shown, not that the user has read or closed it.
			ok = true;
		}	
		return ok;
	}

	public static boolean deleteAll(Context context) {
		boolean ok = false;
		Log.d("RecordingUtils", "deleteAll()");
		File files[] = getRecordingFiles();
		int numFiles = (files != null) ? files.length : 0;
		if (numFiles == 0) {
			showNotification(context, Utils.getResourceString("msgNoRecordingsAvailable"));
		} else {
			// build messages
			String size = sSizeFmt.format(getTotalSizeBytes(files)/1024);
			String msg1 = String.format(Utils.getResourceString("msgTotalRecordings"), numFiles, size);
			String msg2 = Utils.getResourceString("msgAreYouSureToDeleteAll");
			String title = Utils.getResourceString("tDeleteRecordings");
			// create and show dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title)
            .setMessage(msg1 + "\n\n" + msg2)
            .setCancelable(true)
            .setPositiveButton(Utils.getResourceString("tYes"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// The folder is listed again at click time because files may have changed
                	// while the dialog was open.
                	File[] recordingFiles = RecordingUtils.getRecordingFiles();
                	int n = recordingFiles != null ? recordingFiles.length : 0;
                	if (n != 0) {
                		String result = RecordingUtils.deleteFiles(recordingFiles);
                		// The toast uses the context returned by Utils.getContext() instead of the
                		// dialog's context.
                		RecordingUtils.showNotification(Utils.getContext(), result);
                	}
                	// This runs even when no files remained, so an empty folder is still removed.
                	RecordingUtils.removeRecordingFolder();
                }      
            })
            .setNegativeButton(Utils.getResourceString("tNo"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
               		// user pressed cancel, do nothing
                }
            });
			AlertDialog dialog = builder.create();
			dialog.show();			
			ok = true;
		}
		return ok;
	}

	// temporary file name when recording is in progress
    public static String getTempFileName(int sid) {
    	// The sid lets several recordings run at once without sharing a temp file; deleteTempFiles
    	// only clears sids 0 to 3.
    	return ("rec_temp_" + sid + ".wav");
    }

    // temporary file absolute path when recording is in progress
    public static String getTempFileAbsolutePath(int sid) {
    	return getAbsolutePath(getTempFileName(sid));
    }

	public static String getFileNameFromCallLogId(int id) {
		// The final name matches the listing filter, so renamed recordings appear in viewAll and
		// deleteAll.
		return "rec_" + id + ".wav";
	}

	/**
	 * Returns false when the new name is empty, when no temp file exists for the sid, or when the
	 * rename fails.
	 */
	public static boolean renameTempFile(int sid, String newFileName) {
		boolean ok = false;
		if (TextUtils.isEmpty(newFileName)) {
			Log.e("RecordingUtils", "newFileName is empty");
			return ok;
		}
		try {
			String srcAbsPath = getTempFileAbsolutePath(sid);
			String dstAbsPath = getAbsolutePath(newFileName);
			File srcFile = new File(srcAbsPath);
			File dstFile = new File(dstAbsPath);
			if (srcFile.isFile()) {
				ok = srcFile.renameTo(dstFile);
				if (!ok) {
					Log.e("RecordingUtils", "Unable to rename recording file: " + srcFile.getName());
				}
			}
		} catch (Exception e) {
			Log.e("RecordingUtils", "Unable to rename recording file", e);
		}
		return ok;
	}

	public static boolean fileExists(String fileName) {
		boolean ok = false;
		// An empty name is rejected before building a path, because otherwise the path would point
		// to the folder itself.
		if (!TextUtils.isEmpty(fileName)) {
			String absPath = getAbsolutePath(fileName);
			File f = new File(absPath);
			try {
				ok = f.isFile();
			} catch (Exception e) {
				// do nothing
			}
		}
		return ok;
	}

	/**
	 * Returns false both when the file is absent and when deletion fails, so callers cannot tell
	 * these cases apart.
	 */
	public static boolean deleteFile(String fileName) {
		boolean ok = false;
		if (!TextUtils.isEmpty(fileName)) {
			String absPath = getAbsolutePath(fileName);
			File f = new File(absPath);
			try {
				if (f.isFile()) {
					ok = f.delete();
				}
			} catch (Exception e) {
				// do nothing
			}
		}
		return ok;
	}

	/**
	 * Silent variant with no dialog or toast. The summary from deleteFiles is discarded, and the
	 * folder is only removed when there were files to delete.
	 */
	public static void deleteAllRecordings(boolean deleteFolder) {
		Log.d("RecordingUtils", "deleteAllRecordings()");
		if (!isStorageAvailable()) {
			return;
		}
		File[] files = getRecordingFiles();
		int numFiles = (files != null) ? files.length : 0;
		if (numFiles == 0) {
			return;
		}
		Log.d("RecordingUtils", "Deleting " + numFiles + " recording files");
		deleteFiles(files);
		if (deleteFolder)
			RecordingUtils.removeRecordingFolder();
	}

	/**
	 * Removes the folder along with the files by default.
	 */
	public static void deleteAllRecordings() {
		deleteAllRecordings(true);
	}

	public static void deleteTempFiles() {
		Log.d("RecordingUtils", "deleteTempFiles()");
		if (!isStorageAvailable()) {
			return;
		}
		// Covers only sids 0 to 3, the temp files that bulk deletion deliberately skips.
		for (int i=0; i<4; ++i) {
			RecordingUtils.deleteFile(getTempFileName(i));
		}
	}

}
