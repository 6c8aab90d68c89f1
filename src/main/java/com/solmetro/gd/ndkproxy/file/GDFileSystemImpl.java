/*
 * Exposes static entry points for app file access and log handling. Streams are opened in Java,
 * while log export, log upload, encrypted-path lookup and backup listing go to native methods.
 * Every native call except the backup listing runs while holding
 * NativeExecutionHandler.nativeLock, so those calls never overlap one another.
 */
package com.solmetro.gd.ndkproxy.file;

import com.solmetro.gd.context.AppContextManager;
import com.solmetro.gd.file.FileInputStream;
import com.solmetro.gd.file.FileOutputStream;
import com.solmetro.gd.ndkproxy.NativeExecutionHandler;

import java.io.FileNotFoundException;

public final class GDFileSystemImpl {

	private static native void NDK_exportLogFileToDataFolder(String str);
	private static native String[] NDK_backupList(String paths[]); 
	private static native String NDK_getAbsoluteEncryptedPath(String path);
	private static native void NDK_uploadLogs();

	public static FileInputStream openInputStream(String path)
	        throws FileNotFoundException {
		return new FileInputStream(path);
	}

	/**
	 * Any mode with the 32768 bit set appends, also when combined with other flags.
	 */
	public static FileOutputStream openOutputStream(String path, int mode)
			throws FileNotFoundException {
		// 32768 is Context.MODE_APPEND
		return new FileOutputStream(path, (mode & 32768) != 0);
	}

	public static void exportLogs() {
		synchronized(NativeExecutionHandler.nativeLock) {
			AppContextManager.getInstance();
			// The context must be initialized before its files directory is read and handed to
			// native code.
			AppContextManager.ensureInitialized();
			String appInternalFolder = AppContextManager.getInstance().getContext().getFilesDir().getPath().toString();
			// Prints the same files-directory path that the next call passes to native code.
			System.out.println("##" + appInternalFolder);
			NDK_exportLogFileToDataFolder(AppContextManager.getInstance().getContext().getFilesDir().getPath().toString());
		}
	}
	
	public static String[] backup(String... nonBackupFiles){
		// Called with no arguments, the varargs array is empty, not null.
		return NDK_backupList(nonBackupFiles);
	}

	public static String getAbsoluteEncryptedPath(String obfuscatedPath) {
		synchronized (NativeExecutionHandler.nativeLock) {
			return NDK_getAbsoluteEncryptedPath(obfuscatedPath);
		}
	}

	public static void uploadLogs() {
		synchronized (NativeExecutionHandler.nativeLock) {
			NDK_uploadLogs();
		}
	}
}
