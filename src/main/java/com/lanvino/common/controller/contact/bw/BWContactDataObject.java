package com.lanvino.common.controller.contact.bw;

/**
 * Data object for holding contacts of the BroadWorks enterprise dir.
 *
 */
public class BWContactDataObject implements Comparable<BWContactDataObject>{
	//General strings
	private String firstName = null;
	private String lastName = null;
	private String number = null;
	private String userID = null;

	/**
	 * Constructor for contacts
	 * @param firstName
	 * @param lastName
	 * @param number
	 * @param userID
	 */
	public BWContactDataObject(String firstName, String lastName, String number, String userID) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.number = number;
		this.userID = userID;
	}


	//Getters


	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getNumber() {
		return number;
	}
	
	public String getUserID() {
		return userID;
	}

	@Override
	public int compareTo(BWContactDataObject another) {
		// Orders by last name ignoring case. The first name does not break ties, so equal last
		// names keep their load order after Collections.sort.
		return (this.lastName.compareToIgnoreCase(another.lastName));
	}

}
