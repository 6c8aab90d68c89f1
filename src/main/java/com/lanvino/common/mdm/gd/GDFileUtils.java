package com.lanvino.common.mdm.gd;

import android.content.Context;

import com.lanvino.common.mdm.MdmFileUtils;
import com.solmetro.gd.file.File;
import com.solmetro.gd.file.FileInputStream;
import com.solmetro.gd.file.FileOutputStream;
import com.solmetro.gd.file.GDFileSystem;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * File access inside the Good Dynamics secure container. Context file names are opened through
 * GDFileSystem, so they name the same container files as paths in the app's files directory.
 */
public class GDFileUtils implements MdmFileUtils {

	@Override
	public java.io.File newFile(String path) {
		return new File(path);
	}

	@Override
	public java.io.File newFile(java.io.File dir, String name) {
		return new File(dir, name);
	}

	@Override
	public OutputStream getFileOutputStream(String path) throws FileNotFoundException {
		return new FileOutputStream(path);
	}

	@Override
	public OutputStream getFileOutputStream(java.io.File file) throws FileNotFoundException {
		return new FileOutputStream(file.getPath());
	}

	@Override
	public InputStream openInputStream(Context context, String fileName) throws FileNotFoundException {
		return GDFileSystem.openFileInput(fileName);
	}

	@Override
	public OutputStream openOutputStream(Context context, String fileName, int mode) throws FileNotFoundException {
		return GDFileSystem.openFileOutput(fileName, mode);
	}

	@Override
	public InputStream getFileInputStream(java.io.File file) throws FileNotFoundException {
		return new FileInputStream(file);
	}
}
