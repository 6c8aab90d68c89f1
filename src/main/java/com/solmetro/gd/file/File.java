package com.solmetro.gd.file;

import com.solmetro.gd.ndkproxy.GDActivitySupport;
import com.solmetro.gd.ndkproxy.file.FileImpl;

import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * An abstract representation of file and directory pathnames. User interfaces
 * and operating systems use system-dependent pathname strings to name files and
 * directories. This class presents an abstract, system-independent view of
 * hierarchical pathnames. An abstract pathname has two components:
 * <ol>
 * <li>An optional system-dependent prefix string, such as a disk-drive
 * specifier, <code>"/"</code> for the UNIX root directory, or
 * <code>"\\\\"</code> for a Microsoft Windows UNC pathname, and
 * <li>A sequence of zero or more string names. The first name in an abstract
 * pathname may be a directory name or, in the case of Microsoft Windows UNC
 * pathnames, a hostname. Each subsequent name in an abstract pathname denotes a
 * directory. The last name in an abstract pathname may denote a directory or
 * file.
 * </ol>
 * An abstract pathname is absolute if it can be used to locate a file without
 * reference to other information. The conversion of a pathname string to or
 * from an abstract pathname is inherently system-dependent. When an abstract
 * pathname is converted into a pathname string, each name is separated from the
 * next by a single copy of the default separator character.
 * <p>
 */
public class File extends java.io.File {

    /**
     * Static method createTempFile.
     * 
     * @param prefix  the prefix of file name
     * @param suffix  the suffix of file name
     * @return  The File object.
     * @exception IOException Problem creating file.
     */
    public static java.io.File createTempFile(String prefix, String suffix)
            throws IOException {
        // The wipe check runs before the delegate, so no temporary file is created inside a wiped
        // container. Callers get an IOException, not a null result.
        if (GDActivitySupport.isWiped()) {
            throw new IOException("container has been wiped");
        }
        return FileImpl.createTempFile(prefix, suffix);
    }

    /**
     * Static method createTempFile.
     * 
     * @param prefix  the prefix of file name
     * @param suffix  the suffix of file name
     * @param directory  the directory to place temporary file into
     * 
     * @return  The File object.
     * @exception IOException Problem creating file.
     */
    public static java.io.File createTempFile(String prefix, String suffix,
            java.io.File directory)
            throws IOException {
        // Same guard as the two-argument overload. The directory argument is not looked at when
        // the container is wiped.
        if (GDActivitySupport.isWiped()) {
            throw new IOException("container has been wiped");
        }
        return FileImpl.createTempFile(prefix, suffix, directory);
    }

    /**
     * Static method listRoots
     * 
     * @return the file system roots, or an empty array if the container has been wiped
     */
    public static java.io.File[] listRoots() {
        // A wiped container gets the shared empty array instead of null, so callers can iterate
        // the result without a null check.
        return GDActivitySupport.isWiped() ? EMPTY_FILES : FileImpl.listRoots();
    }

    /**
     * A zero-length array has no elements to change, so one instance of each is shared by every
     * wiped-container return from list, listFiles and listRoots. These fields are set when the
     * class is initialised, which happens before listRoots can run, even though they are declared
     * after it.
     */
    private static final String[] EMPTY_NAMES = new String[] {};
    private static final File[] EMPTY_FILES = new File[] {};

    /**
     * Every operation goes to this delegate, not to the inherited java.io.File state. It stays
     * null if the container was already wiped when the object was built, and it is never
     * reassigned, so such an instance returns its wiped fallback value for every query. Instances
     * built before a wipe still hold a delegate, which is why each method also re-checks isWiped
     * on every call.
     */
    private FileImpl impl = null;

    /**
     * Constructor for GD file.
     * 
     * @param directory The absolute path of the directory portion of the path
     *            to this file
     * @param child The path of this file relative to the
     *            <code>directory</code> parameter
     */
    public File(java.io.File directory, String child) {
        // The parts are joined with a literal "/", not the platform separator. For example, a
        // directory of "/data/app" and a child of "notes.txt" give "/data/app/notes.txt". A null
        // directory throws NullPointerException before the other constructor runs.
        this(directory.getPath() + "/" + child);
    }

