/*
 * Array adapter over phone type choices; each row shows PhoneSubType.toString, which is the type's
 * name.
 */
package com.lanvino.voip.ui.contact;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** Lists phone types by name. */
class PhoneSimpleAdapter extends ArrayAdapter<PhoneSubType> {

	public PhoneSimpleAdapter(Context context, int resource, List<PhoneSubType> items) {
		super(context, resource, items);
	}
}
