/*
 * Keeps an editable list of PhoneNumber entries and mirrors it as one inflated row per entry
 * inside a container ViewGroup, linked by index: entry i is child i, and the row's views carry i
 * as their tag. Clicks on a row's type or delete button reach onClick, which reads that tag. Type
 * choices come back through onSubTypeChoosen. Deletions and additions change the list and then
 * call redraw, which brings the child views back in line with it. A per-row TextWatcher writes
 * typed text into the entry through updateData, and subtype, number and delete changes are all
 * reported to the IM presence callback.
 */
package com.lanvino.voip.ui.contact;

import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

class EditContactAdapter implements View.OnClickListener, ITypeChooseCallback, ISettingsUiObserver
{
    /**
     * Entries in row order; an entry's index here equals its row's child index in mContainer and
     * the tag on that row's views.
     */
    private ArrayList<PhoneNumber> _data;
    private ViewGroup mContainer;
    private LayoutInflater mInflater;
    /**
     * Blank entry placed after the loaded numbers; assignData reuses this object, while
     * addNewNumber replaces it with a fresh one.
     */
    private PhoneNumber mEmptyPhoneNumber;
    /**
     * Index of a just-deleted entry, set by deletePhoneNumber for redraw to consume; -1 when no
     * removal is pending.
     */
    private int mRemovePos = -1;
    private int mChooserRedrawPos = -1;
    private MainActivity mMainAct;
    private PhoneTypeDialogChooser mPhoneTypeDialogChooser;
    /**
     * Row index from the last clicked view's tag; with mPhoneNumber it tells onSubTypeChoosen
     * which entry to change.
     */
    private int _position = -1;
    private PhoneNumber mPhoneNumber;
    private EditContactNumberItemWrapper mItem;
    private LinearLayout mSinglePhoneItem;
    private IIMPresenceExtensionChooseCallback mIMPresenceCallback;

    public EditContactAdapter(MainActivity act, ViewGroup editContactItem,
                              IIMPresenceExtensionChooseCallback imPresenceCallback)
    {
        mMainAct = act;
        mContainer = editContactItem;
        mIMPresenceCallback = imPresenceCallback;
        // Starts from an empty container so child index i lines up with list index i.
        mContainer.removeAllViews();
        mInflater = (LayoutInflater)mMainAct.getSystemService(Context.
            LAYOUT_INFLATER_SERVICE);
        _data = new ArrayList<PhoneNumber>();
        mEmptyPhoneNumber = createEmptyNumber();
        // The list starts with only the blank entry, and no row is drawn until assignData or
        // addNewNumber calls redraw.
        _data.add(mEmptyPhoneNumber);
    }

    /**
     * Replaces the list with a shallow copy of the given one plus the blank entry, whose subtype
     * becomes -999 for a softphone and 2 otherwise, then redraws; two numbers in give three
     * entries and three rows.
     */
    public void assignData(ArrayList<PhoneNumber> list, boolean isSoftphone)
    {
        // Empties the previous list object, which getPhoneList may have handed out, before the
        // field points at the copy.
        _data.clear();
        _data = (ArrayList<PhoneNumber>)list.clone();
        if (isSoftphone)
            mEmptyPhoneNumber.setSubType(-999);
        else
            mEmptyPhoneNumber.setSubType(2);
        _data.add(mEmptyPhoneNumber);
        redraw();
    }

    /**
     * Returns the live list rather than a copy, including the trailing blank entry if it is still
     * present.
     */
    public ArrayList<PhoneNumber> getPhoneList()
    {
        return _data;
    }

    @Override
    public void onClick(View v)
    {
        Object tag = (Object)v.getTag();
        try
        {
            // If the tag is missing or not a number, the exception is logged and the earlier
            // _position and mPhoneNumber stay in effect for the branches below.
            _position = Integer.parseInt(tag.toString());
            mPhoneNumber = _data.get(_position);
        }
        catch (Exception e)
        {
            Log.e("EditContactAdapter", "Invalid convert to INT from: " + tag);
        }
        if (v.getId() == R.id.contacts_edit_item_bPhoneType)
        {
            openPhoneTypeChooser();
            // Remembered so that the redraw triggered by the choice refreshes this row's type
            // button text.
            mChooserRedrawPos = _position;
        }
        else if (v.getId() == R.id.contacts_edit_item_ibDelete)
        {
            deletePhoneNumber(_position);
        }
        else if (v.getId() == R.id.contacts_edit_ibAddNumber)
        {
            addNewNumber();
        }
    }