    /**
     * Constructor for GD file.
     * 
     * @param path The absolute path to this file
     */
    public File(String path) {
        // The language requires the superclass to be built first, so the inherited java.io.File
        // holds the path even when no delegate is created.
        super(path);

        // The wiped state is read only once here. If the container is wiped later, impl stays set
        // and the per-method checks take over.
        if (!GDActivitySupport.isWiped()) {
            impl = new FileImpl(path);
        }
    }

    /**
     * Constructor for GD file.
     * 
     * @param directory The absolute path of the directory portion of the path to
     *            this file
     * @param child The path of this file relative to the
     *            <code>directory</code> parameter
     */
    public File(String directory, String child) {
        // Joined with "/" like the java.io.File overload: "/data/app" and "notes.txt" give
        // "/data/app/notes.txt".
        this(directory + "/" + child);
    }

    /**
     * Constructor for GD file.
     * 
     * @param uri A URI that points to a file
     */
    public File(URI uri) {
        this(uri.getPath());
    }

    /**
     * Returns a flag indicating whether the file can be executed.
     * 
     * @return a flag indicating whether the file can be executed.
     */
    @SuppressWarnings("boxing")
    @Override
    public boolean canExecute() {
        // This null-or-wiped guard is repeated in each query below. The fallback it returns
        // (false, 0, 0L, "", null or an empty array) is exactly what callers see for a wiped
        // container, so changing a fallback changes observable behaviour.
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? false : this.impl.canExecute();
    }

    /**
     * Returns a flag indicating whether the file can be read.
     * 
     * @return a flag indicating whether the file can be read.
     */
    @Override
    public boolean canRead() {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? false : this.impl.canRead();
    }

    /**
     * Returns a flag indicating whether the file can be written.
     * 
     * @return a flag indicating whether the file can be written.
     */
    @Override
    public boolean canWrite() {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? false : this.impl.canWrite();
    }

    /**
     * Compares this <code>File</code> with another
     * 
     * @param f The <code>File</code> to be compared with this one
     * 
     * @return A negative/zero/positive integer if this <code>File</code> 
     *         comes before/same/after <code>file</code>.
     */
    @Override
    public int compareTo(java.io.File f) {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? 0 : this.impl.compareTo(f);
    }

    /**
     * Attempts to atomically create a new, empty file named by this abstract 
     * pathname if and only if a file with this name does not yet exist.
     * 
     * @return <code>true</code> if the named file does not exist and was 
     * successfully created; <code>false</code> if the named file already exists
     */
    @Override
    public boolean createNewFile() throws IOException {
        // Unlike most methods here, this one throws instead of returning false, because false is
        // documented to mean the file already exists.
        if (this.impl != null && !GDActivitySupport.isWiped()) {
            return this.impl.createNewFile();
        } else {
            throw new IOException("container has been wiped");
        }
    }

    /**
     * Deletes file
     * 
     * @return delete status.
     */
    @Override
    public boolean delete() {
        // A failed delete and a wiped container both give false. Callers cannot tell them apart
        // from the result.
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? false : this.impl.delete();
    }

    /**
     * Delete on exit
     */
    @Override
    public void deleteOnExit() {
        // When the container is wiped or there is no delegate, the request is dropped without
        // error and nothing is registered for exit.
        if (this.impl != null && !GDActivitySupport.isWiped()) {
            this.impl.deleteOnExit();
        }
    }

    /**
     * Tests this abstract pathname for equality with the given object. Returns
     * <code>true</code> if and only if the argument is not <code>null</code>
     *        and is a abstract pathname that denotes the same file or directory
     *        as this abstract pathname
     * 
     * @param o The object to be compared with this <code>File</code> 
     * @return <code>true</code> if and only if the objects are the same 
     */
    @Override
    public boolean equals(Object o) {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? false : this.impl.equals(o);
    }

    /**
     * Tests whether the file denoted by this abstract pathname exists.
     * 
     * @return <code>true</code> if and only if the file or directory denoted by
     *         this abstract pathname exists; <code>false</code> otherwise
     */
    @Override
    public boolean exists() {
        // After a wipe, exists is false even for files created earlier. Create-if-missing code
        // will then call createNewFile, which throws.
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? false : this.impl.exists();
    }

