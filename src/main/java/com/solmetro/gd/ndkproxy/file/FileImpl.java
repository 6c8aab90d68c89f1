/*
 * Maps java.io.File operations onto the secure container. Every query or change to content,
 * attributes or permissions builds a plain File at GDFileSystemImpl's encrypted path for getPath()
 * and delegates to it. Path strings stay as the caller gave them. Listings take names from the
 * stored directory and wrap each one as com.solmetro.gd.file.File under the caller's path. Temp
 * files are created in the stored directory and returned under the caller's directory.
 */
package com.solmetro.gd.ndkproxy.file;

import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A path in the secure container. The path itself, its name, parent and forms are those of the
 * given path; what the path holds is kept at the container's encrypted path for it.
 */
public final class FileImpl extends java.io.File {

    public FileImpl(String path) {
        super(path);
    }

    /**
     * Worked out from getPath() on every call, with nothing cached. For example, new
     * FileImpl("/docs/a.txt").exists() checks the encrypted path for "/docs/a.txt".
     */
    private java.io.File stored() {
        return new java.io.File(GDFileSystemImpl.getAbsoluteEncryptedPath(getPath()));
    }

    public static java.io.File createTempFile(String prefix, String suffix) throws IOException {
        return createTempFile(prefix, suffix, null);
    }

    /** Without a directory the file goes to the container's "/tmp". */
    public static java.io.File createTempFile(String prefix, String suffix, java.io.File directory) throws IOException {
        // mkdirs creates the stored form of the directory first, because File.createTempFile
        // throws when its directory does not exist.
        final FileImpl dir = new FileImpl(directory == null ? "/tmp" : directory.getPath());
        dir.mkdirs();
        // File.createTempFile picks a unique name inside the stored directory. Only that name is
        // kept and joined to the caller's directory; with a null directory the result is "/tmp/"
        // plus the generated name.
        final java.io.File stored = java.io.File.createTempFile(prefix, suffix, dir.stored());
        return new com.solmetro.gd.file.File(dir.getPath(), stored.getName());
    }

    public static java.io.File[] listRoots() {
        // The container root "/" is the only root returned.
        return new java.io.File[] { new com.solmetro.gd.file.File("/") };
    }

    @Override
    public boolean canExecute() {
        return stored().canExecute();
    }

    @Override
    public boolean canRead() {
        return stored().canRead();
    }

    @Override
    public boolean canWrite() {
        return stored().canWrite();
    }

    @Override
    public boolean createNewFile() throws IOException {
        return stored().createNewFile();
    }

    @Override
    public boolean delete() {
        return stored().delete();
    }

    @Override
    public void deleteOnExit() {
        stored().deleteOnExit();
    }

    @Override
    public boolean exists() {
        return stored().exists();
    }

    @Override
    public long getFreeSpace() {
        return stored().getFreeSpace();
    }

    @Override
    public long getTotalSpace() {
        return stored().getTotalSpace();
    }

    @Override
    public long getUsableSpace() {
        return stored().getUsableSpace();
    }

    @Override
    public boolean isDirectory() {
        return stored().isDirectory();
    }

    @Override
    public boolean isFile() {
        return stored().isFile();
    }

    @Override
    public long lastModified() {
        return stored().lastModified();
    }

    @Override
    public long length() {
        return stored().length();
    }

    @Override
    public String[] list() {
        // Returns the stored directory's entries, or null when the stored path is not a readable
        // directory, as java.io.File.list does.
        return stored().list();
    }

    /** The filter sees the names with the directory the caller asked about. */
    public String[] list(FilenameFilter filter, java.io.File directory) {
        final String[] names = list();
        // A null from list is passed through, and a null filter returns every name.
        if (names == null || filter == null) {
            return names;
        }
        final List<String> accepted = new ArrayList<String>();
        for (String name : names) {
            // The filter receives the directory argument, not this object, so it sees the
            // directory the caller asked about.
            if (filter.accept(directory, name)) {
                accepted.add(name);
            }
        }
        return accepted.toArray(new String[accepted.size()]);
    }

    @Override
    public java.io.File[] listFiles() {
        return listFiles((FileFilter) null);
    }

    @Override
    public java.io.File[] listFiles(FileFilter filter) {
        final String[] names = list();
        if (names == null) {
            return null;
        }
        final List<java.io.File> files = new ArrayList<java.io.File>();
        for (String name : names) {
            // Each entry is built under the caller's path, not the stored one, and the filter
            // tests that file.
            final java.io.File file = new com.solmetro.gd.file.File(getPath(), name);
            if (filter == null || filter.accept(file)) {
                files.add(file);
            }
        }
        return files.toArray(new java.io.File[files.size()]);
    }

    public java.io.File[] listFiles(FilenameFilter filter, java.io.File directory) {
        // Filtering happens by name in list(filter, directory); the names left are then wrapped
        // under this path.
        final String[] names = list(filter, directory);
        if (names == null) {
            return null;
        }
        final java.io.File[] files = new java.io.File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new com.solmetro.gd.file.File(getPath(), names[i]);
        }
        return files;
    }

    @Override
    public boolean mkdir() {
        return stored().mkdir();
    }

    @Override
    public boolean mkdirs() {
        return stored().mkdirs();
    }

    @Override
    public boolean renameTo(java.io.File dest) {
        // The destination is mapped to its stored path as well, so both ends of the rename are
        // inside the container.
        return stored().renameTo(new FileImpl(dest.getPath()).stored());
    }

    @Override
    public boolean setExecutable(boolean executable) {
        // Like java.io.File's one-argument setters, this passes ownerOnly as true; the other
        // one-argument setters below do the same.
        return stored().setExecutable(executable, true);
    }

    /**
     * Does the same as setExecutable(boolean), under an owner-only name; setReadableForOwner and
     * setWritableForOwner match their setters in the same way.
     */
    public boolean setExecutableForOwner(boolean executable) {
        return stored().setExecutable(executable, true);
    }

    @Override
    public boolean setExecutable(boolean executable, boolean ownerOnly) {
        return stored().setExecutable(executable, ownerOnly);
    }

    @Override
    public boolean setReadable(boolean readable) {
        return stored().setReadable(readable, true);
    }

    public boolean setReadableForOwner(boolean readable) {
        return stored().setReadable(readable, true);
    }

    @Override
    public boolean setReadable(boolean readable, boolean ownerOnly) {
        return stored().setReadable(readable, ownerOnly);
    }

    @Override
    public boolean setWritable(boolean writable) {
        return stored().setWritable(writable, true);
    }

    public boolean setWritableForOwner(boolean writable) {
        return stored().setWritable(writable, true);
    }

    @Override
    public boolean setWritable(boolean writable, boolean ownerOnly) {
        return stored().setWritable(writable, ownerOnly);
    }

    @Override
    public boolean setLastModified(long time) {
        return stored().setLastModified(time);
    }

    @Override
    public boolean setReadOnly() {
        return stored().setReadOnly();
    }
}
