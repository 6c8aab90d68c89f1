package com.lanvino.voip.ui.contact;

/** One choice of a phone type list: its subtype code and the name shown. */
class PhoneSubType {
	public int		Code;
	public String	Name;

	@Override
	public String toString() {
		return Name;
	}
}