    /**
     * Returns the absolute form of this abstract pathname. 
     * 
     * @return The absolute abstract pathname denoting the same file or directory 
     *         as this abstract pathname
     */
    @Override
    public java.io.File getAbsoluteFile() {
        // After a wipe this returns null, not a File for the inherited path. Callers chaining
        // calls on the result get a NullPointerException.
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? null : this.impl.getAbsoluteFile();
    }

    /**
     * Returns the absolute pathname string of this abstract pathname.
     * 
     * @return The absolute pathname string denoting the same file or directory 
     *         as this abstract pathname
     */
    @Override
    public String getAbsolutePath() {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? null : this.impl.getAbsolutePath();
    }

    /**
     * Returns the canonical form of this abstract pathname. 
     * 
     * @return The canonical pathname string denoting the same file or directory 
     *         as this abstract pathname
     */
    @Override
    public java.io.File getCanonicalFile()
            throws IOException {
        // The wipe is reported as an IOException because the method already declares that
        // exception for failure.
        if (GDActivitySupport.isWiped()) {
            throw new IOException("container has been wiped");
        }
        return this.impl.getCanonicalFile();
    }

    /**
     * Returns the canonical pathname string of this abstract pathname.
     * 
     * @return The canonical pathname string denoting the same file or directory 
     *         as this abstract pathname
     */
    @Override
    public String getCanonicalPath() throws IOException {
        // Same wipe rule as getCanonicalFile.
        if (GDActivitySupport.isWiped()) {
            throw new IOException("container has been wiped");
        }
        return this.impl.getCanonicalPath();
    }

    /**
     * Returns the number of unallocated bytes in the partition named by this
     * abstract path name.
     * 
     * @return the number of unallocated bytes in the partition or 0L if the 
     * abstract pathname does not name a parition
     */
    @Override
    public long getFreeSpace() {
        // 0L is the value the documentation gives for a path that names no partition, so a wiped
        // container looks like an unknown partition.
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? 0L : this.impl.getFreeSpace();
    }

    /**
     * Returns the name of the file or directory denoted by this abstract
     * pathname. This is just the last name in the pathnames name sequence. If
     * the pathname's name sequence is empty, then the empty string is returned.
     * 
     * @return The name of the file or directory denoted by this abstract 
     *         pathname return
     */
    @Override
    public String getName() {
        // The empty string matches the documented result for an empty name sequence.
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? "" : this.impl.getName();
    }

    /**
     * Returns the pathname string of this abstract pathname's parent, or 
     * <code>null</code> if this pathname does not name a parent directory. 
     *  
     * @return The pathname string of the parent directory named by this abstract 
     *         pathname, or <code>null</code> if this pathname does not name a parent
     */
    @Override
    public String getParent() {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? "" : this.impl.getParent();
    }

    /**
     * Returns the abstract pathname of this abstract pathname's parent, or 
     * <code>null</code> if this pathname does not name a parent directory. 
     *  
     * @return The abstract pathname of the parent directory named by this 
     * abstract pathname, or <code>null</code> if this pathname does not name a 
     * parent
     */
    @Override
    public java.io.File getParentFile() {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? null : this.impl.getParentFile();
    }

    /**
     * Converts this abstract pathname into a pathname string. 
     * The resulting string uses the default name-separator character 
     * to separate the names in the name sequence.
     * 
     * @return The string form of this abstract pathname
     */
    @Override
    public String getPath() {
        // The stream and random-access constructors in this package open files by getPath(), so
        // this value, "" after a wipe, is what they receive.
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? "" : this.impl.getPath();
    }

    /**
     * Returns the size of the partition named by this abstract pathname.
     * 
     * @return The size, in bytes, of the partition or <code>0L</code> if this 
     *         abstract pathname does not name a partition
     */
    @Override
    public long getTotalSpace() {
        // Same 0L fallback as getFreeSpace.
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? 0L : this.impl.getTotalSpace();
    }

