package com.solmetro.gt.gfe.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.lang.reflect.Method;

/**
 * Package-wide internal class for handling services registry storage.
 *
 * The services registry file is located in internal file storage
 *     under the '.Dcontainer' directory.
 * Before the Services Registry file is written, the existing file is kept
 *     as a back-up until the write has completed.
 */
final class ServicesRegistryStorage {

    /**
     * readRegistryFromPackage reads these same paths inside another app's files directory. That is
     * why applyFilePermissions opens the directory and the files to other users.
     */
    private static final String SERVICES_DIRECTORY_NAME = ".Dcontainer";
    private static final String SERVICES_REGISTRY_FILE_NAME = "ServicesRegistry";
    private static final String SERVICES_REGISTRY_BACK_UP_NAME = "ServicesRegistry.bak";

    private static final String DELETE_ERROR = "Failed to delete services registry file";

    /**
     * Reads services registry with a serialized object graph.
     * In case a back-up file exists, it replaces the main file.
     *
     * @param context Calling context
     * @return ServicesRegistryEntry From storage, or <code>null</code> if no registry file exists.
     * @throws IOException Reading or deserialization failed
     */
    static ServicesRegistryEntry readRegistry(final Context context) throws IOException {

        ServicesRegistryEntry retValue = null;

        // The class lock orders readers and writers within one process only. Other apps reading
        // this file rely on the back-up file checks in readRegistryFromPackage.
        synchronized (ServicesRegistryStorage.class) {
            try {
                FileInputStream fis = null;
                final File registryFile = getRegistryFile(context);
                final File backUpFile = getRegistryBackupFile(context);

                /* One of the actions in this function is to promote a back-up file
                 * to be the main file. In case the back-up exists, we delete the
                 * main file and rename the back up to be the main.
                 */
                if (backUpFile.exists()) {
                    // A back-up still present means a write did not finish, so the main file may
                    // be partial. The main file is dropped and the back-up becomes the main file.
                    if (registryFile.exists() && deleteWithRetry(registryFile) == false){
                        throw new IOException(DELETE_ERROR);
                    }
                    // Result of the rename is ignored.
                    backUpFile.renameTo(registryFile);
                }

                // With no registry file, null is returned as if nothing were registered.
                if (! registryFile.exists()) {
                    fis = null;
                }
                else {
                    fis = new FileInputStream(registryFile);
                }
                if (fis != null) {
                    // Only the registry classes and ArrayList may be deserialized.
                    ObjectInputStream ois = null;
                    try {
                        ois = createRegistryInputStream(fis);
                        retValue = (ServicesRegistryEntry)ois.readObject();
                    } finally {
                        try {
                            if (ois != null) {
                                ois.close();
                            }
                        } catch (final IOException ignore) {
                            // Just ignore this
                        }
                        try {
                            fis.close();
                        } catch (final IOException ignore) {
                            // Just ignore this
                        }
                    }
                }
            } catch (final ClassNotFoundException e) {
                // Both failure kinds reach the caller as IOException, with the original exception
                // as cause.
                final IOException ioException = new IOException("Deserialization failure for Services Registry file.");
                ioException.initCause(e);
                throw ioException;
            } catch (final IOException e) {
                final IOException ioException = new IOException("Read failure for Services Registry file.");
                ioException.initCause(e);
                throw ioException;
            }
        } // end synchronized

        return retValue;
    }

