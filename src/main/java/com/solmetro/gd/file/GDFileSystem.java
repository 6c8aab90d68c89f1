package com.solmetro.gd.file;

import com.solmetro.gd.ndkproxy.file.GDFileSystemImpl;
import com.solmetro.gd.state.ContainerState;

import java.io.FileNotFoundException;

/**
 * Abstraction for file system
 */
public class GDFileSystem {
    
    /**
     * This mode value(0) as argument in <code>openFileOutput</code> corresponds to 
     * "rw-------" permission access where the file can only be accessed to the calling application
     */
    public static final int MODE_PRIVATE = 0;
    
    /**
     * This mode value(32768) as argument in <code>openFileOutput</code> means 
     * data is appended to the file if it exists.
     */
    public static final int MODE_APPEND = 32768;

    /** 
     * Private Constructor for GD file system. 
     */
    private GDFileSystem() {}

    /**
     * Exports the log file to the files folder unless the container has been wiped.
     */
    public static void exportLogFileToFilesFolder() {
        // The wipe state here comes from ContainerState, not GDActivitySupport as in the File and
        // stream classes. Log export and upload are skipped without error when wiped, while the
        // open methods throw.
        if (!ContainerState.getInstance().isWiped()) {
            GDFileSystemImpl.exportLogs();
        }
    }

    /**
     * Returns the absolute path of the encrypted file for the given path.
     * 
     * @param path Path to original file
     * @return Absolute path to encrypted file
     */
    public static String getAbsoluteEncryptedPath(String path) {
        return GDFileSystemImpl.getAbsoluteEncryptedPath(path);
    }

    /**
     * Opens a file in internal storage for reading.
     * 
     * @param name is file name
     * @return file input stream
     */
    public static FileInputStream openFileInput(String name) throws FileNotFoundException {
        // The check runs before delegating so no stream is created for a wiped container.
        // FileNotFoundException is the exception the method declares.
        if (ContainerState.getInstance().isWiped()) {
            throw new FileNotFoundException("container has been wiped");
        }
        return GDFileSystemImpl.openInputStream(name);
    }

    /**
     * Creating a file in internal storage
     * @param name is file name
     * @param mode is the mode of permission used in file creation
     * @return file output stream
     */
    public static FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
        if (ContainerState.getInstance().isWiped()) {
            throw new FileNotFoundException("container has been wiped");
        }
        // The mode is passed through unchecked. MODE_PRIVATE is 0 and MODE_APPEND is 32768
        // (0x8000), the same values as Android's Context constants. Because MODE_APPEND is a
        // single bit, MODE_PRIVATE | MODE_APPEND is still 32768.
        return GDFileSystemImpl.openOutputStream(name, mode);
    }

    /**
     * Uploads the logs unless the container has been wiped.
     */
    public static void uploadLogs() {
        if (!ContainerState.getInstance().isWiped()) {
            GDFileSystemImpl.uploadLogs();
        }
    }
}