    /**
     * Returns the number of bytes available to this virtual machine on the 
     * partition named by this abstract pathname. When possible, this method 
     * checks for write permissions and other operating system restrictions and 
     * will therefore usually provide a more accurate estimate of how much new 
     * data can actually be written than getFreeSpace.
     * 
     * @return The number of available bytes on the partition or 0L if the 
     *         abstract pathname does not name a partition
     */
    @Override
    public long getUsableSpace() {
        // Same 0L fallback as getFreeSpace.
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? 0L : this.impl.getUsableSpace();
    }

    /**
     * Computes a hash code for this abstract pathname.
     * 
     * @return A hash code for this abstract pathname
     */
    @Override
    public int hashCode() {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? 0 : this.impl.hashCode();
    }

    /**
     * Tests whether this abstract pathname is absolute.
     * 
     * @return <code>true</code> if this abstract pathname is absolute, 
     *         <code>false</code> otherwise
     */
    @Override
    public boolean isAbsolute() {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? false : this.impl.isAbsolute();
    }

    /**
     * Tests whether the file denoted by this abstract pathname is a directory.
     * 
     * @return <code>true</code> if and only if the file denoted by this abstract 
     *         pathname exists and is a directory, <code>false</code> otherwise
     */
    @Override
    public boolean isDirectory() {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? false : this.impl.isDirectory();
    }

    /**
     * Tests whether the file denoted by this abstract pathname is a normal file.
     * 
     * @return <code>true</code> if and only if the file denoted by this abstract 
     *         pathname exists and is a normal file, <code>false</code> otherwise
     */
    @Override
    public boolean isFile() {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? false : this.impl.isFile();
    }

    /**
     * Tests whether the file denoted by this abstract pathname is a hidden file.
     * 
     * @return <code>true</code> if the file denoted by this abstract pathname 
     *         is hidden <code>false</code> otherwise
     */
    @Override
    public boolean isHidden() {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? false : this.impl.isHidden();
    }

    /**
     * Returns the time that the file denoted by this abstract pathname was last
     * modified.
     * 
     * @return A <code>long</code> value representing the time the file was last modified
     */
    @SuppressWarnings("boxing")
    @Override
    public long lastModified() {
        // 0L is also what java.io.File reports for a missing file, so a wiped container looks like
        // a file that does not exist.
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? 0L : this.impl.lastModified();
    }

    /**
     * Returns the length of the file denoted by this abstract pathname.
     * 
     * @return The length, in bytes, of the file denoted by this abstract pathname, 
     *         or <code>0L</code> if the file does not exist
     */
    @Override
    public long length() {
        // As with lastModified, 0L here matches the documented result for a missing file.
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? 0L : this.impl.length();
    }

    /**
     * Returns an array of strings naming the files and directories in the 
     * directory denoted by this abstract pathname.
     * 
     * @return An array of strings naming the files and directories in the 
     *         directory denoted by this abstract pathname. The array will be 
     *         empty if the directory is empty. Returns <code>null</code> if 
     *         this abstract pathname does not denote a directory
     */
    @Override
    public String[] list() {
        // An empty array comes back instead of the null documented for a non-directory. After a
        // wipe, every path therefore reads as an empty directory.
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? EMPTY_NAMES : this.impl.list();
    }

    /**
     * Returns an array of strings naming the files and directories in the
     * directory denoted by this abstract pathname. 
     * 
     * @param filter A file filter
     * @return An array of strings naming the files and directories in the 
     *         directory denoted by this abstract pathname. The array will be 
     *         empty if the directory is empty. Returns <code>null</code> if 
     *         this abstract pathname does not denote a directory
     */
    @Override
    public String[] list(FilenameFilter filter) {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? EMPTY_NAMES : this.impl.list(filter, this);
    }

    /**
     * Returns an array of abstract pathnames denoting the files in the
     * directory denoted by this abstract pathname.
     * 
     * @return An array of abstract pathnames denoting the files and 
     *         directories in the directory denoted by this abstract pathname
     *         The array will be empty if the directory is empty. Returns
     *         <code>null</code> if this abstract pathname does not denote a directory
     */
    @Override
    public java.io.File[] listFiles() {
        // Same empty-array rule as list().
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? EMPTY_FILES : this.impl.listFiles();
    }