    /**
     * Reads services registry from another application package.
     * @param context Calling context
     * @param packageName Application package name to read services registry from.
     * @return ServicesRegistryEntry From storage.
     * if input package name is null, package is not accessible, or no registry file can be read, <code>null</code> returned.
     */
    static ServicesRegistryEntry readRegistryFromPackage(final Context context, final String packageName) throws IOException {

        // Runs without the class lock, since the file belongs to another process. Consistency
        // depends only on which of the two files exist.
        ServicesRegistryEntry retValue = null;

        if (packageName != null) {
            Context foreignPackageContext = null;
            try {
                // Flags 0 loads no code. The context is used only to find the other package's
                // files directory.
                foreignPackageContext = context.createPackageContext(packageName, 0);
            } catch (SecurityException e1) {
                return null;
            } catch (PackageManager.NameNotFoundException e1) {
                return null;
            }

            File registryFile = getRegistryFile(foreignPackageContext);
            File backUpFile = getRegistryBackupFile(foreignPackageContext);

            /*
             *  Select the file to read. A back-up file without a registry file
             *  means a write is in progress, so wait and check again.
             */
            File selectedFile = null;
            // At most 5 checks. Only the state with just the back-up sleeps, for 500 ms, so a
            // write that keeps only the back-up for about 2.5 s makes this return null.
            for (int i =0; i<5 ; i++) {
                // Exit quickly if no file exists.
                if (!registryFile.exists() && !backUpFile.exists()) {
                    return null;
                }
                if (!backUpFile.exists()) {
                    // Only the registry file exists; check again.
                    selectedFile = registryFile;
                    // Checks again without sleeping, so a back-up that appears meanwhile is still
                    // seen. After 5 such checks the registry file is used.
                    continue;
                }
                if (registryFile.exists()) {
                    // Both files exist: use the back-up file.
                    selectedFile = backUpFile;
                    // The registry file may still be mid-write, while the back-up is the last
                    // complete copy. The read loop below retries on IOException.
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before reporting the failure.
                    Thread.currentThread().interrupt();

                    throw new IOException("Read failure for services registry" +
                            " - operation interrupted");
                }
            }

            // Null when the checks saw only the back-up file.
            if (selectedFile == null) {
                return null;
            }
            else {
                /*
                 *  Continue as-if we were reading from local application storage.
                 *  Read registry file and deserialize it.
                 */

                for (int i =0; i<5 ; i++) {
                    // Up to 5 read attempts with no wait between them. A truncated file or a
                    // rejected class is an IOException and is retried. After 5 failures, or if the
                    // file vanished, null is returned. A back-up deleted by a finished write
                    // leaves the main file complete, so that is read instead.
                    if (!selectedFile.exists()) {
                        selectedFile = registryFile;
                    }
                    if (selectedFile.exists()) {
                        ObjectInputStream ois = null;
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(selectedFile);
                            ois = createRegistryInputStream(fis);
                            retValue = (ServicesRegistryEntry)ois.readObject();
                            break;
                        }
                        catch(ClassNotFoundException e) {
                            // Being ClassNotFound is runtime error, won't change for a second try.
                            // Boiling to IOException.
                            final IOException ioException =
                                        new IOException("Deserialization failure for Services Registry file.");
                            ioException.initCause(e);
                            throw ioException;
                        }
                        catch (IOException e) {
                            // Try again
                        }
                        finally {
                            if (ois != null) {
                                try {
                                    // close obj input stream and silently
                                    // catch and ignore its exceptions.
                                    ois.close();
                                } catch (IOException ignore) {
                                }
                            } else if (fis != null) {
                                try {
                                    fis.close();
                                } catch (IOException ignore) {
                                }
                            }
                        }
                    }
                }
            }
        }

