/*
 * Keeps editable phone number slots for a friend, keyed by number subtype, and draws one row per
 * slot into a given container. The six default slots are created at construction, and assignData
 * blanks them, copies in the given numbers by subtype and rebuilds the rows. Each row's text
 * watcher writes edits back into the slot with the same subtype, so getPhoneList returns the
 * values as currently typed. Row order follows Hashtable iteration order, not the order of
 * createEmptyNumbers.
 */
package com.lanvino.voip.ui.contact;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Edits the phone numbers of a Genband friend.
 */

class GBFriendEditAdapter {
	/**
	 * Slots keyed by subtype; a subtype appears at most once, so a repeated subtype overwrites the
	 * earlier number.
	 */
	private Hashtable<Integer, PhoneNumber> _data;
	/**
	 * These two fields are overwritten for each row in redraw and afterwards refer only to the
	 * last row drawn.
	 */
	private LinearLayout mSinglePhoneItem;
	private EditContactNumberItemWrapper mItem;
	private LayoutInflater mInflater; 
	private MainActivity mMainAct;
	private ViewGroup mContainer;
	
	public GBFriendEditAdapter(MainActivity activity, ViewGroup container){
		mMainAct = activity;
		mContainer = container;
		mInflater = (LayoutInflater) mMainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_data = new Hashtable<Integer, PhoneNumber>(6);
		createEmptyNumbers();
	}
	
	public void assignData(ArrayList<PhoneNumber> numbers)
	{
		// Blanks every existing slot, including extra subtypes added by an earlier assignData, so
		// stale numbers do not survive.
		for(PhoneNumber p : _data.values())
			p.setNumber("");
		createEmptyNumbers();
		
		if(!numbers.isEmpty()){
			for(PhoneNumber n : numbers)
			{
				// A subtype outside the six defaults gets a new slot of its own and a row in
				// redraw.
				addNumber(n.getSubType(), n.getNumber());
				if(!_data.containsKey(n.getSubType()))
					Log.e(GBFriendEditAdapter.class.getSimpleName(), 
							"Error for PhoneType.Subtype(" + n.getSubType() + ") - this CAN'T happen!");
			}
		}
	
		redraw();
	}
	
	public ArrayList<PhoneNumber> getPhoneList()
	{
		// The list is new, but its elements are the same PhoneNumber objects held in _data.
		return new ArrayList<PhoneNumber>(_data.values());
	}
	
	void redraw()
	{
		mContainer.removeAllViews();
		for(PhoneNumber n : _data.values())
		{
			mSinglePhoneItem = (LinearLayout) mInflater.inflate(R.layout.contacts_edit_item, null);
			mItem = new EditContactNumberItemWrapper(mSinglePhoneItem);

			// Subtype 5 shows the second fax label instead of the subtype's own string.
			if(n.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber && n.getSubType() == 5)
				mItem.getPhoneType().setText(R.string.tFax2);
			else
				mItem.getPhoneType().setText(n.getSubTypeString());

			// The setting is read again for each row and decides whether the number is shown with
			// its URI domain.
			boolean showDomain = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowUriDomain);
			String number = n.getNumber(showDomain);

			if(number != null)
			{
				mItem.getNumber().setTag(n.getSubType());
				mItem.getNumber().setText(number);
			}
			
			//sub types -888 and -999 take free text, the others phone numbers
			if(n.getSubType() == -888 || n.getSubType() == -999){
				mItem.getNumber().setInputType(InputType.TYPE_CLASS_TEXT);	
			}else{
				mItem.getNumber().setInputType(InputType.TYPE_CLASS_PHONE);
			}
			
			// The watcher is keyed by subtype, so edits go to the matching slot whatever order the
			// rows appear in.
			mItem.getNumber().addTextChangedListener(new CustomTextWatcher(n.getSubType()));
			mItem.getDeleteButton().setVisibility(View.GONE);
			
			int deletePadding = mMainAct.getResources().getDimensionPixelSize(R.dimen.genericPadding);
			// The delete button is hidden, so the type label gets a left margin of the generic
			// padding and its parent is widened by the same amount.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			//left is just padding from the delete button 
			params.setMargins(deletePadding, 0, 0, 0);
			mItem.getPhoneType().setLayoutParams(params);
			LinearLayout parent = ((LinearLayout)mItem.getPhoneType().getParent()); //the parent of the text view is a linear layout
			ViewGroup.LayoutParams pparams = parent.getLayoutParams();
			//positive delete padding means that we have to add the width of
			//the delete button to the text view
			pparams.width += deletePadding;

			mContainer.addView(mSinglePhoneItem);
		}
	}

	private void createEmptyNumbers()
	{
		// The six default subtypes; -999 is the free-text slot.
		addNumber(-999, "");
		addNumber(3, "");
		addNumber(1, "");
		addNumber(2, "");
		addNumber(6, "");
		addNumber(5, "");
	}

	private void addNumber(int type, String number)
	{
		// An existing slot keeps its PhoneNumber object and only its number changes, so lists
		// already returned by getPhoneList see the update.
		if(_data.containsKey(type))
		{
			PhoneNumber phone = _data.get(type);
			phone.setNumber(number);
		}
		else
		{
			PhoneNumber phone = new PhoneNumber();
			phone.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
			phone.setSubType(type);
			phone.setNumber(number);
			_data.put(type, phone);
		}
	}
	
	class CustomTextWatcher implements TextWatcher
	{
		/**
		 * Holds the subtype key of the slot to update, not a row index.
		 */
		private int mPosition;
		private String mOldNumber;
		private String mNewNumber;
		
		public CustomTextWatcher(int position)
		{
			mPosition = position;
			mOldNumber = null;
			mNewNumber = null;
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// TextWatcher calls onTextChanged before afterTextChanged, so mNewNumber is set here;
			// the slot is written only when the text actually changed.
			if(mNewNumber.equals(mOldNumber) == false)
			{
				updateData(mPosition, mNewNumber);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			mOldNumber = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			mNewNumber = s.toString();
		}
		
	}
	
	/**
	 * Looks up the slot by subtype; every watcher is created from a key already in _data, so the
	 * lookup finds a slot.
	 */
	private synchronized void updateData(int position, String number)
	{
		PhoneNumber phone = _data.get(position);
		phone.setNumber(number);
	}

}
