package com.solmetro.gd.ndkproxy;

import com.solmetro.gd.utils.GDInit;
import com.solmetro.gd.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents GD application policy data. To access values in the map, use the
 * value name as the key.
 */
public final class ApplicationPolicy
{
    private static ApplicationPolicy instance = null;

    static {
    	// This runs when the class is first used, before any native method of this class can be
    	// called.
    	GDInit.initialize();
    }

    private ApplicationPolicy() {}

    @SuppressWarnings("unused")
	private native byte[] getAppPolicyString();

    /**
     * @return A map populated from the policy string returned by
     *   {@link #getPolicyString()}, or an empty map if it cannot be parsed.
     */
    @SuppressWarnings("unchecked")
	public final synchronized Map<String, Object> getPolicyMap()
    {
        // Only JSONException falls back to an empty map. Any other exception from parsing or
        // conversion reaches the caller.
        HashMap<String, Object> retVal = null;
        String strPolicy = getPolicyString();

        try
        {
            JSONObject policyJson = new JSONObject(strPolicy);
            retVal = new HashMap<String, Object>((Map<String, Object>)JsonUtils.toMap(policyJson));
        }
        catch(JSONException e)
        {
            retVal = new HashMap<String, Object>();
        }
        return retVal;
    }

    /**
     * @return The JSON string representing the GD policy, or <code>null</code>
     *   if it cannot be read.
     */
    public final synchronized String getPolicyString()
    {
        // Any failure to read or decode the native bytes yields null rather than an exception.
        try { return new String(getAppPolicyString(), "UTF-8");}
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Created lazily and only once; synchronized so concurrent first calls share one instance.
     */
    public static synchronized ApplicationPolicy getInstance() {
        if(instance == null)
        {
            instance = new ApplicationPolicy();
        }

        return instance;
    }
}
