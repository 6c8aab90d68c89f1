/*
 * Wraps a native vector of c_pair_long_char entries, such as the one TrieWrapper.prefixWithValue
 * returns. The vector is freed on delete or finalization only if this object owns it.
 */
package com.lanvino.common.suainterface.jni;

public class c_vector_pair_long_char {
	private long swigCPtr;
	protected boolean swigCMemOwn;

	protected c_vector_pair_long_char(long cPtr, boolean cMemOwn) {
		swigCMemOwn = cMemOwn;
		swigCPtr = cPtr;
	}

	protected void finalize() {
		delete();
	}

	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				TrieWrapper_swigJNI.delete_c_vector_pair_long_char(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	public c_vector_pair_long_char() {
		this(TrieWrapper_swigJNI.new_c_vector_pair_long_char__SWIG_0(), true);
	}

	public long size() {
		return TrieWrapper_swigJNI.c_vector_pair_long_char_size(swigCPtr, this);
	}

	/**
	 * A zero address yields null. Any other address is wrapped without ownership, so deleting the
	 * returned pair leaves the element's memory to the vector.
	 */
	public c_pair_long_char get(int index) {
		long longOop = TrieWrapper_swigJNI.c_vector_pair_long_char_get(swigCPtr, this, index);
		return (longOop == 0) ? null : new c_pair_long_char(longOop, false);
	}

}
