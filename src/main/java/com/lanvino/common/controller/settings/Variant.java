/*
 * Holds one value tagged as a string, int or boolean, or marked invalid, and turns typed text into
 * that form. Each setter writes the tag and the matching slot of a value holder. The typed getters
 * check the tag first and throw RuntimeException on a mismatch, so a caller checks isValid or the
 * is* methods before reading.
 */
package com.lanvino.common.controller.settings;

public class Variant
{
	public enum EVariantType
	{
		eInvalid,
		eString,
		eInt,
		eBoolean
	};

	/**
	 * Keeps all three slots at once; only the slot named by mType is meaningful, and the others
	 * keep whatever earlier setters left there.
	 */
	public static class VariantValue 
	{
	   String asString = null;
	   int asInt = 0;
	   boolean asBoolean = false;
	};

	private EVariantType mType;
	private VariantValue mValue = new VariantValue();

	public Variant()
	{
		setInvalid();
	}

	public Variant(String v)
	{
		set(v);
	}

	public Variant(int v)
	{
		set(v);
	}

	public Variant(boolean v)
	{
		set(v);
	}

	public Variant(EVariantType varType, String v)
	{
		set(varType, v);
	}

	public Variant(Variant var)
	{
		set(var);
	}

	/**
	 * Changes only the tag; the stored slots stay as they were but the getters can no longer reach
	 * them.
	 */
	public void setInvalid()
	{
		mType = EVariantType.eInvalid;
	}

	public void set(String v)
	{
		mType = EVariantType.eString;
		mValue.asString = v;
	}

	public void set(int v)
	{
		mType = EVariantType.eInt;
		mValue.asInt = v;
	}

	public void set(boolean v)
	{
		mType = EVariantType.eBoolean;
		mValue.asBoolean = v;
	}

	/**
	 * Sets the tag before parsing, so a failed parse downgrades it to eInvalid. Passing eInvalid
	 * keeps that tag and leaves the slots untouched.
	 */
	public void set(EVariantType varType, String v)
	{
		mType = varType;
	    switch (varType)
	    {
	    case eString:
	    	mValue.asString = v;
	    	break;

	    case eInt:
	    	try
	    	{
	    		// Trims first: " 42 " gives 42, while "4x" or a null v raises an exception that
	    		// the catch turns into eInvalid.
	    		mValue.asInt = Integer.parseInt(v.trim());
	    	}
	        catch (Exception ex)
	        {
	          setInvalid();
	        }
	    	break;

	    case eBoolean:
	    	{
	    		String vUc = v.trim();

			    // Words match case-insensitively: " Yes " trims to "Yes" and gives true, "0" gives
			    // false, and "on" gives eInvalid.
			    if (vUc.equalsIgnoreCase("true") || vUc.equalsIgnoreCase("yes") || vUc.equals("1"))
			    {
			      mValue.asBoolean = true;
			    }
			    else if (vUc.equalsIgnoreCase("false") || vUc.equalsIgnoreCase("no") || vUc.equals("0"))
			    {
			      mValue.asBoolean = false;
			    }
			    else
			    {
			      setInvalid();
			    }
			}
	        break;
	       
	    default:
	    	break;
	     }
	}

	/**
	 * Copies every slot, not just the active one, so the copy also carries the source's leftover
	 * values.
	 */
	public void set(Variant var)
	{
		mType = var.mType;
		mValue.asString = var.mValue.asString;
		mValue.asInt = var.mValue.asInt;
		mValue.asBoolean = var.mValue.asBoolean;
	}

	public EVariantType getType()
	{
		return mType;
	}

	public boolean isValid()
	{
		return mType != EVariantType.eInvalid;
	}

	public boolean isString()
	{
		return mType == EVariantType.eString;
	}

	public boolean isInt()
	{
		return mType == EVariantType.eInt;
	}

	public boolean isBoolean()
	{
		return mType == EVariantType.eBoolean;
	}

	public String getString()
	{
	    if (!isString())
			throw new RuntimeException("Variant.getString() Invalid type");

	    return mValue.asString;
	}

	public int getInt()
	{
	    if (!isInt())
	      throw new RuntimeException("Variant.getInt() Invalid type");

	    return mValue.asInt;
	}

	public boolean getBoolean()
	{
	    if (!isBoolean())
	      throw new RuntimeException("Variant.getBoolean() Invalid type");

	    return mValue.asBoolean;
	}
	
	public String toString()
	{
		String val = "Unknown";
    	
    	switch (mType)
        {
        case eString:
            val = mValue.asString;
            break;

        case eInt:
          	val = Integer.toString(mValue.asInt);
          	break;
          	
       	case eBoolean:
          	val = mValue.asBoolean? "true" : "false";
          	break;
            
        case eInvalid:
            val = "Invalid";
            break;
        }
    	
    	return val;
	}

	  /**
	   * Compares with another variant; returns false if the supplied parameter is null
	   * or of a different type.
	   */
	 public boolean equals(Variant v)
	 {
	    boolean areEqual = true;
	    // A null argument or a different tag gives false; two eInvalid variants are equal whatever
	    // their slots hold.
	    if (v != null && mType == v.mType)
	    {
		    switch (mType)
		    {
		    case eInt:
		    	if (mValue.asInt != v.mValue.asInt)
					areEqual = false;
				
		        break;
		
		    case eBoolean:
		        if (mValue.asBoolean != v.mValue.asBoolean)
		        	areEqual = false;
		        break;
		
		    case eString:
		    	if (mValue.asString == null)
		    	{
		    		if (v.mValue.asString != null)
		    			areEqual = false;
		    	}
		    	else
		    	{
			        areEqual = mValue.asString.equals(v.mValue.asString);
		    	}
		        break;
			
		    case eInvalid:
		        break; 
		
		    default:
		    	areEqual = false;
		        break; 
	      }
	    }
	    else
	    	areEqual = false;
	
	    return areEqual;
	  }
}
