/*
 * Interns setting type descriptors and builds setting values from them. Each static factory first
 * looks up sTypes by the type's id. On the first call it creates an anonymous subclass whose
 * getInstance constructs the matching value class, caches it, and returns that same object on
 * later calls. The composite types (Array, KeyValuePair and List) keep their element types as type
 * parameters and accept only simple-setting elements. getTypeId rebuilds the full id from the base
 * id and those parameters, and equals compares types by that id.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class SettingType {

	/**
	 * This is the shared cache behind every factory, keyed by full type id, such as "INT",
	 * "ARRAY<INT>" or "ENUM<com.example.Color>".
	 */
	private static HashMap<String, SettingType> sTypes = new HashMap<String, SettingType>();

	/**
	 * This only looks up the cache, so an id whose factory has not yet run in this process returns
	 * null.
	 */
	public static SettingType getType(String id) {
		return sTypes.get(id);
	}

	public static SettingType Boolean() {
		SettingType result = null;

		result = sTypes.get("BOOL");
		if (result == null) {
			// The two flags mark Boolean as both a simple setting and a primitive type. Overriding
			// getInstance constructs the value directly instead of going through the reflective
			// path in the base class.
			result = new SettingType("Boolean", "BOOL", SettingBoolean.class,
					null, true, true) {
				@Override
				@SuppressWarnings("unchecked")
				public SettingValue getInstance() {
					return new SettingBoolean(this);
				}
			};
			sTypes.put("BOOL", result);
		}

		return result;
	}

	public static SettingType Integer() {
		SettingType result = null;

		result = sTypes.get("INT");
		if (result == null) {
			result = new SettingType("Integer", "INT", SettingInteger.class,
					null, true, true) {
				@Override
				@SuppressWarnings("unchecked")
				public SettingValue getInstance() {
					return new SettingInteger(this);
				}
			};
			sTypes.put("INT", result);
		}

		return result;
	}

	public static SettingType Long() {
		SettingType result = null;

		result = sTypes.get("LONG");
		if (result == null) {
			result = new SettingType("Long", "LONG", SettingLong.class, null,
					true, true) {
				@Override
				@SuppressWarnings("unchecked")
				public SettingValue getInstance() {
					return new SettingLong(this);
				}
			};
			sTypes.put("LONG", result);
		}

		return result;
	}

	public static SettingType Float() {
		SettingType result = null;

		result = sTypes.get("FLOAT");
		if (result == null) {
			result = new SettingType("Float", "FLOAT", SettingFloat.class,
					null, true, true) {
				@Override
				@SuppressWarnings("unchecked")
				public SettingValue getInstance() {
					return new SettingFloat(this);
				}
			};
			sTypes.put("FLOAT", result);
		}

		return result;
	}

	public static SettingType String() {
		SettingType result = null;

		result = sTypes.get("STR");
		if (result == null) {
			result = new SettingType("String", "STR", SettingString.class,
					null, true, true) {
				@Override
				@SuppressWarnings("unchecked")
				public SettingValue getInstance() {
					return new SettingString(this);
				}
			};
			sTypes.put("STR", result);
		}

		return result;
	}

	public static SettingType EncryptedString() {
		SettingType result = null;

		result = sTypes.get("ESTR");
		if (result == null) {
			result = new SettingType("EncryptedString", "ESTR",
					SettingEncryptedString.class, null, true, true) {
				@Override
				@SuppressWarnings("unchecked")
				public SettingValue getInstance() {
					return new SettingEncryptedString(this);
				}
			};
			sTypes.put("ESTR", result);
		}

		return result;
	}
	
	public static SettingType Xml() {
		SettingType result = null;

		result = sTypes.get("XML");
		if (result == null) {
			result = new SettingType("Xml", "XML", SettingXml.class, null, true, true) {
				@Override
				@SuppressWarnings("unchecked")
				public SettingValue getInstance() {
					return new SettingXml(this);
				}
			};
			sTypes.put("XML", result);
		}

		return result;
	}

	public static SettingType Variant() {
		SettingType result = null;

		result = sTypes.get("VAR");
		if (result == null) {
			result = new SettingType("Variant", "VAR", SettingVariant.class,
					null, true, true) {
				@Override
				@SuppressWarnings("unchecked")
				public SettingValue getInstance() {
					return new SettingVariant(this);
				}
			};
			sTypes.put("VAR", result);
		}

		return result;
	}

	public static SettingType Enum(Class<? extends Enum<?>> enumeratorClass) {
		SettingType result = null;

		// The id embeds the enum's fully qualified class name, so each enum class gets its own
		// cached type. Because this id is also the base id and no type parameters are set,
		// getTypeId returns the same string.
		String id = "ENUM<" + enumeratorClass.getName() + ">";

		result = sTypes.get(id);
		if (result == null) {
			result = new SettingType("Enum", id, SettingEnum.class, null, true,
					true) {
				@Override
				@SuppressWarnings("unchecked")
				public SettingValue getInstance() {
					return new SettingEnum(this);
				}
			};
			// The enum class is kept as the tag, since the id alone holds only its name.
			result.setTag(enumeratorClass);
			sTypes.put(id, result);
		}

		return result;
	}

	public static SettingType Array(SettingType elementType) {
		SettingType result = null;

		// Because List types are flagged non-simple, a List cannot be used as an Array element,
		// which keeps arrays one level deep.
		if (!elementType.isSimpleSetting()) {
			String msg = "Array elements must be simple settings.";
			Log.e("SettingType", msg);
			throw new RuntimeException(msg);
		}

		// The cache key matches what getTypeId later produces from base id "ARRAY" and its
		// parameter; for example, Integer() as the element type gives "ARRAY<INT>".
		String id = "ARRAY<" + elementType.getTypeId() + ">";

		result = sTypes.get(id);
		if (result == null) {
			// Array counts as a simple setting but not as a primitive type, so it can still be a
			// Key-value element.
			result = new SettingType("Array", "ARRAY", SettingArray.class,
					new SettingType[] { elementType }, true, false) {
				@Override
				@SuppressWarnings("unchecked")
				public SettingValue getInstance() {
					return new SettingArray(this);
				}
			};
			sTypes.put(id, result);
		}

		return result;
	}

	public static SettingType KeyValuePair(SettingType keyType,
			SettingType valueType) {
		SettingType result = null;

		if (!keyType.isSimpleSetting() || !valueType.isSimpleSetting()) {
			String msg = "Key and value types must be simple settings.";
			Log.e("SettingType", msg);
			throw new RuntimeException(msg);
		}

		// For example, String() as the key type and Integer() as the value type give
		// "KVP<STR,INT>". The key and value order matters, so the two orders are cached as
		// different types.
		String id = "KVP<" + keyType.getTypeId() + "," + valueType.getTypeId()
				+ ">";

		result = sTypes.get(id);
		if (result == null) {
			result = new SettingType("KeyValuePair", "KVP",
					SettingKeyValuePair.class, new SettingType[] { keyType,
							valueType }, true, false) {
				@Override
				@SuppressWarnings("unchecked")
				public SettingValue getInstance() {
					return new SettingKeyValuePair(this);
				}
			};
			sTypes.put(id, result);
		}

		return result;
	}

	public static SettingType List(SettingType elementType) {
		SettingType result = null;

		if (!elementType.isSimpleSetting()) {
			String msg = "List elements must be simple settings.";
			Log.e("SettingType", msg);
			throw new RuntimeException(msg);
		}

		String id = "LIST<" + elementType.getTypeId() + ">";

		result = sTypes.get(id);
		if (result == null) {
			// List is the only composite flagged non-simple, so the Array, KeyValuePair and List
			// factories all reject it as an element type.
			result = new SettingType("List", "LIST", SettingList.class,
					new SettingType[] { elementType }, false, false) {
				@Override
				@SuppressWarnings("unchecked")
				public SettingValue getInstance() {
					return new SettingList(this);
				}
			};
			sTypes.put(id, result);
		}

		return result;
	}

	public static SettingType Container() {
		SettingType result = null;

		result = sTypes.get("CONT");
		if (result == null) {
			// Container is flagged simple but not primitive, while Account and Visibilities below
			// are neither.
			result = new SettingType("Container", "CONT",
					SettingContainer.class, null, true, false) {
				@SuppressWarnings("unchecked")
				public SettingValue getInstance() {
					return new SettingContainer(this);
				}
			};
			sTypes.put("CONT", result);
		}

		return result;
	}

	public static SettingType Account() {
		SettingType result = null;

		result = sTypes.get("ACC");
		if (result == null) {
			result = new SettingType("Account", "ACC", SettingAccount.class,
					null, false, false) {
				@SuppressWarnings("unchecked")
				public SettingValue getInstance() {
					return new SettingAccount(this);
				}
			};
			sTypes.put("ACC", result);
		}

		return result;
	}

	public static SettingType Visibilities() {
		SettingType result = null;

		result = sTypes.get("VIS");
		if (result == null) {
			result = new SettingType("Visibilities", "VIS",
					SettingVisibilities.class, null, false, false) {
				@SuppressWarnings("unchecked")
				public SettingValue getInstance() {
					return new SettingVisibilities(this);
				}
			};
			sTypes.put("VIS", result);
		}

		return result;
	}

	public static SettingType AccTemplate() {
		SettingType result = null;

		result = sTypes.get("AT");
		if (result == null) {
			result = new SettingType("AccTemplate", "AT",
					SettingAccTemplate.class, null, true, false) {
				@SuppressWarnings("unchecked")
				public SettingValue getInstance() {
					return new SettingAccTemplate(this);
				}
			};
			sTypes.put("AT", result);
		}

		return result;
	}

	/**
	 * The constructor is private, so instances come only from the factories above, each of which
	 * caches what it builds. The tag starts null and is set only by Enum.
	 */
	private SettingType(String name, String baseId,
			Class<? extends SettingValue> baseSettingType,
			SettingType[] typeParameters, boolean isSimpleSetting,
			boolean isPrimitiveType) {
		this.mName = name;
		this.mBaseId = baseId;
		this.mBaseSettingType = baseSettingType;
		this.mTypeParameters = typeParameters;
		this.mIsSimpleSetting = isSimpleSetting;
		this.mIsPrimitiveType = isPrimitiveType;
		this.mTag = null;
	}

	private String mName;
	private String mBaseId;
	private Class<? extends SettingValue> mBaseSettingType;
	private SettingType[] mTypeParameters;
	private boolean mIsSimpleSetting;
	private boolean mIsPrimitiveType;
	private Object mTag;

	public String getBaseId() {
		return mBaseId;
	}

	public String getTypeId() {
		String result = null;

		// The id is rebuilt recursively through the parameters. For example,
		// KeyValuePair(String(), Array(Integer())) yields "KVP<STR,ARRAY<INT>>".
		if (mTypeParameters == null || mTypeParameters.length == 0)
			result = mBaseId;
		else {
			String typeParams = "";
			for (int i = 0; i < mTypeParameters.length; ++i) {
				if (!typeParams.equals(""))
					typeParams += ",";
				typeParams += mTypeParameters[i].getTypeId();
			}
			result = mBaseId + "<" + typeParams + ">";
		}

		return result;
	}

	public SettingType[] getTypeParameters() {
		return mTypeParameters;
	}

	public boolean isSimpleSetting() {
		return mIsSimpleSetting;
	}

	public Object getTag() {
		return mTag;
	}

	public void setTag(Object mTag) {
		this.mTag = mTag;
	}

	/**
	 * This reflective path needs the value class to expose a public constructor taking a
	 * SettingType. Every reflection failure is logged and rethrown as a RuntimeException naming
	 * the type.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public SettingValue getInstance() {
		SettingValue instance = null;

		Class[] params = new Class[1];
		params[0] = SettingType.class;

		try {
			instance = mBaseSettingType.getConstructor(params).newInstance(
					this);
		} catch (SecurityException e) {
			Log.e("SettingType",
					"Exception happened while  creating instance of setting type "
							+ mName + ": " + e);
			throw new RuntimeException("Error creating instance of setting type: "
					+ mName);
		} catch (NoSuchMethodException e) {
			Log.e("SettingType",
					"Exception happened while  creating instance of setting type "
							+ mName + ": " + e);
			throw new RuntimeException("Error creating instance of setting type: "
					+ mName);
		} catch (IllegalArgumentException e) {
			Log.e("SettingType",
					"Exception happened while  creating instance of setting type "
							+ mName + ": " + e);
			throw new RuntimeException("Error creating instance of setting type: "
					+ mName);
		} catch (InstantiationException e) {
			Log.e("SettingType",
					"Exception happened while  creating instance of setting type "
							+ mName + ": " + e);
			throw new RuntimeException("Error creating instance of setting type: "
					+ mName);
		} catch (IllegalAccessException e) {
			Log.e("SettingType",
					"Exception happened while  creating instance of setting type "
							+ mName + ": " + e);
			throw new RuntimeException("Error creating instance of setting type: "
					+ mName);
		} catch (InvocationTargetException e) {
			Log.e("SettingType",
					"Exception happened while  creating instance of setting type "
							+ mName + ": " + e);
			throw new RuntimeException("Error creating instance of setting type: "
					+ mName);
		}

		return instance;
	}

	/**
	 * Equality rests on the full type id, so any two descriptors producing the same id string
	 * compare equal.
	 */
	public boolean equals(Object o) {
		if (o instanceof SettingType) {
			return this.getTypeId().equals(((SettingType)o).getTypeId());
		}
		else
			return false;
	}

}
