package com.lanvino.common.controller.license.aml;

import android.content.Context;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.ServerManagedPolicy;

/**
 * The market licensing policy: the licensing library's server-managed policy, its cached answers
 * kept obfuscated for this device.
 */
public class ServerManagedPolicyWrapper extends ServerManagedPolicy
{
	public ServerManagedPolicyWrapper( Context context, AESObfuscator obfuscator )
	{
		super( context, obfuscator );
	}
}
