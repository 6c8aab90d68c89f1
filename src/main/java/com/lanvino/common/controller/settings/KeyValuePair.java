package com.lanvino.common.controller.settings;

/**
 * The Class KeyValuePair holds a pair of key-value objects. The interface is similar to Map.Entry but the primary
 * difference is that there exists a public constructor of this class.
 * 
 * 
 */
public class KeyValuePair <K,V> 
{
	/**
	 * The key cannot change after construction, so a pair stays safe to use as a hash key.
	 */
	private final K mKey;
    private V mValue; 
    
    /**
 	 * Instantiates a new key value pair.
 	 *
 	 * @param key the key
 	 * @param value the value
 	 */
 	public KeyValuePair(K key, V value) 
    {
        this.mKey = key;
        this.mValue = value;
    }
 	
 	/**
 	 * Key.
 	 *
 	 * @return the key
 	 */
 	public K getKey()
 	{
 		return mKey;
 	}
 	
 	/**
 	 * Value.
 	 *
 	 * @return the value
 	 */
 	public V getValue()
 	{
 		return mValue; 
 	}
    
    /* (non-Javadoc)
 	 * @see java.lang.Object#equals(java.lang.Object)
 	 */
 	public boolean equals(Object oth) 
    {
 		boolean isEqual = false;
    	if (oth instanceof KeyValuePair<?,?>)
    	{
    		KeyValuePair<?,?> kvp = (KeyValuePair<?,?>)oth;
	        // Both parts must match, and null matches only null. Type arguments play no part
	        // because they are erased at run time.
	        isEqual = eq(mKey, kvp.getKey()) && eq(mValue, kvp.getValue());
    	}
        return isEqual;
    }

    private boolean eq(Object s1, Object s2) 
    {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() 
    {
        // Hashes exactly as Map.Entry does: the XOR of the key and value hashes, with 0 for null.
        // Equal pairs therefore hash equally, and a pair whose key and value hash alike gives 0.
        return (mKey == null ? 0 : mKey.hashCode()) ^ (mValue == null ? 0 : mValue.hashCode()); 
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() 
    {
        return mKey + "=" + mValue;
    }
}