    /**
     * Returns an array of abstract pathnames denoting the files and directories 
     * in the directory denoted by this abstract pathname that satisfy the 
     * specified filter.
     * 
     * @param filter A file filter
     * @return An array of abstract pathnames denoting the files and directories 
     *         in the directory denoted by this abstract pathname. The array will 
     *         be empty if the directory is empty. Returns <code>null</code> if this
     *         abstract pathname does not denote a directory
     */
    @Override
    public java.io.File[] listFiles(FileFilter filter) {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? EMPTY_FILES : this.impl.listFiles(filter);
    }

    /**
     * Returns an array of abstract pathnames denoting the files and directories 
     * in the directory denoted by this abstract pathname that satisfy the specified
     * filter.
     * 
     * @param filter A file filter
     * @return An array of abstract pathnames denoting the files and directories 
     *         in the directory denoted by this abstract pathname. The array will 
     *         be empty if the directory is empty. Returns <code>null</code> if this
     *         abstract pathname does not denote a directory
     */
    @Override
    public java.io.File[] listFiles(FilenameFilter filter) {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? EMPTY_FILES : this.impl.listFiles(filter, this);
    }

    /**
     * Creates the directory named by this abstract pathname.
     * 
     * @return <code>true</code> if and only if the directory was created, 
     *         <code>false</code> otherwise
     */
    @Override
    public boolean mkdir() {
        // The false fallback is the same value mkdir gives when the directory already exists, so
        // callers cannot tell the two cases apart.
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? false : this.impl.mkdir();
    }

    /**
     * Creates the directory named by this abstract pathname, including any
     * necessary but nonexistent parent directories. Note that if this operation
     * fails it may have succeeded in creating some of the necessary parent directories.
     * 
     * @return <code>true</code> if and only if the directory was created, 
     *         along with all necessary parent directories; <code>false</code> 
     *         otherwise
     */
    @Override
    public boolean mkdirs() {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? false : this.impl.mkdirs();
    }

    /**
     * Renames the file denoted by this abstract pathname.
     * 
     * @param dest The new abstract pathname for the named file
     * @return <code>true</code> if and only if the renaming succeeded; 
     *         <code>false</code> otherwise
     */
    @Override
    public boolean renameTo(java.io.File dest) {
        // The destination is not examined when the container is wiped. The result is false without
        // any attempt to rename.
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? false : this.impl.renameTo(dest);
    }
    
    /**
     * Sets the owner's or everybody's execute permission for this abstract 
     * pathname.
     * 
     * @param executable If <code>true</code>, sets the access permission to 
     *         allow execute operations; if <code>false</code> to disallow 
     *         execute operations
     * @return <code>true</code> if and only if the operation succeeded. The 
     *         operation will fail if the user does not have permission to 
     *         change the access permissions of this abstract pathname
     */
    @Override
    public boolean setExecutable(boolean executable) {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? false : this.impl.setExecutable(executable);
    }

    /**
     * Sets the owner's or everybody's execute permission for this abstract 
     * pathname.
     * 
     * @param executable If <code>true</code>, sets the access permission to 
     *         allow execute operations; if <code>false</code> to disallow execute operations
     * @param ownerOnly If <code>true</code>, the execute permission applies only 
     *         to the owner's execute permission; otherwise, it applies to 
     *         everybody. If the underlying file system can not distinguish the 
     *         owner's execute permission from that of others, then the permission 
     *         will apply to everybody, regardless of this value
     * @return <code>true</code> if and only if the operation succeeded. The operation 
     *         will fail if the user does not have permission to change the access 
     *         permissions of this abstract pathname or if the underlying file system 
     *         does not support execute permission and the ownerOnly parameter 
     *         is set to <code>true</code>
     */
    @Override
    public boolean setExecutable(boolean executable, boolean ownerOnly) {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? false : this.impl.setExecutable(executable, ownerOnly);
    }

    /**
     * Sets the last-modified time of the file or directory named by this abstract
     * pathname.
     * 
     * @param time The new last-modified time, measured in milliseconds 
     *         since the epoch (00:00:00 GMT, January 1, 1970)
     * @return <code>true</code> if and only if the operation succeeded; 
     *         <code>false</code> otherwise
     */
    @Override
    public boolean setLastModified(long time) {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? false : this.impl.setLastModified(time);
    }

