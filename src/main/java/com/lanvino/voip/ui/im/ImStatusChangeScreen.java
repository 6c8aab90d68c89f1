/*
 * Lets the user set their own presence from a list of six statuses and a note field, which is
 * filled from the current presence on refresh. A click on a status copies the current presence and
 * applies the chosen status and the trimmed note. It then hands the copy to the IM UI controller
 * and returns to the IM session screen in the details container.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.solmetro.gd.R;

/** Changes my presence: a status picked from the list, with the note typed above it. */
public class ImStatusChangeScreen extends IMBaseScreen implements AdapterView.OnItemClickListener {

	/**
	 * List positions map to these entries: onCreate builds the row labels from this same array in
	 * this order, so onItemClick can index it by position. Reordering here reorders both the
	 * labels and the statuses they select.
	 */
	private static final EPresenceStatus[] STATUSES = { EPresenceStatus.eAvailable, EPresenceStatus.eAway,
			EPresenceStatus.eBusy, EPresenceStatus.eDoNotDisturb, EPresenceStatus.eOnThePhone, EPresenceStatus.eAppearOffline };

	private EditText mNote;

	public ImStatusChangeScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.im_status_change_screen;
	}

	@Override
	protected void onCreate() {
		mNote = (EditText) getScreenLayout().findViewById(R.id.etImStatusNote);
		String[] names = new String[STATUSES.length];
		for (int i = 0; i < STATUSES.length; i++)
			names[i] = STATUSES[i].getString();
		ListView list = (ListView) getScreenLayout().findViewById(R.id.lvImStatuses);
		list.setAdapter(new ArrayAdapter<String>(getMainActivity(), android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
	}

	@Override
	protected void onRefresh() {
		Presence presence = mImUICtrl.getPresence();
		// With no presence the note keeps whatever text it already had.
		if (presence != null)
			mNote.setText(presence.getPresenceNote());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Without a current presence there is nothing to copy, so the click does nothing and the
		// screen stays.
		if (mImUICtrl.getPresence() == null)
			return;
		Presence presence = new Presence(mImUICtrl.getPresence());
		presence.setStatus(STATUSES[position]);
		presence.setPresenceNote(mNote.getText().toString().trim());
		mImUICtrl.updatePresence(presence, true);
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ImStatusChangeScreen;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
	}
}
