/*
 * Builds a horizontal row of tab buttons, one per descriptor of a navigation data model, and keeps
 * their icons, visibility, notification badges and selection in step with that model. XML
 * attributes name the button layout and the ids of its button and indicator, and setDataModel
 * registers this view as the model's observer and inflates the row. A click selects the tab
 * locally and calls the model's onTabSelected, while the model pushes descriptor and selection
 * changes back through the observer methods. _buttons holds the inflated views in descriptor
 * order, and refreshes and selections index it by descriptor position.
 */
package com.lanvino.voip.ui.customcontrols.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Iterator;
import java.util.List;

import com.maxis.voip.R;

public class NavigationControlView extends LinearLayout implements INavigationControlDataModelObserver {

	private INavigationControlDataModel				_dataModel;
	/**
	 * -1 means no tab is selected yet, and setSelectedTab ignores a -1 index.
	 */
	private int										_selectedTabIndex	= -1;

	private int										_tabButtonLayoutId;
	private int										_tabButtonButtonId;
	private int										_tabButtonIndicatorId;
	private int										_tabButtonHeight;

	private View[]									_buttons;
	/**
	 * Display width in pixels, read once at construction and split evenly among the visible tabs.
	 */
	private int										_width;
	/**
	 * Guards createChildren so the row is inflated once per data model; setDataModel clears it to
	 * force a rebuild.
	 */
	private boolean initialized;

	public NavigationControlView(Context context) {
		super(context);
	}

	public NavigationControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if(attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.tab);
			// indices into R.styleable.tab: layout id, button id, indicator id
			_tabButtonLayoutId = a.getResourceId(0, 0);
			_tabButtonButtonId = a.getResourceId(1, 0);
			_tabButtonIndicatorId = a.getResourceId(2, 0);
			a.recycle();

