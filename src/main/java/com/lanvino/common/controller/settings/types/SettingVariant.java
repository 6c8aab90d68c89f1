/*
 * Holds a setting whose value is a Variant that is invalid or carries a boolean, an int or a
 * string. It is persisted as a type tag in brackets followed by the value text. assign and
 * deserialize update the held Variant in place, while convert and clone hand out copies. serialize
 * and deserialize must agree on the tags B, I, S and X. serializeSimple and deserializeSimple wrap
 * the one-element array form.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.Variant.EVariantType;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

public class SettingVariant extends SimpleSettingValue {
    /**
     * Starts as a default-constructed Variant. assign and deserialize write into this object
     * rather than replacing it.
     */
    private Variant mValue = new Variant();

    public SettingVariant(SettingType type) {
        super(type);
    }

    public void setValue(Variant value) {
        mValue = value;
    }

    @Override
    public void assign(Object value) throws IllegalArgumentException {
        String msg;

        // Each input is copied into the existing Variant through set. A Variant passed earlier to
        // setValue is therefore held by reference and changes along with this setting.
        if (value instanceof Variant)
            mValue.set((Variant)value);
        else if (value instanceof Integer)
            mValue.set((int)value);
        else if (value instanceof Boolean)
            mValue.set((boolean)value);
        else if (value instanceof String)
            mValue.set((String)value);
        else {
        	msg = "Can not assign " + value.getClass().getName() + " to the " + this.getClass().getName() + ".";
        	Log.e("SettingVariant", msg);
        	throw new IllegalArgumentException(msg);
        }
    }

    @Override
    public Object convert(Object target, Type... packedParameters) {
        Object result = target;
        String msg;
        
        // A copy is returned rather than mValue, so callers cannot change the stored value through
        // the result. A Variant target is overwritten in place instead.
        if (target == null && (packedParameters == null || packedParameters.length == 0))
            result = new Variant(mValue);
        else if (target != null && target instanceof Variant)
            ((Variant)target).set(mValue);
        else {
            Class<?> targetClass = (Class<?>)packedParameters[0];
            if (targetClass.equals(Variant.class))
                result = new Variant(mValue);
            else if (targetClass.equals(Integer.class))
                result = (Integer)mValue.getInt();
            else if (targetClass.equals(Boolean.class))
                result = (Boolean)mValue.getBoolean();
            else if (targetClass.equals(String.class))
                result = mValue.getString();
            else {
            	msg = "Can not convert " + this.getClass().getName() + " to " + targetClass.getName() + ".";
            	Log.e("SettingVariant", msg);
            	throw new RuntimeException(msg);
            }
        }
        
        return result;
    }

    @Override
    public String[] serialize() {
        String[] result = new String[1];
        String tag = "";
        String value = "";
        
        // Examples of the output are "[B]true", "[I]42" and "[S]hello". An invalid Variant writes
        // only the tag, "[X]".
        switch (mValue.getType()) {
        case eInvalid:
            tag = "X";
            break;
        case eBoolean:
            tag = "B";
            value = String.valueOf(mValue.getBoolean());
            break;
        case eInt:
            tag = "I";
            value = String.valueOf(mValue.getInt());
            break;
        case eString:
            tag = "S";
            value = String.valueOf(mValue.getString());
            break;
        }
        result[0] = "[" + tag + "]" + value;
        
        return result;
    }

    @Override
    public void deserialize(String[] value) {
        if (value == null || value.length == 0) {
        	String msg = "deserialize(String[] value) - Value can not be null or empty.";
        	Log.e("SettingVariant", msg);
        	throw new IllegalArgumentException("Value can not be null or empty");
        }
        
        // Expected format: "[<type tag>]<value>"
        String str = value[0];
        // The text must start with "[" and contain a "]". The tag runs up to the first "]", and
        // everything after it is the value, so "[S]a]b" gives tag "S" and value "a]b".
        if (!str.startsWith("[")) {
        	String msg = "deserialize(String[] value) - variant type tag not found.";
        	Log.e("SettingVariant", msg);
        	throw new RuntimeException(msg);
        }
        
        int pos = str.indexOf("]");
        if (pos == -1) {
        	String msg = "deserialize(String[] value) - variant type tag not found.";
        	Log.e("SettingVariant", msg);
        	throw new RuntimeException(msg);
        }

        String type = str.substring(1, pos);
        String val = str.substring(pos + 1);

        // Only the four tags that serialize writes are accepted; any other tag, such as "[Q]",
        // throws.
        EVariantType vtype = EVariantType.eInvalid;
        if (type.equals("B"))
            vtype = EVariantType.eBoolean;
        else if (type.equals("I"))
            vtype = EVariantType.eInt;
        else if (type.equals("S"))
            vtype = EVariantType.eString;
        else if (type.equals("X"))
            vtype = EVariantType.eInvalid;
        else {
        	String msg = "deserialize(String[] value) - variant type tag not found.";
        	Log.e("SettingVariant", msg);
        	throw new RuntimeException(msg);
        }

        // The raw text goes to Variant.set together with the decoded type, so turning "42" into an
        // int happens inside Variant.
        mValue.set(vtype, val);
        
        if (value.length > 1)
        	Log.w("SettingVariant",  "deserialize(String[] value) - Not expected more than one line of text to deserialize.");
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
		SettingVariant setting = new SettingVariant(mType);
		// The value is wrapped in a new Variant so that the clone does not share the Variant
		// object with this setting and later in-place writes do not affect it.
		setting.setValue(new Variant(mValue));
		return setting;
	}

	@Override
	public boolean equals(SettingValue sv) {
		boolean res = false;
		if (sv instanceof SettingVariant) {
			SettingVariant other = (SettingVariant)sv;
			// Two null values count as equal; otherwise the comparison is left to Variant.equals,
			// and a SettingValue of any other class is never equal.
			if (this.mValue == null) {
				res = (other.mValue == null);
			}
			else {
				res = this.mValue.equals(other.mValue);
			}
		}
		return res;
	}
}
