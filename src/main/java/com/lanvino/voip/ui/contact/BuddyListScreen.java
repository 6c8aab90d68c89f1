/*
 * Keeps a local filtered copy of the buddy UI controller's buddies and shows each with its
 * presence, and puts pending buddy requests to the user one dialog at a time. While started it
 * observes the buddy controller. A list update rebuilds the filtered copy from the current search
 * text, and a change in the number of requests tries to show the next dialog. onSearch fills
 * mBuddies, which getEntryCount, getEntryName and onItemClick then read by position, so positions
 * are only valid for the latest search.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.solmetro.gd.R;

import java.util.ArrayList;

/**
 * The buddy list with each buddy's presence, filtered by the search text and redrawn as the list
 * or a presence changes; a click shows the buddy's card. The menu adds an XMPP buddy, and each
 * buddy request waiting is put to the user to accept or decline.
 */
public class BuddyListScreen extends SearchListScreen implements IBuddyUICtrlObserver {

	/**
	 * Buddies whose display name matches the search text, in the controller's order; cleared and
	 * refilled by every onSearch.
	 */
	private ArrayList<IBuddy> mBuddies = new ArrayList<IBuddy>();
	/**
	 * The last request dialog built; checking whether it is still showing keeps at most one
	 * request dialog on screen.
	 */
	private AlertDialog mRequestDialog;

	public BuddyListScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	protected void onStart() {
		super.onStart();
		getMainActivity().getUIController().getBuddyUICBase().getObservable().attachObserver(this);
		// Requests that arrived while the screen was stopped are asked about as soon as it starts.
		askNextRequest();
	}

	/**
	 * Puts the first XMPP buddy request, or Genband presence watcher's request, waiting to the
	 * user, unless one is already shown.
	 */
	private void askNextRequest() {
		if (mRequestDialog != null && mRequestDialog.isShowing())
			return;
		for (final BuddyRequest request : getBuddyUICtrl().getBuddyRequestsList()) {
			// Captured as final so the button listeners below send the matching response kind;
			// requests of any other type are skipped.
			final boolean xmpp = request.getType() == IBuddyRequest.EBuddyRequestType.Xmpp;
			if (!xmpp && request.getType() != IBuddyRequest.EBuddyRequestType.Genband)
				continue;
			// The message is the URI alone when there is no display name, otherwise it has the
			// form "Name <uri>".
			mRequestDialog = new AlertDialog.Builder(getMainActivity()).setTitle(R.string.tNewBuddyRequest)
					.setMessage(TextUtils.isEmpty(request.getDisplayName()) ? request.getUri() : request.getDisplayName() + " <" + request.getUri() + ">")
					.setPositiveButton(R.string.tAccept, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (xmpp)
								getBuddyUICtrl().handleXmppResponse(request, IBuddyRequest.EXmppResponseType.Accept);
							else
								getBuddyUICtrl().handleGenbandResponse(request, IBuddyRequest.EGenbandResponseType.Approve);
						}
					}).setNegativeButton(R.string.tDecline, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (xmpp)
								getBuddyUICtrl().handleXmppResponse(request, IBuddyRequest.EXmppResponseType.Ignore);
							else
								getBuddyUICtrl().handleGenbandResponse(request, IBuddyRequest.EGenbandResponseType.Decline);
						}
					}).show();
			// Only the first matching request is shown; the next is asked about when the request
			// count changes or the screen starts again.
			return;
		}
	}

	@Override
	protected void onStop() {
		// Detached before the base stops so no update reaches a stopped screen.
		getMainActivity().getUIController().getBuddyUICBase().getObservable().detachObserver(this);
		super.onStop();
	}

	@Override
	public void onBuddyListUpdated() {
		onRefresh();
	}

	@Override
	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType filterType) {
	}

	@Override
	public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType filterType) {
	}

	@Override
	public void onBuddyRequestNumberChanged(int newRequests, int allRequests) {
		// Both counts are ignored; askNextRequest itself decides whether a new dialog opens.
		askNextRequest();
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		menu.add(0, R.id.menu_new_contact, 0, R.string.tAddBuddy);
		return true;
	}

	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_new_contact)
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eAddXMPPBuddy);
		return true;
	}

	@Override
	protected void onRefresh() {
		// Filters again with the text now in the search box before the base redraws, so an update
		// from the controller keeps the user's filter.
		onSearch(mSearchEdit.getText().toString().trim());
		super.onRefresh();
	}

	/** Shows the buddies whose name contains query. */
	public void searchContactsGlobal(String query) {
		initSearch(query);
	}

	@Override
	protected void onSearch(String query) {
		mBuddies.clear();
		// The match is a case-insensitive substring: "an" matches both "Anna" and "Dan". An empty
		// query matches every named buddy, and buddies without a display name are never listed.
		String lowerQuery = query.toLowerCase();
		for (IBuddy buddy : getBuddyUICtrl().getListOfBuddies()) {
			String name = buddy.getDisplayName();
			if (name != null && name.toLowerCase().contains(lowerQuery))
				mBuddies.add(buddy);
		}
	}

	@Override
	protected int getEntryCount() {
		return mBuddies.size();
	}

	@Override
	protected String getEntryName(int position) {
		IBuddy buddy = mBuddies.get(position);
		Presence presence = buddy.getPresence();
		// Without a presence or status only the name is shown; otherwise the text is name, " - ",
		// the status string, and ": note" only when the note is not empty.
		if (presence == null || presence.getStatus() == null)
			return buddy.getDisplayName();
		String note = presence.getRealPresenceNote();
		return buddy.getDisplayName() + " - " + presence.getStatus().getString() + (TextUtils.isEmpty(note) ? "" : ": " + note);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The controller keeps the chosen buddy so the vCard screen opened next can show it.
		getBuddyUICtrl().setBuddyForDisplay(mBuddies.get(position));
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.BuddyListScreen;
	}
}
