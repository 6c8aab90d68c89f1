/*
 * Holds one row as a map from column name to string: setValue stores String.valueOf of non-null
 * objects and null otherwise, and getFields returns the map's live key view.
 */
package com.lanvino.common.controller.analytics.generic.db;

import java.util.HashMap;
import java.util.Set;

public class AnalyticsDO
{
	private HashMap<String, String> mFields;
	
	public AnalyticsDO()
	{
		mFields = new HashMap<String, String>();
	}
	
	public String getValue(String fldName)
	{
		return mFields.get(fldName);
	}
	
	public void setValue(String fldName, Object obj)
	{
		String str = obj != null ? String.valueOf(obj) : null;
		mFields.put(fldName, str);
	}
	
	public Set<String> getFields()
	{
		return mFields.keySet();
	}
}