        return retValue;
    }

    /**
     * Creates an object input stream that only resolves the classes
     * making up a services registry entry.
     *
     * @param in Source stream
     * @return ObjectInputStream reading from the source stream
     * @throws IOException Stream header could not be read
     */
    private static ObjectInputStream createRegistryInputStream(final InputStream in) throws IOException {
        // A registry file can come from another app, so class resolution is limited to the classes
        // an entry contains. Anything else fails with InvalidClassException before it is loaded.
        // Strings are stored as stream primitives and need no entry. A new field of another class
        // type must be added here.
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                final String name = desc.getName();
                if (!ServicesRegistryEntry.class.getName().equals(name)
                        && !ServiceItem.class.getName().equals(name)
                        && !ArrayList.class.getName().equals(name)) {
                    throw new InvalidClassException(name, "Unexpected class in services registry");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Writes services registry data in Internal storage of calling application.
     * Data is generated from inputted ServicesRegistryEntry object.
     *
     * @param context Application context used for accessing internal storage.
     * @param registryEntry Input ServicesRegistryEntry object
     * @throws IOException An error has occurred
     */
    static void writeRegistry(final Context context, ServicesRegistryEntry registryEntry) throws IOException {

        // Write order: keep the old file as the back-up, write and sync the new main file, then
        // delete the back-up. Readers treat a present back-up as an unfinished write.
        synchronized (ServicesRegistryStorage.class) {

            // Create container directory and set permissions
            final File registryDirectory = getRegistryDirectory(context);
            if (registryDirectory.exists()) {

                // Permissions are applied again on every write, including to an existing
                // directory.
                applyFilePermissions(registryDirectory);
            } else {
                if (!registryDirectory.mkdir()) {
                    throw new IOException("Failed to create services directory "
                            + registryDirectory);
                } else {
                    applyFilePermissions(registryDirectory);
                }
            }
            // Services Registry file is overwritten when written to.
            // Before this happens we check existence of original file.
            final File serviceFile = getRegistryFile(context);

            if (serviceFile.exists()) {
                final File backUpFile = getRegistryBackupFile(context);

                // A back-up left by an unfinished write is the last complete copy. It is kept, and
                // the main file, possibly partial, is deleted.
                if(backUpFile.exists()) {
                    // Keep the existing back-up and drop the main file.
                    if (deleteWithRetry(serviceFile) == false) {
                        throw new IOException(DELETE_ERROR);
                    }
                }
                else {
                    // Keep existing file by renaming it to a back-up.
                    serviceFile.renameTo(backUpFile);
                }
                applyFilePermissions(backUpFile);
            }

            // Write registry file
            final FileOutputStream fos = new FileOutputStream(serviceFile);
            try {
                // Readers accept only ArrayList for the service list, so serviceItems must stay an
                // ArrayList for the file to be readable. If this write throws, the back-up stays in
                // place and the next readRegistry restores it.
                final ObjectOutputStream oos = new ObjectOutputStream(fos);

                oos.writeObject(registryEntry);
                oos.flush();
                // Flushed and synced before the back-up is deleted, so a crash leaves either the
                // back-up or a complete main file.
                fos.flush();
                // Force writing to storage
                fos.getFD().sync();
            } finally {
                fos.close();
            }
            // Set file read permission
            applyFilePermissions(getRegistryFile(context));

            // The write succeeded, so the back-up file is no longer needed.
            getRegistryBackupFile(context).delete();
        }
    }

    /**
     *  Attempt to delete a file and expect it to succeed by repeating the
     *  delete call up to 5 times, waiting 200 ms between attempts.
     * @param file A file that we have write permissions for.
     * @return true if the file was deleted. False otherwise.
     */
    private static boolean deleteWithRetry(final File file) {
        // Up to 5 attempts with 200 ms between them, at most 800 ms of waiting. An interrupt stops
        // the retries, restores the flag and returns false. A file that does not exist also
        // returns false.
        boolean deleted = false;

        int remainingAttempts = 5;
        int waitTime = 200;

        try {
            while (true) {
                if (file.delete()){
                    deleted = true;
                    break;
                }

                if (--remainingAttempts <= 0) {
                    break;
                }
                Thread.sleep(waitTime);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return deleted;
    }

    /**
     * Retrieves handle to internal services directory of calling application.
     *
     * @param context Application context used for accessing internal storage.
     * @return File directory object
     */
    private static File getRegistryDirectory(final Context context) {

        final File retValue = new File(context.getFilesDir(), SERVICES_DIRECTORY_NAME);
        return retValue;
    }

    /**
     * Makes the file readable (a directory executable) by all users.
     *
     * @param file Source file to change permissions for
     * @throws IOException Operation failed
     */
    private static void applyFilePermissions(final File file) throws IOException {

        // Directories need execute rights so other apps can open files inside them. Files need
        // read rights.
        boolean canExecute = file.isDirectory();

        // ACL assignment - Android version dependant
        if (Build.VERSION.SDK_INT < 9) {
            // Below API 9, File has no permission setters, so FileUtils.setPermissions is called
            // by reflection. 0711 gives the owner rwx and others search only. 0644 gives the owner
            // rw and others read. -1 leaves the uid and gid unchanged.
            try {
                // Using reflections, set file read permissions for everybody.
                // Set file write permissions for owner only.
                // Lot of casting here. The eventual call is:
                // int ret = android.os.FileUtils.setPermissions(file.getAbsolutePath(), fileMode, -1, -1);
                @SuppressWarnings("rawtypes")
                Class fileUtils = Class.forName("android.os.FileUtils");
                @SuppressWarnings("unchecked")
                Method setPermissions = fileUtils.getMethod("setPermissions", String.class,
                                                            Integer.TYPE, Integer.TYPE, Integer.TYPE);

                Object retObj = setPermissions.invoke(null, file.getAbsolutePath(), Integer.valueOf(canExecute ? 0711 : 0644), Integer.valueOf(-1), Integer.valueOf(-1));
                int ret = ((Integer)retObj).intValue();

                // Any non-zero result is treated as failure.
                if (ret != 0) {
                    throw new IOException();
                }
            }
            catch (Exception e) {
                final String eMessage = e.toString();
                throw new IOException("Failed to set file permissions. Exception: " + eMessage);
            }
        } else {
            // On platforms of API level 9 and up, we set permissions
            // using available File methods.
            try {
                // The setters are looked up by reflection. ownerOnly false grants the right to
                // every user, and other permission bits are left as they are.
                if (canExecute) {
                    // canExecute means indirectly isDirectory
                    File.class.getMethod("setExecutable", Boolean.TYPE, Boolean.TYPE)
                        .invoke(file, Boolean.TRUE, Boolean.FALSE);
                }
                else {
                    File.class.getMethod("setReadable", Boolean.TYPE, Boolean.TYPE)
                        .invoke(file, Boolean.TRUE, Boolean.FALSE);
                }
            } catch (Throwable t) {
                final IOException ioException = new IOException("Failed to set file permissions.");
                ioException.initCause(t);
                throw ioException;
            }
        }
    }

    /**
     * Retrieves handle to internal storage services registry file.
     *
     * @param context Application context used for accessing internal storage.
     * @return File object
     */
    private static File getRegistryFile(final Context context) {

        final File retValue = new File(getRegistryDirectory(context), SERVICES_REGISTRY_FILE_NAME);
        return retValue;
    }

    /**
     * Retrieves handle to internal storage services registry back up file.
     *
     * @param context Application context used for accessing internal storage.
     * @return File object
     */
    private static File getRegistryBackupFile(final Context context) {
        final File retValue = new File(getRegistryDirectory(context), SERVICES_REGISTRY_BACK_UP_NAME);
        return retValue;
    }
}
