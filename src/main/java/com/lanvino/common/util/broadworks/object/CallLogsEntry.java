package com.lanvino.common.util.broadworks.object;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Random;

public class CallLogsEntry implements Serializable {
	private static final long serialVersionUID = 9085839603020547300L;
	
	private int countryCode;
	private String phoneNumber;
	private String name;
	private String time;
	private String callLogId;
	
	public CallLogsEntry() {
		
	}
	
	public CallLogsEntry(int countryCode, String phoneNumber, String name,
			String time, String callLogId) {
		super();
		this.countryCode = countryCode;
		this.phoneNumber = phoneNumber;
		this.name = name;
		this.time = time;
		this.callLogId = callLogId;
	}

	public void setCountryCode(int countryCode) {
		this.countryCode = countryCode;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}	
	
	/**
	 * Converts the long callLogId to an integer. Takes the portion of the
	 * callLogId before the first ':' as the id. If callLogId is null,
	 * a random ID (6-digits) is given back.
	 * 
	 * @return id Randomly generated if callLogId is null, otherwise
	 * a converted number based on callLogId string.
	 */
	public int getIntCallLogId() {
		int id = 0;
		
		// No callLogId: fall back to a random id.
		if (this.callLogId == null) {
			// A new random value on every call, from 100000 to 199999, so the id is not stable
			// while callLogId is null.
			Random r = new Random();
			id = r.nextInt(100000) + 100000;
		} else {
			// Retrieve the portion of the callLogId before the first ':'.
			String strConvertId = this.callLogId.substring(0, this.callLogId.indexOf(":"));
			
			// If have an id that is not empty, covert to integer
			if (!TextUtils.isEmpty(strConvertId)) {
				// Keep at most the last 9 digits so the value fits in an int.
				if (strConvertId.length() > 9) {
					// For example "1234567890" becomes "234567890"; nine digits are at most
					// 999999999, which always fits an int.
					strConvertId = strConvertId.substring(strConvertId.length() - 9, strConvertId.length());
				}					
				// Throws NumberFormatException if the kept part is not a plain integer.
				id = Integer.valueOf(strConvertId);
			}
		}
		
		return id;
	}
	
	public void setCallLogId(String callLogId) {
		this.callLogId = callLogId;
	}

	@Override
	public String toString() {
		return "CallLogsEntry [countryCode=" + countryCode + ", phoneNumber="
				+ phoneNumber + ", name=" + name + ", time=" + time
				+ ", callLogId=" + callLogId + "]";
	}
	
	@Override
	public CallLogsEntry clone()
	{
		// The fields are strings and an int, so copying them gives an independent entry.
		return new CallLogsEntry(countryCode, phoneNumber, name, time, callLogId);
	}
}
