/*
 * Wraps a native trie through an address held in a long. The no-argument constructor creates and
 * owns a native trie, set loads four parallel vectors into it, and get, prefix, lookup and
 * prefixWithValue query it. Each call passes the address together with this object, so the wrapper
 * stays reachable while the native call runs.
 */
package com.lanvino.common.suainterface.jni;

public class TrieWrapper {
	private long swigCPtr;
	protected boolean swigCMemOwn;
	
	protected TrieWrapper(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	
	protected void finalize() {
		delete();
	}
	
	/**
	 * Frees the native trie only when this wrapper owns it, then zeroes the address so repeat
	 * calls, including the one from finalize, do nothing. It is synchronized so two threads cannot
	 * free the trie twice.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				TrieWrapper_swigJNI.delete_TrieWrapper(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	public TrieWrapper() {
		this(TrieWrapper_swigJNI.new_TrieWrapper(), true);
	}
	
	public void set(c_vector_long ids, c_vector_char firstValues,
			c_vector_char secondValues, c_vector_int flags) {
		TrieWrapper_swigJNI.TrieWrapper_set(swigCPtr, this,
				c_vector_long.getCPtr(ids), ids,
				c_vector_char.getCPtr(firstValues), firstValues,
				c_vector_char.getCPtr(secondValues), secondValues,
				c_vector_int.getCPtr(flags), flags);
	}
	
	public c_vector_char get(long id, int index) {
		long longOop = TrieWrapper_swigJNI.TrieWrapper_get(swigCPtr, this, id, index);
		// A zero address becomes null. Any other address is wrapped without ownership, so deleting
		// the returned vector never frees native memory.
		return (longOop == 0) ? null : new c_vector_char(longOop, false);
	}
	
	public c_vector_long prefix(String text, int textLength, int maxResults) {
		return new c_vector_long(TrieWrapper_swigJNI.TrieWrapper_prefix__SWIG_0(swigCPtr, this, text, textLength, maxResults), true);
	}

	public c_vector_long lookup(String text, int textLength) {
		return new c_vector_long(TrieWrapper_swigJNI.TrieWrapper_lookup(swigCPtr, this, text, textLength), true);
	}
	
	public c_vector_pair_long_char prefixWithValue(String text, int textLength, int maxResults) {
		return new c_vector_pair_long_char(TrieWrapper_swigJNI.TrieWrapper_prefixWithValue__SWIG_0(swigCPtr , this, text, textLength, maxResults), true);
	}

}
