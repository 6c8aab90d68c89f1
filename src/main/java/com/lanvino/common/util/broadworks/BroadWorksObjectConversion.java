package com.lanvino.common.util.broadworks;

import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.util.broadworks.object.CallLogsEntries;
import com.lanvino.common.util.broadworks.object.CallLogsEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Turns the objects read from the BroadWorks server into the controllers' data objects.
 */
public class BroadWorksObjectConversion {

	/**
	 * One call log data object per entry: the id from the entry's callLogId, the call status of its
	 * list (0 received, 1 placed, 2 missed), the direction 0 for placed calls and 1 for the others,
	 * and the ISO 8601 time in milliseconds. The account domain is left to the caller.
	 */
	public static List<CommLogDataObject> toDataObjects(Map<ICommLog.ECallStatus, CallLogsEntries> callLogs) throws BroadWorksException {
		SimpleDateFormat isoTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
		List<CommLogDataObject> dataObjects = new ArrayList<CommLogDataObject>();
		for (Map.Entry<ICommLog.ECallStatus, CallLogsEntries> list : callLogs.entrySet()) {
			int callStatus = list.getKey().ordinal();
			for (Iterator<CallLogsEntry> it = list.getValue().iterateCallLogsEntry(); it.hasNext();) {
				CallLogsEntry entry = it.next();
				long time;
				try {
					time = isoTime.parse(entry.getTime()).getTime();
				} catch (ParseException e) {
					throw new BroadWorksException("Bad call log time: " + entry.getTime());
				}
				dataObjects.add(new CommLogDataObject(entry.getIntCallLogId(), entry.getPhoneNumber(), -1, entry.getName(), null, null,
						time, (list.getKey() == ICommLog.ECallStatus.CALL_STATUS_OUT) ? 0 : 1, callStatus, 0, 0, null, null, null,
						null, null, null, entry.getName()));
			}
		}
		return dataObjects;
	}
}
