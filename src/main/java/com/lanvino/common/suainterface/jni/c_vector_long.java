/*
 * Wraps a native vector of longs by its address. The vector is owned when created by the public
 * constructor or returned by TrieWrapper's prefix and lookup. Values are appended with add and
 * read back one at a time with get or all at once with getArray.
 */
package com.lanvino.common.suainterface.jni;

public class c_vector_long {
	private long swigCPtr;
	protected boolean swigCMemOwn;
	
	protected c_vector_long(long cPtr, boolean cMemOwn) {
		swigCMemOwn = cMemOwn;
		swigCPtr = cPtr;
	}
	
	protected static long getCPtr(c_vector_long obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	protected void finalize() {
		delete();
	}
	
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				TrieWrapper_swigJNI.delete_c_vector_long(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	public c_vector_long() {
		this(TrieWrapper_swigJNI.new_c_vector_long__SWIG_0(), true);
	}
	
	/**
	 * size returns a long while get takes an int index, so positions above Integer.MAX_VALUE
	 * cannot be read through get.
	 */
	public long size() {
		return TrieWrapper_swigJNI.c_vector_long_size(swigCPtr, this);
	}

	public void add(long aValue) {
		TrieWrapper_swigJNI.c_vector_long_add(swigCPtr, this, aValue);
	}
	
	public long get(int index) {
		return TrieWrapper_swigJNI.c_vector_long_get(swigCPtr, this, index);
	}
	
	public void getArray(long[] aArray) {
		TrieWrapper_swigJNI.c_vector_long_getArray(swigCPtr, this, aArray);
	}
}