    @Override
    public void onSubTypeChoosen(int subType, String label)
    {
        // Stays null until a row click or setPhoneNumber has selected an entry.
        if (mPhoneNumber != null)
        {
            int oldSubType = mPhoneNumber.getSubType();
            mPhoneNumber.setSubType(subType);
            // An empty label leaves any existing label on the entry unchanged.
            if (!TextUtils.isEmpty(label))
                mPhoneNumber.setSubtypeLabel(label);
            mIMPresenceCallback.onSoftphoneSubTypeChanged(oldSubType, mPhoneNumber);
            redraw();
        }
    }

    /**
     * Brings the container in line with _data by index: it inflates and wires rows that are
     * missing and re-binds rows that exist. A row whose tag equals mRemovePos is dropped, and the
     * following row takes its index. Children beyond the list are removed. Example: rows tagged
     * 0,1,2 and entry 1 deleted; at index 1 the row tagged 1 is removed, the old row 2 shifts to
     * index 1 and is re-bound with tag 1, and nothing remains at index 2.
     */
    private void redraw()
    {
        View baseView;
        boolean hasFocus = false;
        int index = -1;
        for (PhoneNumber number : _data)
        {
            index = _data.indexOf(number);
            baseView = mContainer.getChildAt(index);
            // No child at this index means the list has grown past the drawn rows, so a new row is
            // inflated and appended.
            if (baseView == null)
            {
                mSinglePhoneItem = (LinearLayout)mInflater.inflate(R.layout.contacts_edit_item, null);
                mItem = new EditContactNumberItemWrapper(mSinglePhoneItem);
                updateItem(mItem, number, index);
                mContainer.addView(mSinglePhoneItem);
                // Focus moves to each newly added row, so after addNewNumber the cursor lands in
                // the new blank field.
                mItem.getNumber().requestFocus();
                // Watchers are attached only when a row is inflated, so re-binding an existing row
                // does not add more of them.
                mItem.getNumber().addTextChangedListener(new CustomTextWatcher(
                        mItem.getNumber()));
                ISettingsUiCtrlActions dataProvider = mMainAct.getUIController()
                        .getSettingsUICBase().getUICtrlEvents();
                // The setting is read only for new rows, so rows already drawn keep the formatting
                // state they were created with.
                if (dataProvider.getBool(ESetting.FeaturePhoneNumberFormatting))
                {
                    mItem.getNumber().addTextChangedListener(
                            new PhoneNumberFormattingTextWatcher());
                }
                // Softphone and custom entries take free text, the rest the phone keypad
                if (number.getSubType() == -999 
                       || number.getSubType() == -888)
                    mItem.getNumber().setInputType(InputType.TYPE_CLASS_TEXT);
                else 
                    mItem.getNumber().setInputType(InputType.TYPE_CLASS_PHONE);

                // Color the delete button
                Collection<ColoringData> colorArr = new ArrayList<ColoringData>();
                colorArr.add(new ColoringData(mItem.getDeleteButton().getId(),
                        null, ESetting.ColorBrandDefault,
                        ColoringHelper.EColoringMode.Simple, true));
                ColoringHelper.colorViews(mSinglePhoneItem, colorArr);
            }
            else
            {
                mItem = new EditContactNumberItemWrapper(mContainer.getChildAt(index));
                // Tags still hold the old indexes at this point, so matching mRemovePos finds the
                // row of the deleted entry.
                if (Integer.parseInt(mItem.getDeleteButton().getTag().toString()) == mRemovePos)
                {
                    // If the removed row had focus, focus passes to the row that takes over its
                    // index.
                    if (mItem.getNumber().hasFocus())
                        hasFocus = true;
                    mContainer.removeViewAt(index);
                    // Cleared so the block after the loop does not remove a second row.
                    mRemovePos = -1;
                    mItem = new EditContactNumberItemWrapper(mContainer.getChildAt(index));
                    updateItem(mItem, number, index);
                    if (hasFocus)
                        mItem.getNumber().requestFocus();
                }
                else
                {
                    updateItem(mItem, number, index);
                }

                //Change the name of button
                if (Integer.parseInt(mItem.getDeleteButton().getTag().toString()) == mChooserRedrawPos)
                    mItem.getPhoneType().setText(number.getSubTypeString());

                // Applied on every pass because a type change can switch an existing row between
                // the text and phone keyboards.
                if (number.getSubType() == -999 
                        || number.getSubType() == -888)
                    mItem.getNumber().setInputType(InputType.TYPE_CLASS_TEXT);
                else 
                    mItem.getNumber().setInputType(InputType.TYPE_CLASS_PHONE);

            }
        } // for

        // A removal still pending here means the deleted entry was the last one, so the child just
        // after the final index goes; if it had focus, focus moves to the new last row, and an
        // empty list (index -1) skips that step.
        if (mRemovePos > -1)
        {
            mItem = new EditContactNumberItemWrapper(mContainer.getChildAt(index + 1));
            if (mItem.getNumber().hasFocus())
            {
                if (index > -1)
                {
                    mItem = new EditContactNumberItemWrapper(mContainer.getChildAt(index));
                    mItem.getNumber().requestFocus();
                }
            }
            mContainer.removeViewAt(index + 1);
        }

        // Drops any surplus rows, for example after assignData with a shorter list.
        while(mContainer.getChildAt(index + 1) != null)
        {
            mContainer.removeViewAt(index + 1);
        }

            mRemovePos = -1;
    }

