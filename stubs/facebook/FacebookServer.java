package facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Facebook service behind the Facebook SDK 3.x stand-in (stubs/com/facebook),
 * a sign-in service that cannot be had. It keeps in memory whether the user grants the login
 * (signIn), each user's status messages (addStatus, as uid -> message and time in seconds), and
 * the stories posted through the feed dialog (posts). setDialogAnswer decides what the user does
 * in the next feed dialog: post (the default), cancel or close it. reset() clears everything.
 */
public class FacebookServer {
	public enum DialogAnswer { POST, CANCEL, CLOSE }

	private static String sUser;
	private static final Map<String, List<String[]>> sStatuses = new HashMap<String, List<String[]>>();
	private static final List<Bundle> sPosts = new ArrayList<Bundle>();
	private static DialogAnswer sDialogAnswer = DialogAnswer.POST;

	public static synchronized void reset() {
		sUser = null;
		sStatuses.clear();
		sPosts.clear();
		sDialogAnswer = DialogAnswer.POST;
	}

	/** The user who grants the next login; null refuses it. */
	public static synchronized void signIn(String user) {
		sUser = user;
	}

	public static synchronized String user() {
		return sUser;
	}

	public static synchronized void addStatus(String uid, String message, long timeSeconds) {
		List<String[]> statuses = sStatuses.get(uid);
		if (statuses == null)
			sStatuses.put(uid, statuses = new ArrayList<String[]>());
		statuses.add(new String[] { message, String.valueOf(timeSeconds) });
	}

	/** The first limit statuses of uid, each as message and time. */
	public static synchronized List<String[]> statuses(String uid, int limit) {
		List<String[]> statuses = sStatuses.get(uid);
		if (statuses == null)
			return new ArrayList<String[]>();
		return new ArrayList<String[]>(statuses.subList(0, Math.min(Math.max(limit, 0), statuses.size())));
	}

	public static synchronized void setDialogAnswer(DialogAnswer answer) {
		sDialogAnswer = answer;
	}

	public static synchronized DialogAnswer dialogAnswer() {
		return sDialogAnswer;
	}

	/** Stores a posted story; returns its id. */
	public static synchronized String post(Bundle story) {
		sPosts.add(story);
		return sUser + "_" + sPosts.size();
	}

	public static synchronized List<Bundle> posts() {
		return new ArrayList<Bundle>(sPosts);
	}
}
