/*
 * Holds one Long setting value and converts it to and from Long, Integer, Variant and String. It
 * is stored as a single line of decimal text. assign and deserialize write the value, and convert,
 * serialize and toString read it. serializeSimple and deserializeSimple wrap the single string in
 * a one-element array, so both persistence paths share one parser. A new instance holds 0 until
 * something writes to it.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

public class SettingLong extends SimpleSettingValue {
    private Long mValue = 0L;

    public SettingLong(SettingType type) {
        super(type);
    }

    public void setValue(Long value) {
        mValue = value;
    }

    @Override
    public void assign(Object value) throws IllegalArgumentException {
        String msg;
        // Each input type is handled its own way: a Long is kept as is, an Integer is widened, a
        // Variant is read through its int accessor, and a String is parsed as decimal. For
        // example, "42" gives 42L, while "4.2" makes Long.parseLong throw NumberFormatException.
        if (value instanceof Long)
            mValue = (Long)value;
        else if (value instanceof Integer) {
            mValue = ((Integer)value).longValue();
        }
        else if (value instanceof Variant) {
            mValue = Long.valueOf(((Variant) value).getInt());
        }
        else if (value instanceof String) {
            mValue = Long.parseLong((String)value);
        }
        else {
        	msg = "Can not assign " + value.getClass().getName() + " to the " + this.getClass().getName() + ".";
        	Log.e("SettingLong", msg);
        	throw new IllegalArgumentException(msg);
        }
    }

    @Override
    public Object convert(Object target, Type... packedParameters) {
        Object result = target;
        String msg;
        
        // With no target and no requested type, the boxed Long itself is returned. A Variant
        // target is filled in place and then returned. Any other call reads the wanted class from
        // packedParameters[0].
        if (target == null && (packedParameters == null || packedParameters.length == 0))
            result = mValue;
        else if (target != null && target instanceof Variant)
            ((Variant)target).set(mValue.intValue());
        else {
            Class<?> targetClass = (Class<?>)packedParameters[0];
            // Integer and Variant results go through intValue, which keeps only the low 32 bits,
            // so 4294967297L becomes 1.
            if (targetClass.equals(Long.class))
                result = mValue;
            else if (targetClass.equals(Integer.class))
                result = mValue.intValue();
            else if (targetClass.equals(Variant.class))
                result = new Variant(mValue.intValue());
            else if (targetClass.equals(String.class))
                result = mValue.toString();
            else {
            	msg = "Can not convert " + this.getClass().getName() + " to " + targetClass.getName() + ".";
            	Log.e("SettingLong", msg);
            	throw new RuntimeException(msg);
            }
        }
        
        return result;
    }

    @Override
    public String[] serialize() {
        String[] value = new String[1];
        value[0] = mValue.toString();
        
        return value;
    }

    @Override
    public void deserialize(String[] value) {
        if (value == null || value.length == 0) {
        	Log.e("SettingLong",  "deserialize(String[] value) - Value can not be null or empty.");
        	throw new IllegalArgumentException("Value can not be null or empty");
        }
        // Only the first element is parsed, and a non-numeric entry throws NumberFormatException.
        // Extra elements are ignored and only produce the warning below.
        mValue = Long.parseLong(value[0]);
        
        if (value.length > 1)
        	Log.w("SettingLong",  "deserialize(String[] value) - Not expected more than one line of text to deserialize.");
    }
    
    @Override
	public String serializeSimple() {
		return this.serialize()[0];
	}

	@Override
	public void deserializeSimple(String value) {
		this.deserialize(new String[] {value});
	}
	
    @Override
	public SettingValue clone() {
		// Long is immutable, so the copy can share the same boxed object without later writes
		// leaking between the two settings.
		SettingLong setting = new SettingLong(mType);
		setting.setValue(mValue);
		return setting;
	}

	@Override
	public boolean equals(SettingValue sv) {
		boolean res = false;
		if (sv instanceof SettingLong) {
			SettingLong other = (SettingLong)sv;
			// Two null values count as equal, and a SettingValue of any other class never does.
			if (this.mValue == null) {
				res = (other.mValue == null);
			}
			else {
				res = this.mValue.equals(other.mValue);
			}
		}
		return res;
	}

	@Override
	public String toString() {
		return this.mValue != null ? this.mValue.toString() : ""; 
	}

}