    /**
     * Marks the file or directory named by this abstract pathname so that 
     * only read operations are allowed. After invoking this method the file 
     * or directory will not change until it is either deleted or marked to allow 
     * write access. On some platforms it may be possible to start the JVM 
     * with a security manager that denies the deletion of files not marked as 
     * writable. In this situation invoking this method will prevent the file 
     * from being deleted until the JVM exits or a new security manager is installed.
     * 
     * @return <code>true</code> if and only if the operation succeeded; 
     *         <code>false</code> otherwise
     */
    @Override
    public boolean setReadOnly() {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? false : this.impl.setReadOnly();
    }

    /**
     * Sets the owner's or everybody's read permission for this abstract pathname. 
     * 
     * @param readable If <code>true</code>, sets the access permission to allow 
     *         read operations; if <code>false</code> to disallow read operations
     * @return <code>true</code> if and only if the operation succeeded. The 
     *         operation will fail if the user does not have permission to change 
     *         the access permissions of this abstract pathname
     */
    @Override
    public boolean setReadable(boolean readable) {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? false : this.impl.setReadable(readable);
    }

    /**
     * Sets the owner's or everybody's read permission for this abstract pathname. 
     * 
     * @param readable If <code>true</code>, sets the access permission to allow 
     *         read operations; if <code>false</code> to disallow read operations
     * @param ownerOnly If <code>true</code>, the read permission applies only to 
     *         the owner's read permission; otherwise, it applies to everybody. 
     *         If the underlying file system can not distinguish the owner's write 
     *         permission from that of others, then the permission will apply to 
     *         everybody, regardless of this value
     * @return <code>true</code> if and only if the operation succeeded. The 
     *         operation will fail if the user does not have permission to change 
     *         the access permissions of this abstract pathname or if the underlying 
     *         file system does not support read permission and the ownerOnly parameter 
     *         is set to <code>true</code>
     */
    @Override
    public boolean setReadable(boolean readable, boolean ownerOnly) {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? false : this.impl.setReadable(readable, ownerOnly);
    }

    /**
     * Sets the owner's or everybody's write permission for this abstract pathname. 
     * 
     * @param writable If <code>true</code>, sets the access permission to allow 
     *         write operations; if <code>false</code> to disallow write operations
     * @return <code>true</code> if and only if the operation succeeded. The operation 
     *         will fail if the user does not have permission to change the access 
     *         permissions of this abstract pathname
     */
    @Override
    public boolean setWritable(boolean writable) {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? false : this.impl.setWritable(writable);
    }

    /**
     * Sets the owner's or everybody's write permission for this abstract pathname. 
     * 
     * @param writable If <code>true</code>, sets the access permission to allow 
     *         write operations; if <code>false</code> to disallow write operations
     * @param ownerOnly If <code>true</code>, the write permission applies only to 
     *         the owner's write permission; otherwise, it applies to everybody. 
     *         If the underlying file system can not distinguish the owner's write 
     *         permission from that of others, then the permission will apply to 
     *         everybody, regardless of this value
     * @return <code>true</code> if and only if the operation succeeded. The operation 
     *         will fail if the user does not have permission to change the access 
     *         permissions of this abstract pathname or if the underlying file system 
     *         does not support write permission and the ownerOnly parameter is set to 
     *         <code>true</code>
     */
    @Override
    public boolean setWritable(boolean writable, boolean ownerOnly) {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? false : this.impl.setWritable(writable, ownerOnly);
    }

    /**
     * Returns the pathname string of this abstract pathname.
     * 
     * @return The string form of the abstract path name
     */
    @Override
    public String toString() {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? null : this.impl.toString();
    }

    /**
     * Constructs a <code>file:</code> URI that represents this abstract 
     * pathname.
     * 
     * @return The file URI that is equivalent to this abstract pathname
     */
    @Override
    public URI toURI() {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? null : this.impl.toURI();
    }

    /**
     * Converts this abstract pathname into a URL.
     * 
     * @return The URL object that represents this file 
     * @throws MalformedURLException On URL creation : MalformedURLException
     */
    @Override
    public URL toURL()
            throws MalformedURLException {
        return ((this.impl == null) || GDActivitySupport.isWiped()) ? null : this.impl.toURL();
    }
}
