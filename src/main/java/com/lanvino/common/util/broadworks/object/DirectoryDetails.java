/*
 * Value holder for one directory entry, set once by the constructor and never changed afterwards,
 * since it has no setters. The conversion turns each one into a contact data object.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * One entry of the enterprise directory: a user's first and last name, number and user id.
 */
public class DirectoryDetails implements Serializable {
	private static final long serialVersionUID = 3271440925417832095L;

	private String firstName;
	private String lastName;
	private String number;
	private String userId;

	/**
	 * Any argument may be null; none is checked.
	 */
	public DirectoryDetails(String firstName, String lastName, String number, String userId) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.number = number;
		this.userId = userId;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getNumber() {
		return number;
	}

	public String getUserId() {
		return userId;
	}

	@Override
	public String toString() {
		return "DirectoryDetails [" + "firstName=" + firstName + ", " + "lastName=" + lastName + ", " + "number=" + number + ", "
				+ "userId=" + userId + "]";
	}

	@Override
	public DirectoryDetails clone() {
		return new DirectoryDetails(firstName, lastName, number, userId);
	}
}
