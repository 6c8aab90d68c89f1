/*
 * Static converters between BroadWorks data and the app's objects, with no state of their own.
 * Call log and directory entries become data objects, and each service setting is read from a
 * parsed DOM document into a bean or written from a bean to an XML string. Readers pull values
 * with text and bool, which take the first element of a tag anywhere below a node. Writers hand
 * name/value pairs to xml, which escapes values and drops nulls. A service's reader and writer use
 * the same child element names.
 */
package com.lanvino.common.util.broadworks;

import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.CallLogsEntries;
import com.lanvino.common.util.broadworks.object.CallLogsEntry;
import com.lanvino.common.util.broadworks.object.DirectoryDetails;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.EnterpriseDirectory;
import com.lanvino.common.util.broadworks.object.Locations;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimRingLocation;
import com.lanvino.common.util.broadworks.object.SimRingLocations;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Turns the objects read from the BroadWorks server into the controllers' data objects, and the
 * service objects into the Xsi documents (namespace http://schema.broadsoft.com/xsi) and back.
 */
public class BroadWorksObjectConversion {

	/**
	 * One call log data object per entry: the id from the entry's callLogId, the call status of its
	 * list (0 received, 1 placed, 2 missed), the direction 0 for placed calls and 1 for the others,
	 * and the ISO 8601 time in milliseconds. The account domain is left to the caller.
	 */
	public static List<CommLogDataObject> toDataObjects(Map<ICommLog.ECallStatus, CallLogsEntries> callLogs) throws BroadWorksException {
		// A new formatter is made on each call because SimpleDateFormat keeps parse state and must
		// not be shared between threads. The literal dot and the XXX zone are required, so a time
		// without milliseconds or without a Z or +01:00 style zone fails to parse.
		SimpleDateFormat isoTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
		List<CommLogDataObject> dataObjects = new ArrayList<CommLogDataObject>();
		// Entries come out grouped by list, in the map's own iteration order; an empty map gives
		// an empty list.
		for (Map.Entry<ICommLog.ECallStatus, CallLogsEntries> list : callLogs.entrySet()) {
			// The stored status is the enum constant's ordinal, so reordering ECallStatus changes
			// the number stored in every data object.
			int callStatus = list.getKey().ordinal();
			for (Iterator<CallLogsEntry> it = list.getValue().iterateCallLogsEntry(); it.hasNext();) {
				CallLogsEntry entry = it.next();
				long time;
				// One unparsable time aborts the whole conversion: the exception escapes, and the
				// entries converted so far are dropped with the list.
				try {
					time = isoTime.parse(entry.getTime()).getTime();
				} catch (ParseException e) {
					throw new BroadWorksException("Bad call log time: " + entry.getTime());
				}
				// The direction depends only on the map key: CALL_STATUS_OUT gives 0 and every
				// other key gives 1. The entry's name is passed in two argument positions.
				dataObjects.add(new CommLogDataObject(entry.getIntCallLogId(), entry.getPhoneNumber(), -1, entry.getName(), null, null,
						time, (list.getKey() == ICommLog.ECallStatus.CALL_STATUS_OUT) ? 0 : 1, callStatus, 0, 0, null, null, null,
						null, null, null, entry.getName()));
			}
		}
		return dataObjects;
	}

	/**
	 * One contact data object per directory entry, in the directory's order.
	 */
	public static List<BWContactDataObject> toDataObjects(EnterpriseDirectory directory) {
		List<BWContactDataObject> dataObjects = new ArrayList<BWContactDataObject>();
		for (Iterator<DirectoryDetails> it = directory.iterateDirectoryDetails(); it.hasNext();) {
			DirectoryDetails details = it.next();
			// Each field is copied as is, null included; nothing is checked or trimmed.
			dataObjects.add(new BWContactDataObject(details.getFirstName(), details.getLastName(), details.getNumber(), details.getUserId()));
		}
		return dataObjects;
	}

	/**
	 * All three values are searched anywhere below the root element. A missing flag reads as false
	 * and a missing number as null.
	 */
	public static CallForwardingAlways toCallForwardingAlways(Document document) {
		CallForwardingAlways service = new CallForwardingAlways();
		service.setActive(bool(document.getDocumentElement(), "active"));
		service.setForwardToPhoneNumber(text(document.getDocumentElement(), "forwardToPhoneNumber"));
		service.setRingSplash(bool(document.getDocumentElement(), "ringSplash"));
		return service;
	}

	/**
	 * A null forwarding number leaves its element out; both flags are always written, as true or
	 * false.
	 */
	public static String toXml(CallForwardingAlways service) {
		return xml("CallForwardingAlways", "active", service.isActive(), "forwardToPhoneNumber", service.getForwardToPhoneNumber(),
				"ringSplash", service.isRingSplash());
	}

	/**
	 * Only the text true, in any case, makes active true; a missing number stays null.
	 */
	public static CallForwardingBusy toCallForwardingBusy(Document document) {
		CallForwardingBusy service = new CallForwardingBusy();
		service.setActive(bool(document.getDocumentElement(), "active"));
		service.setForwardToPhoneNumber(text(document.getDocumentElement(), "forwardToPhoneNumber"));
		return service;
	}

	public static String toXml(CallForwardingBusy service) {
		return xml("CallForwardingBusy", "active", service.isActive(), "forwardToPhoneNumber", service.getForwardToPhoneNumber());
	}

	public static CallForwardingNoAnswer toCallForwardingNoAnswer(Document document) {
		CallForwardingNoAnswer service = new CallForwardingNoAnswer();
		service.setActive(bool(document.getDocumentElement(), "active"));
		service.setForwardToPhoneNumber(text(document.getDocumentElement(), "forwardToPhoneNumber"));
		// A missing numberOfRings gives 0. A present value that is not a whole number, an empty
		// element included, throws NumberFormatException out of this method.
		String rings = text(document.getDocumentElement(), "numberOfRings");
		service.setNumberOfRings((rings == null) ? 0 : Integer.parseInt(rings));
		return service;
	}

	/**
	 * numberOfRings is an int and is always written, so the 0 read from a document without the
	 * element goes back as <numberOfRings>0</numberOfRings>.
	 */
	public static String toXml(CallForwardingNoAnswer service) {
		return xml("CallForwardingNoAnswer", "active", service.isActive(), "forwardToPhoneNumber", service.getForwardToPhoneNumber(),
				"numberOfRings", service.getNumberOfRings());
	}

	public static DoNotDisturb toDoNotDisturb(Document document) {
		DoNotDisturb service = new DoNotDisturb();
		service.setActive(bool(document.getDocumentElement(), "active"));
		service.setRingSplash(bool(document.getDocumentElement(), "ringSplash"));
		return service;
	}

	public static String toXml(DoNotDisturb service) {
		return xml("DoNotDisturb", "active", service.isActive(), "ringSplash", service.isRingSplash());
	}

	public static RemoteOffice toRemoteOffice(Document document) {
		RemoteOffice service = new RemoteOffice();
		service.setActive(bool(document.getDocumentElement(), "active"));
		service.setRemoteOfficeNumber(text(document.getDocumentElement(), "remoteOfficeNumber"));
		return service;
	}

	public static String toXml(RemoteOffice service) {
		return xml("RemoteOffice", "active", service.isActive(), "remoteOfficeNumber", service.getRemoteOfficeNumber());
	}

	/**
	 * incomingCalls "Do not Ring if on a Call" or "Ring for all Incoming Calls".
	 */
	public static SimultaneousRingPersonal toSimultaneousRingPersonal(Document document) {
		SimultaneousRingPersonal service = new SimultaneousRingPersonal();
		service.setActive(bool(document.getDocumentElement(), "active"));
		// Only this exact text, with its case and spaces, turns the flag on; any other value or a
		// missing element means ringing for all calls.
		service.setDoNotRingIfOnCall("Do not Ring if on a Call".equals(text(document.getDocumentElement(), "incomingCalls")));
		SimRingLocations locations = new SimRingLocations();
		// Every simRingLocation element in the document is read, in document order. Each one's
		// address and confirmation flag come from that element's own descendants.
		NodeList items = document.getElementsByTagName("simRingLocation");
		for (int i = 0; i < items.getLength(); i++) {
			SimRingLocation location = new SimRingLocation();
			location.setAddress(text((Element) items.item(i), "address"));
			location.setAnswerConfirmationRequired(bool((Element) items.item(i), "answerConfirmationRequired"));
			locations.addSimRingLocation(location);
		}
		service.setSimRingLocations(locations);
		return service;
	}

	public static String toXml(SimultaneousRingPersonal service) {
		// Each location becomes a complete element with its own namespace attribute; a null
		// address leaves its address element out.
		StringBuilder locations = new StringBuilder();
		for (Iterator<SimRingLocation> it = service.getSimRingLocations().iterateSimRingLocation(); it.hasNext();) {
			SimRingLocation location = it.next();
			locations.append(xml("simRingLocation", "address", location.getAddress(), "answerConfirmationRequired", location.isAnswerConfirmationRequired()));
		}
		// The location list is spliced in by replacing the closing tag. Because xml escapes < in
		// every value, that tag occurs only once, at the end, so the list is inserted exactly
		// once. With no locations an empty simRingLocations element is still sent.
		return xml("SimultaneousRingPersonal", "active", service.isActive(), "incomingCalls",
				service.isDoNotRingIfOnCall() ? "Do not Ring if on a Call" : "Ring for all Incoming Calls")
				.replace("</SimultaneousRingPersonal>", "<simRingLocations>" + locations + "</simRingLocations></SimultaneousRingPersonal>");
	}

	public static BroadWorksAnywhere toBroadWorksAnywhere(Document document) {
		BroadWorksAnywhere service = new BroadWorksAnywhere();
		service.setAlertAllLocationsForClickToDialCalls(bool(document.getDocumentElement(), "alertAllLocationsForClickToDialCalls"));
		Locations locations = new Locations();
		// Only elements named exactly location match, in document order, so their enclosing list
		// element is not picked up.
		NodeList items = document.getElementsByTagName("location");
		for (int i = 0; i < items.getLength(); i++) {
			BroadWorksAnywhereLocation location = new BroadWorksAnywhereLocation();
			location.setPhoneNumber(text((Element) items.item(i), "phoneNumber"));
			location.setDescription(text((Element) items.item(i), "description"));
			// Each location's active flag comes from its own subtree; the service-level reading
			// above reads no active element.
			location.setActive(bool((Element) items.item(i), "active"));
			locations.addLocation(location);
		}
		service.setLocations(locations);
		return service;
	}

	/**
	 * Only the service's own flag: its locations are added and deleted one by one.
	 */
	public static String toXml(BroadWorksAnywhere service) {
		return xml("BroadWorksAnywhere", "alertAllLocationsForClickToDialCalls", service.isAlertAllLocationsForClickToDialCalls());
	}

	/**
	 * XML for adding or changing a single number; a null phone number or description leaves that
	 * element out.
	 */
	public static String toXml(BroadWorksAnywhereLocation location) {
		return xml("BroadWorksAnywhereLocation", "phoneNumber", location.getPhoneNumber(), "description", location.getDescription(),
				"active", location.isActive());
	}

	/**
	 * getElementsByTagName searches all descendants, not only children, so the first match in
	 * document order wins even when it is nested deeper. The result is null when the tag is
	 * absent; otherwise it is the element's concatenated text, which is an empty string for an
	 * empty element.
	 */
	private static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	/**
	 * True only for the text true in any case; a missing tag (null) or any other text gives false.
	 */
	private static boolean bool(Element parent, String tag) {
		return Boolean.parseBoolean(text(parent, tag));
	}

	/**
	 * An element of the given name with one child element per name and value; null values are
	 * left out.
	 */
	private static String xml(String name, Object... namesAndValues) {
		// Primitive values arrive autoboxed, so booleans and ints are written as true, false or
		// digits and are never dropped; only null values are left out. namesAndValues must hold
		// pairs: an odd count throws ArrayIndexOutOfBoundsException at the last name.
		StringBuilder xml = new StringBuilder("<").append(name).append(" xmlns=\"http://schema.broadsoft.com/xsi\">");
		for (int i = 0; i < namesAndValues.length; i += 2) {
			if (namesAndValues[i + 1] != null) {
				// The ampersand is replaced first so that the & of the entities added next is not
				// escaped twice: A&B<C becomes A&amp;B&lt;C. Names are written unescaped and must
				// be valid tag names.
				String value = namesAndValues[i + 1].toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				xml.append('<').append(namesAndValues[i]).append('>').append(value).append("</").append(namesAndValues[i]).append('>');
			}
		}
		return xml.append("</").append(name).append('>').toString();
	}
}
