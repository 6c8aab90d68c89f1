package com.lanvino.common.controller.contact.bw;

/**
 * The BroadWorks enterprise directory: its entries (only those matching the search while one is
 * set), the search, and a new load from the server.
 */
public interface IBWContactCtrlEvents {

	BWContactDataObject getContactItem(int index);

	int getListSize();

	void setSearchString(String query);

	void reloadContactData();
}
