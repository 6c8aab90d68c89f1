/*
 * Holds one status message with its timestamp string and converts that timestamp into fuzzy
 * relative time text.
 */
package com.lanvino.common.controller.facebook;

import com.lanvino.common.util.Utils;

public class FacebookStatus {

	private String message;
	
	// timestamp in seconds since 1970 (GMT) as returned by Facebook API
	private String timestamp;
	
	public FacebookStatus(String message, String timestamp){
		this.message = message;
		this.timestamp = timestamp;
	}
	
	public String getMessage(){
		return message;
	}
	
	public String getFuzzyTime(){
		long time = 0;
		
		if (timestamp != null)
			try {
				// Seconds become milliseconds: "1400000000" gives 1400000000000; a null,
				// unparsable or zero timestamp yields null.
				time = Long.parseLong(timestamp) * 1000L;
			} catch (Exception e) {
				return null;
			}
		
		return time != 0 ? Utils.makeFuzzyTime(time, true) : null;
	}
}
