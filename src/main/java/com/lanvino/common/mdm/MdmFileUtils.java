package com.lanvino.common.mdm;

/*
 * Defines the operations expected for the file utils within the app where app data stored 
 * must be handled in a secure manner when mobile device management is applied.
 */
public interface MdmFileUtils {
	
	/**
	 * MdmUtils.getAppropriateFileUtils picks the implementation: GDFileUtils in Good Dynamics
	 * builds, NoMdmFileUtils otherwise. Callers should go through this interface so both builds
	 * behave the same.
	 */
	public java.io.File newFile(String path);
	public java.io.File newFile(java.io.File dir, String name);
	public java.io.OutputStream getFileOutputStream(String path) throws java.io.FileNotFoundException;
	public java.io.OutputStream getFileOutputStream(java.io.File file) throws java.io.FileNotFoundException;
	public java.io.InputStream openInputStream(android.content.Context context, String fileName) throws java.io.FileNotFoundException;
	public java.io.OutputStream openOutputStream(android.content.Context context, String fileName, int mode) throws java.io.FileNotFoundException;
	public java.io.InputStream getFileInputStream(java.io.File file) throws java.io.FileNotFoundException;
}
