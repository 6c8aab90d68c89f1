/*
 * Mutable int box that lets a callee return a value through a parameter, as the appcode argument
 * of ServiceAuthorizer.authorize does.
 */
package com.solmetro.gt.delegation;

public final class IntHolder
{
	private int value;
	
	public IntHolder( int i )
	{
		value = i;
	}
	
	public final int getValue()
	{
		return value;
	}
	
	public final void setValue( int i )
	{
		value = i;
	}
}
