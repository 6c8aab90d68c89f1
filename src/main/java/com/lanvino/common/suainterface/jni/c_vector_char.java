/*
 * Wraps a native vector of string entries by its address, freeing it on delete or finalization
 * only if this object owns it. add appends a string with an explicit length, and get reads one
 * back by index.
 */
package com.lanvino.common.suainterface.jni;

public class c_vector_char {
	private long swigCPtr;
	protected boolean swigCMemOwn;
	
	protected c_vector_char(long cPtr, boolean cMemOwn) {
		swigCMemOwn = cMemOwn;
		swigCPtr = cPtr;
	}
	
	/**
	 * Lets other wrappers pass a possibly null vector to native code: null becomes address zero.
	 */
	protected static long getCPtr(c_vector_char obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	protected void finalize() {
		delete();
	}
	
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				TrieWrapper_swigJNI.delete_c_vector_char(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	public c_vector_char() {
		this(TrieWrapper_swigJNI.new_c_vector_char__SWIG_0(), true);
	}

	public long size() {
		return TrieWrapper_swigJNI.c_vector_char_size(swigCPtr, this);
	}

	public void add(String aArray, int arrSize) {
		TrieWrapper_swigJNI.c_vector_char_add(swigCPtr, this, aArray, arrSize);
	}
	
	public String get(int index) {
		return TrieWrapper_swigJNI.c_vector_char_get(swigCPtr, this, index);
	}

}
