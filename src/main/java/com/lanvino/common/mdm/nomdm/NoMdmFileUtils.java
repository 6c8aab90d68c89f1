package com.lanvino.common.mdm.nomdm;

import android.content.Context;

import com.lanvino.common.mdm.MdmFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Plain Android file access, for builds without MDM.
 */
public class NoMdmFileUtils implements MdmFileUtils {

	@Override
	public File newFile(String path) {
		return new File(path);
	}

	@Override
	public File newFile(File dir, String name) {
		return new File(dir, name);
	}

	@Override
	public OutputStream getFileOutputStream(String path) throws FileNotFoundException {
		return new FileOutputStream(path);
	}

	@Override
	public OutputStream getFileOutputStream(File file) throws FileNotFoundException {
		return new FileOutputStream(file);
	}

	@Override
	public InputStream openInputStream(Context context, String fileName) throws FileNotFoundException {
		return context.openFileInput(fileName);
	}

	@Override
	public OutputStream openOutputStream(Context context, String fileName, int mode) throws FileNotFoundException {
		// Since Android 7 an application's files can no longer be opened to the world: the log
		// files ask for that (modes 3, 32771) and are kept private instead.
		return context.openFileOutput(fileName, mode & ~(Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE));
	}

	@Override
	public InputStream getFileInputStream(File file) throws FileNotFoundException {
		return new FileInputStream(file);
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 */
	public boolean deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		return file.delete();
	}
}