			TypedArray b = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.layout_height });
			// -1 when the attribute is absent, which LayoutParams reads as MATCH_PARENT; otherwise
			// the control's own height becomes each button's height.
			_tabButtonHeight = b.getDimensionPixelSize(0, -1);
			b.recycle();
			
			// Each required id that is missing makes construction throw, and only the
			// attribute-based constructor runs these checks.
			if(_tabButtonLayoutId == 0) {
				throw new IllegalArgumentException("Please set tab_button_layout_id attribute to side tab control.");
			}
			if(_tabButtonButtonId == 0) {
				throw new IllegalArgumentException("Please set tab_button_button_id attribute to side tab control.");
			}
			if(_tabButtonIndicatorId == 0) {
				throw new IllegalArgumentException("Please set sidetab_tab_button_indicator_id attribute to side tab control.");
			}
		}
		
		setOrientation(HORIZONTAL);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		_width = display.getWidth();
	}

	public void setDataModel(INavigationControlDataModel dataModel) {
		_dataModel = dataModel;
		_dataModel.attachDataModelObserver(this);
		initialized = false;
		createChildren();
	}

	private void createChildren() {
		if(!initialized && _dataModel != null && _dataModel.getTabDescriptors() != null) {
			// Old buttons are removed first, so a rebuild for a new model replaces the previous
			// row instead of appending to it.
			this.removeAllViews();

			int count = _dataModel.getTabDescriptors().size();
			_buttons = new View[count];
			for(int i = 0; i < count; ++i) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				_buttons[i] = createTabButton(inflater, i);
				addView(_buttons[i]);
			}

			initialized = true;
			invalidate();
		}
	}
	
	/**
	 * Example: width 1080 and four descriptors with three visible gives 360 per button; a hidden
	 * tab gets the same width but is GONE. With no visible tabs the width is 0.
	 */
	private int getBtnWidth(){
		int count = 0;
		int width = 0;
		List<INavigationDescriptor> tabDescriptors = _dataModel.getTabDescriptors();
		for (INavigationDescriptor currentDescriptor : tabDescriptors) {
			count = currentDescriptor.isVisible() ? count+1 : count;
		}
		if(count != 0){
			width = _width/count;
		}
		return width;
	}
	private View createTabButton(LayoutInflater inflater, final int index) {
		final INavigationDescriptor desc = _dataModel.getTabDescriptors().get(index);
		LayoutParams lp = new LayoutParams( getBtnWidth(), _tabButtonHeight);
		
		View btn = inflater.inflate(_tabButtonLayoutId, null);
		btn.setLayoutParams(lp);
		View button = btn.findViewById(_tabButtonButtonId);
		TextView indicator = (TextView) btn.findViewById(_tabButtonIndicatorId);
		
		// Make the button visible/invisible
		if (desc.isVisible()) {
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.GONE);
		}

		// The badge starts hidden; refreshTabButton shows it when the descriptor has a
		// notification.
		indicator.setVisibility(View.GONE);

		// Set tab button icon
		if (button instanceof ImageButton) {
			((ImageButton) button).setImageDrawable(desc.getIcon());
		}
		
		OnClickListener changeTab = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// index is captured per button, so each click selects the button's own position.
				setSelectedTab(index);
			}
		};

		button.setOnClickListener(changeTab);

		return btn;
	}
	
	/**
	 * Example: with tab 1 selected, a click on tab 2 deselects and re-enables button 1, then
	 * selects and disables button 2, and calls onTabSelected with descriptor 2. Disabling the
	 * selected ImageButton keeps it from being clicked again.
	 */
	private void setSelectedTab(int index, boolean notify) {
		if (index == -1)
			return;
		// set selection only if desired
		if (_selectedTabIndex == index && notify) {
			View btn = _buttons[index].findViewById(_tabButtonButtonId);
			if (btn != null && btn instanceof ToggleButton) {
				((ToggleButton) btn).setChecked(true);
			}
			return;
		}

		// Enable old selection
		if (_selectedTabIndex != -1) {
			View btn = _buttons[_selectedTabIndex].findViewById(_tabButtonButtonId);
			if (btn != null && btn instanceof ImageButton) {
				((ImageButton) btn).setSelected(false);
				((ImageButton) btn).setEnabled(true);
			}
		}

		// Highlight the selected tab
		_selectedTabIndex = index;
		View btn = _buttons[index].findViewById(_tabButtonButtonId);
		if (btn != null && btn instanceof ImageButton) {
			((ImageButton) btn).setSelected(true);
			((ImageButton) btn).setEnabled(false);
		}
		
		
		if(notify) {
			_dataModel.onTabSelected(_dataModel.getTabDescriptors().get(_selectedTabIndex));
		}
	}

	private void setSelectedTab(int index) {
		setSelectedTab(index, true);
	}

	@Override
	public void onTabDescriptorChanged(INavigationDescriptor desc) {
		refreshTabButton(desc);
	}
	
	@Override
	public void onSelectedTabChanged(INavigationDescriptor desc, boolean setupTab) {
		if (_dataModel == null) {
			return;
		}

		for (int i = 0; i < _dataModel.getTabDescriptors().size(); i++) {
			if (desc == _dataModel.getTabDescriptors().get(i)) {
				// Descriptors are matched by identity, not equals, and setupTab decides whether
				// the model is called back.
				setSelectedTab(i, setupTab);
			}
		}
	}
	
	public void refreshTabs() {
		if(_dataModel == null)
			return;
		for(int i=0; i<_dataModel.getTabDescriptors().size(); i++) {
			refreshTabButton(i);
		}
	}

	private void refreshTabButton(INavigationDescriptor desc) {
		if (_dataModel == null) {
			return;
		}

		for (int i = 0; i < _dataModel.getTabDescriptors().size(); i++) {
			if (desc == _dataModel.getTabDescriptors().get(i)) {
				refreshTabButton(i);
				return;
			}
		}
	}
	
	private void refreshTabButton(int index) {
		// Out-of-range indices and a missing model are ignored rather than thrown.
		if (index < 0 || _dataModel == null || _dataModel.getTabDescriptors() == null
				|| _dataModel.getTabDescriptors().size() <= index) {
			return;
		}
		INavigationDescriptor desc = _dataModel.getTabDescriptors().get(index);
		View btn = _buttons[index];
		View button = btn.findViewById(_tabButtonButtonId);
		
		// Make the button visible/invisible
		if (desc.isVisible()) {
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.GONE);
		}

		// Set tab button icon
		if (button instanceof ImageButton) {
			((ImageButton) button).setImageDrawable(desc.getIcon());
		}
		
		TextView indicator = (TextView) btn.findViewById(_tabButtonIndicatorId);
		
		// do we need to show the notification indicator?
		if (desc.getNotification() != null) {
			indicator.setVisibility(View.VISIBLE);
			indicator.setText(desc.getNotification());
		} else {
			indicator.setVisibility(View.GONE);
		}

		// Change the visibility of custom subviews.
		if (desc.getCustomViews() != null) {
			// Custom views map a subview id to a View visibility constant, which is applied to
			// that subview inside the button.
			Iterator<Integer> keys = (Iterator<Integer>) desc.getCustomViews().keySet().iterator();
			while (keys.hasNext()) {
				int key = keys.next();
				int visibility = desc.getCustomViews().get(key);
				btn.findViewById(key).setVisibility(visibility);
			}
		}
		
		
	}

}
