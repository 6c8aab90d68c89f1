/*
 * Shows a list preference's choices in its dialog as rows with a title, an optional summary and a
 * checked indicator. Summaries come from a text array read from the XML attributes and are matched
 * to entries by position. Before the dialog is built, a fresh adapter is installed. It looks up
 * the current value's index once, then shows the entry at each position and checks only the row at
 * that index.
 */
package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.maxis.voip.R;

public class CustomListPreferenceWithItemSummary extends CustomListPreference 
{
	private CharSequence[] mEntrySummeries;
	private Context mContext ;
	
	/**
	 * Holds one inflated row and caches its three child views on first access, so a recycled row
	 * skips repeated findViewById lookups.
	 */
	class ListItemWrapper {
		public ListItemWrapper(View aBaseView) {
			mBaseView = aBaseView;
		}
		public TextView getTitle() {
			if ( mTitle == null)
				mTitle = (TextView)mBaseView.findViewById(com.solmetro.gd.R.id.preference_list_item_title);
			return mTitle ;
		}
		public TextView getSummery() {
			if ( mSummery == null)
				mSummery = (TextView)mBaseView.findViewById( com.solmetro.gd.R.id.preference_list_item_summary);
			return mSummery ;
		}
		public CheckableImageView getIndicator() {
			if ( mIndicator == null)
				mIndicator = (CheckableImageView) mBaseView.findViewById( com.solmetro.gd.R.id.preference_list_item_selected);
			return mIndicator ;
		}

		private View mBaseView;
		private TextView mTitle;
		private TextView mSummery;
		private CheckableImageView mIndicator ;
		
	}

	public CustomListPreferenceWithItemSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
		init( context);
        TypedArray a = context.obtainStyledAttributes(attrs,
        		R.styleable.CustomListPreferenceWithItemSummary);
        // Index 0 is the first attribute of the styleable array. Without that attribute the array
        // is null and rows get no summary; the one-argument constructor leaves it null too.
        mEntrySummeries =  a.getTextArray(0);
        a.recycle();
	}

	public CustomListPreferenceWithItemSummary(Context context) {
		super(context);
		init( context);
	}
	
	private void init( Context aContext) {
		mContext = aContext;
	}
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // A new adapter is built for each dialog, so the checked row follows the value at the
        // moment the dialog opens.
        builder.setAdapter(new CustomListPreferenceAdapter(), null);
		super.onPrepareDialogBuilder(builder);
	}
	private class CustomListPreferenceAdapter extends BaseAdapter {
		int selected = -1;
		public CustomListPreferenceAdapter() {
			selected = findIndexOfValue(getValue());
		}
	    protected int findIndexOfValue(String value) {
	        CharSequence[] entryValues = getEntryValues();
	        if (value != null && entryValues != null) {
	            // Scans from the end, so with duplicate values the last match wins: for values a,
	            // b, b and value b the result is 2. A null value, a null values array or no match
	            // gives -1, which checks no row.
	            for (int i = entryValues.length - 1; i >= 0; --i) {
	                if (entryValues[i].equals(value)) {
	                    return i;
	                }
	            }
	        }
	        return -1;
	    }			
		public int getCount() {			
			return getEntries() == null ? 0 : getEntries().length ;
		}

		public Object getItem(int aPosition) {			
			return getEntries()[aPosition];
		}

		public long getItemId(int aPosition) {			
			return aPosition;
		}

		public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
			ListItemWrapper wrapper ;
			if ( aConvertView == null) {
				LayoutInflater li = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
				aConvertView = li.inflate( com.solmetro.gd.R.layout.preference_list_item, null);
				wrapper =  new ListItemWrapper( aConvertView);
				// The wrapper is kept as the view's tag so later calls that receive this view as
				// aConvertView can reuse it instead of inflating again.
				aConvertView.setTag( wrapper);
			}
			else {
				wrapper = (ListItemWrapper) aConvertView.getTag();
			}
			
			if ( wrapper != null) {
				wrapper.getTitle().setText( getEntries()[ aPosition]);
				wrapper.getSummery().setText( mEntrySummeries == null ? null : mEntrySummeries[ aPosition]);

				// Both branches set the state, because a recycled row may still carry the check
				// from another position.
				if ( aPosition == selected) {
					wrapper.getIndicator().setChecked( true);
				}
				else {
					wrapper.getIndicator().setChecked( false);
				}
			}
			
			return aConvertView;
		}
	}
}
