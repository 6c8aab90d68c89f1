package com.solmetro.gd.ndkproxy;

import com.solmetro.gd.utils.GDInit;

/**
 * Wrapper class for the GD log.
 */
public final class GDLog
{
    static {
        GDInit.initialize();
    }
    
    /**
     * Calls the native function to write a message to the GD log, if the
     * device info has been initialized.
     * @param level The log level to write the message at.
     * @param message The message to write to the GD log.
     */
    public static void logMessage(int level, String message)
    {
        // Messages logged before device info is initialized are dropped silently.
        if (GDDeviceInfo.isInitialized())
        {
            log(level, message);
        }
    }
    
    /**
     * Calls logMessage passing in an error message and the exceptions description.
     * @param level The log level to write the message at.
     * @param message The message to write to the GD log.
     * @param throwable The exception we will get the message from.
     * @see #logMessage
     */    
    public static void logException(int level, String message, Throwable throwable) {
    	
    	// throwable must be non-null. Its toString, usually class name plus message, is appended
    	// in brackets.
    	logMessage(level, message + " [" + throwable.toString() + "]\n");
    }
    
    /**
     * Formats a message composed of parts and then logs it.
     * @param level The log level to write the message at.
     * @param messageStart The first part of the message to write.
     * @param messageParts The remaining parts of the message to write.
     * @see #logMessage
     */    
    public static void logMessageParts(int level, String messageStart, String... messageParts) {

    	// One space follows the start, and the parts are joined with no separator. For example,
    	// ("a", "b", "c") logs "a bc", and no parts logs "a ". A null part appends "null".
    	StringBuffer msg = new StringBuffer(messageStart).append(" ");

    	for (int i = 0; i < messageParts.length; i++) {
    		msg.append(messageParts[i]);
    	}
    	logMessage(level, msg.toString());
    }

    /*
     * The actual native log function implementation.
     */
    public static native void log(int level, String message);
}
