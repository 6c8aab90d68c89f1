/*
 * Wraps a native int vector by its address. The public constructor creates a vector that this
 * object owns, and add appends a value in native memory.
 */
package com.lanvino.common.suainterface.jni;

public class c_vector_int {
	private long swigCPtr;
	protected boolean swigCMemOwn;
	
	protected c_vector_int(long cPtr, boolean cMemOwn) {
		swigCMemOwn = cMemOwn;
		swigCPtr = cPtr;
	}
	
	protected static long getCPtr(c_vector_int obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	protected void finalize() {
		delete();
	}
	
	/**
	 * Clearing ownership and the address makes later calls, such as the one from the finalizer, do
	 * nothing.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				TrieWrapper_swigJNI.delete_c_vector_int(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	public c_vector_int() {
		this(TrieWrapper_swigJNI.new_c_vector_int__SWIG_0(), true);
	}

	public void add(int aValue) {
		TrieWrapper_swigJNI.c_vector_int_add(swigCPtr, this, aValue);
	}

}
