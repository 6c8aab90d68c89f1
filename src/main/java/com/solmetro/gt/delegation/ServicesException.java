/*
 * Checked exception that carries an ErrorCode. The enum maps each code to a fixed description.
 * getMessage returns that description alone, or appends the mechanism URI when the two-argument
 * constructor was used; errorLevel records which constructor was used. toString prefixes
 * getMessage with a fixed label.
 */
package com.solmetro.gt.delegation;

public class ServicesException extends ServicesBaseException
{
	public enum ErrorCode {
		SERVICES_GENERAL( 1 ),
		SERVICES_APP_NOT_FOUND( 2 ),
		SERVICES_SERVICE_NOT_FOUND( 3 ),
		SERVICES_SERVICE_VERSION_NOT_FOUND( 4 ),
		SERVICES_METHOD_NOT_FOUND( 5 ),
		SERVICES_NOT_ALLOWED( 6 ),
		SERVICES_INVALID_PARAMS( 7 ),
		SERVICES_IN_USE( 8 ),
		SERVICES_CERTIFICATE_NOT_FOUND( 9 ),
		SERVICES_METHOD_DISABLED( 10 ),
		SERVICES_VERSION_DISABLED( 11 ),
		SERVICES_SERVICE_DISABLED( 12 ),
	    SERVICES_SENDING_APP_IN_BACKGROUND( 13 );
		
	    /**
	     * Indexed by code minus 1, so the order must match the codes 1 to 13. A new constant needs
	     * its message added at the matching position.
	     */
	    private static String[] MESSAGES = { "Generic error",
	    										"Requested application not found",
		    									"Requested service not found",
		    									"Requested service version not found",
		    									"Method not found",
		    									"This service is not allowed",
		    									"Parameters are not correct",
		    									"Service in use",
		    									"Certificate not found, is a signing request in progress ?",
		    									"Method disabled",
		    									"Version disabled",
		    									"Service disabled",
		    									"Sending application in background" };

		private final int code;

		ErrorCode(final int newCode)
		{
			code = newCode;
		}

		public final String getDescription()
		{
			// For example, SERVICES_IN_USE has code 8 and reads MESSAGES[7], "Service in use".
			return MESSAGES[code - 1];
		}
	}

	private int errorLevel = 0;
	private String mechanism = null;
	private ServicesException.ErrorCode error;

	public ServicesException( ErrorCode errorCode )
	{
		error = errorCode;
	}

	public ServicesException( ErrorCode errorCode, String mechUri )
	{
		error = errorCode;
		// Level 1 makes getMessage append the mechanism text.
		errorLevel = 1;
		mechanism = mechUri;
	}

	public final ServicesException.ErrorCode getError()
	{
		return error;
	}

	@Override
	public String getMessage()
	{
		if ( errorLevel == 0 )
		{
			return error.getDescription();
		}
		else /* mechanism errors */
		{
			// For example, SERVICES_NOT_ALLOWED with "x" gives "This service is not allowed
			// (Mechanism level: x)".
			return error.getDescription() + " (Mechanism level: " + mechanism + ")";
		}
	}

	@Override
	public String toString()
	{
		return "GT_ICCException: " + getMessage();
	}
}
