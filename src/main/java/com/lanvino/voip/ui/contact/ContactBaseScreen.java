package com.lanvino.voip.ui.contact;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;

import com.lanvino.common.util.annotations.ViewId;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.solmetro.gd.R;

/**
 * Base of the contact screens: the search box, the pull-down refresh bar and the add and sync
 * buttons of the screen's layout (null where the layout has none).
 */
public abstract class ContactBaseScreen extends BaseScreen {

	@ViewId(R.id.contact_search_edit)
	protected EditText		mSearchEdit;
	@ViewId(R.id.contact_screen_search_box_layout)
	protected ViewGroup		mSearchView;
	@ViewId(R.id.contact_refresh_bar)
	protected ViewGroup		mRefreshView;
	@ViewId(R.id.sync_contacts)
	protected ImageButton	mSyncContactsBtn;
	@ViewId(R.id.add_contact)
	protected ImageButton	mAddContactBtn;

	/** Largest height of one letter of the list index, in pixels. */
	protected int			mMaxLetterSize;

	public ContactBaseScreen(MainActivity mainActivity) {
		super(mainActivity);
		mMaxLetterSize = mainActivity.getResources().getDimensionPixelSize(R.dimen.contactListIndexMaxLetterSize);
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		if (mSearchEdit == null)
			return;
		// Each change of the search text filters the list shown and is handed to the screen.
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (getCurrentAdapter() instanceof Filterable)
					((Filterable) getCurrentAdapter()).getFilter().filter(s.toString().trim());
				searchContacts(s.toString().trim());
			}
		});
	}

	public EditText getSearchEdit() {
		return mSearchEdit;
	}

	protected IContactsUICtrlEvents getContactUICtrl() {
		return getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
	}

	protected IBuddyUICtrlEvents getBuddyUICtrl() {
		return getMainActivity().getUIController().getBuddyUICBase().getUICtrlEvents();
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	protected abstract BaseAdapter getCurrentAdapter();

	protected abstract void searchContacts(CharSequence query);
}
