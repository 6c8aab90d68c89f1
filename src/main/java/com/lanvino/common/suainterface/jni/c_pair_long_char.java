/*
 * Wraps one native pair by its address. The pair is freed on delete or finalization only when this
 * object was constructed as its owner, and getFirst reads the long first element through the
 * stored address.
 */
package com.lanvino.common.suainterface.jni;

public class c_pair_long_char {
	private long swigCPtr;
	protected boolean	swigCMemOwn;

	protected c_pair_long_char(long cPtr, boolean cMemOwn) {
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
				TrieWrapper_swigJNI.delete_c_pair_long_char(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	public c_pair_long_char() {
		this(TrieWrapper_swigJNI.new_c_pair_long_char__SWIG_0(), true);
	}
	
	public long getFirst() {
		return TrieWrapper_swigJNI.c_pair_long_char_first_get(swigCPtr, this);
	}


}
