/*
 * Static native declarations for a trie and for the native vectors of long, char strings, int and
 * long/char pairs that feed it and read it. These methods have no Java bodies; JNI binds each one
 * by its full name, class and package included, to the loaded native library, so renaming a method
 * or moving the class breaks the link only at its first call.
 */
package com.lanvino.common.suainterface.jni;

/**
 * Native entry points behind TrieWrapper and the c_* vector and pair proxies. Each proxy passes
 * its native pointer and itself; new_* return a pointer and delete_* free it.
 */
public class TrieWrapper_swigJNI {
  public final static native long new_TrieWrapper();
  public final static native void delete_TrieWrapper(long jarg1);
  /**
   * Fills the trie from four vectors, each given as a pointer and proxy pair, in the order long,
   * char, char, int; every vector passed must still be live, not yet handed to its delete_*
   * method.
   */
  public final static native void TrieWrapper_set(long jarg1, TrieWrapper jarg1_, long jarg2, c_vector_long jarg2_, long jarg3, c_vector_char jarg3_, long jarg4, c_vector_char jarg4_, long jarg5, c_vector_int jarg5_);
  /**
   * Like new_*, these queries answer with a long, not a Java object, and each takes the trie's own
   * pointer and proxy first.
   */
  public final static native long TrieWrapper_get(long jarg1, TrieWrapper jarg1_, long jarg2, int jarg3);
  public final static native long TrieWrapper_prefix__SWIG_0(long jarg1, TrieWrapper jarg1_, String jarg2, int jarg3, int jarg4);
  public final static native long TrieWrapper_lookup(long jarg1, TrieWrapper jarg1_, String jarg2, int jarg3);
  public final static native long TrieWrapper_prefixWithValue__SWIG_0(long jarg1, TrieWrapper jarg1_, String jarg2, int jarg3, int jarg4);

  public final static native long new_c_pair_long_char__SWIG_0();
  public final static native void delete_c_pair_long_char(long jarg1);
  public final static native long c_pair_long_char_first_get(long jarg1, c_pair_long_char jarg1_);

  public final static native long new_c_vector_char__SWIG_0();
  public final static native void delete_c_vector_char(long jarg1);
  public final static native long c_vector_char_size(long jarg1, c_vector_char jarg1_);
  public final static native void c_vector_char_add(long jarg1, c_vector_char jarg1_, String jarg2, int jarg3);
  public final static native String c_vector_char_get(long jarg1, c_vector_char jarg1_, int jarg2);

  public final static native long new_c_vector_int__SWIG_0();
  public final static native void delete_c_vector_int(long jarg1);
  public final static native void c_vector_int_add(long jarg1, c_vector_int jarg1_, int jarg2);

  public final static native long new_c_vector_long__SWIG_0();
  public final static native void delete_c_vector_long(long jarg1);
  public final static native long c_vector_long_size(long jarg1, c_vector_long jarg1_);
  public final static native void c_vector_long_add(long jarg1, c_vector_long jarg1_, long jarg2);
  public final static native long c_vector_long_get(long jarg1, c_vector_long jarg1_, int jarg2);
  /**
   * Returns nothing, so the values reach Java only through the long[] that the caller passes in;
   * the array must exist before the call.
   */
  public final static native void c_vector_long_getArray(long jarg1, c_vector_long jarg1_, long[] jarg2);

  public final static native long new_c_vector_pair_long_char__SWIG_0();
  public final static native void delete_c_vector_pair_long_char(long jarg1);
  public final static native long c_vector_pair_long_char_size(long jarg1, c_vector_pair_long_char jarg1_);
  /**
   * Returns a long rather than a c_pair_long_char, as c_pair_long_char_first_get does for the
   * pair's first member.
   */
  public final static native long c_vector_pair_long_char_get(long jarg1, c_vector_pair_long_char jarg1_, int jarg2);
}