    /**
     * Binds one row to an entry; the number's tag is set before its text, so a watcher fired by
     * setText updates the right entry.
     */
    private void updateItem(EditContactNumberItemWrapper item, PhoneNumber number, int index)
    {
        item.getPhoneType().setText(number.getSubTypeString());
        item.getPhoneType().setTag(index);
        item.getPhoneType().setOnClickListener(this);
        item.getNumber().setTag(index);
        item.getNumber().setText(number.getNumber());
        item.getDeleteButton().setTag(index);
        item.getDeleteButton().setOnClickListener(this);
    }

    /**
     * New entries start with subtype 2 and an empty number.
     */
    private PhoneNumber createEmptyNumber()
    {
        PhoneNumber result = new PhoneNumber();
        result.setSubType(2);
        result.setNumber("");
        return result;
    }

    public void createPhoneTypeDialogChooser()
    {
        // A new chooser is built each time one is opened, replacing the previous one.
        mPhoneTypeDialogChooser = new PhoneTypeDialogChooser(mMainAct, this);
    }

    public void openPhoneTypeChooser()
    {
        createPhoneTypeDialogChooser();
        mPhoneTypeDialogChooser.showPhoneType();
    }

    public PhoneTypeDialogChooser getPhoneTypeDialogChooser()
    {
        return mPhoneTypeDialogChooser;
    }

    public int getItemPosition()
    {
        return _position;
    }

    public void setItemPosition(int position)
    {
        _position = position;
    }

    public void setPhoneNumber(int position)
    {
        // Out-of-range positions are ignored and the current selection is kept.
        if (position >= 0 && position < _data.size())
        {
            mPhoneNumber = _data.get(position);
            _position = position;
        }
    }

    /**
     * Removes the entry, lets redraw drop its row and renumber the remaining rows, then reports
     * the removed entry; invalid positions do nothing.
     */
    private synchronized void deletePhoneNumber(int position)
    {

        if (position >= 0 && position < _data.size())
        {
            PhoneNumber phoneNumber = _data.get(position);
            _data.remove(position);
            mRemovePos = position;
            redraw();
            mIMPresenceCallback.onSoftphoneDeleted(phoneNumber);
        }
    }

    /**
     * Appends a fresh blank entry; redraw then inflates one new row for it at the end.
     */
    private synchronized void addNewNumber()
    {
        mEmptyPhoneNumber = createEmptyNumber();
        _data.add(mEmptyPhoneNumber);
        redraw();
    }

    private synchronized void updateData(EditText view, String oldNumber, String newNumber)
    {
        // The EditText tag, kept equal to the entry index by updateItem, selects the entry to
        // change.
        int i = Integer.parseInt(view.getTag().toString());
        PhoneNumber pn = _data.get(i);
        pn.setNumber(newNumber);
        mIMPresenceCallback.onSoftphoneNumberChanged(oldNumber, pn);
    }

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings)
    {
    }

    /**
     * Records the text before and during each edit, and once the edit ends calls updateData only
     * when the text changed.
     */
    class CustomTextWatcher
            implements
            TextWatcher
    {
        private String mOldNumber;
        private String mNewNumber;
        private EditText mNumber;

        public CustomTextWatcher(EditText view)
        {
            mNumber = view;
            mOldNumber = null;
            mNewNumber = null;
        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            if (!mNewNumber.equals(mOldNumber))
                updateData(mNumber, mOldNumber, mNewNumber);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after)
        {
            mOldNumber = s.toString();

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count)
        {
            mNewNumber = s.toString();
        }
    }
}
