/*
 * Carries one row of call history, with every field filled in a single constructor call. The
 * anonymous flag is worked out once there from the number, and compareTo orders entries by time
 * with the newest first. Most fields have only getters; setNumber, setAccountDomaine and
 * setGenbandKey change a field after construction.
 */
package com.lanvino.common.controller.commlog;

import com.lanvino.common.util.Validator;

public class CommLogDataObject implements Comparable<CommLogDataObject>{
	
	private int id;
	private String number;
	private boolean anonymous;
	private int contactId;
	private String name;
	private String account;
	private String numberType;
	private long time;
	private int action;
	private int callStatus;
	private int transfer;
	private int duration;
	private String recordingFile;
	private String forwardedTo;
	private String accountDomain;
	private String accountUsername;
	private String genbandKey;
	private String remoteHost;
	private String user;
	private String remoteName;

	public CommLogDataObject(int id, String number, int contactId, String name, 
			 String account, String numberType, long time, int action, int callStatus, int transfer, int duration, String recordingFile, 
			 String forwardedTo, String accountDomain, String accountUsername, String aRemoteHost, String aUser, String aRemoteName) {
		this.id = id;
		this.number = number;
		// anonymous is true if Validator.isAnonymousAddress accepts the number or the number
		// equals "anonymous" ignoring case, such as "Anonymous". number must be non-null, since
		// equalsIgnoreCase is called on it.
		this.anonymous = Validator.isAnonymousAddress(number);

		if (number.equalsIgnoreCase("anonymous")) {
			anonymous = true;
		}
		this.contactId = contactId;
		this.name = name;
		this.account = account;
		this.numberType = numberType;
		this.time = time;
		this.action = action;
		this.callStatus = callStatus;
		this.transfer = transfer;
		this.duration = duration;
		this.recordingFile = recordingFile;
		this.forwardedTo = forwardedTo;
        this.accountDomain = accountDomain;
        this.accountUsername = accountUsername;
        // No constructor argument sets this; it stays null until setGenbandKey() is called.
        genbandKey = null;
        remoteHost = aRemoteHost;
        user = aUser;
        remoteName = aRemoteName;

	}

	public int getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}
	
	public boolean isAnonymous() {
		return anonymous;
	}
	
	public int getContactId() {
		return contactId;
	}

	public String getName() {
		return name;
	}
	
	public String getAccount() {
		return account;
	}
	
	public String getNumberType() {
		return numberType;
	}

	public long getTime() {
		return time;
	}

	public int getAction() {
		return action;
	}
	
	public int getCallStatus() {
		return callStatus;
	}

	public int getTransfer() {
		return transfer;
	}

	public int getDuration() {
		return duration;
	}
	
	/**
	 * Sorts by time in descending order: for times 200 and 100, 200 - 100 > 0 gives -1, so the
	 * later entry comes first, and equal times give 0.
	 */
	public int compareTo(CommLogDataObject o) {
		return time-o.time>0?-1:time-o.time<0?1:0;
	}

	public String getRecordingFile() {
		return recordingFile;
	}

	public String getForwardedTo() {
		return forwardedTo;
	}

	public String getAccountDomain() {
		return accountDomain;
	}

	public String getAccountUsername() {
		return accountUsername;
	}

	public void setAccountDomaine(String anAccountDomain) { accountDomain = anAccountDomain; }

    /**
     * Does not recompute anonymous, which still reflects the number passed to the constructor.
     */
    public void setNumber(String aNumber) {
        number = aNumber;
    }

    public void setGenbandKey(String aGenbandKey) { genbandKey = aGenbandKey; }

    public String getGenbandKey() { return genbandKey; }

    public String getRemoteHost() { return remoteHost; }

    public String getRemoteName() { return remoteName; }
}
