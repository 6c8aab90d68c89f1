/*
 * Answers the trie's generated JNI calls in plain Java instead of native C++ code: each object a
 * SWIG proxy would point to is held in a static map under a handle counting up from 1, and values
 * that an owner hands out are freed along with that owner. The trie's content is replaced as a
 * whole by TrieWrapper_set. A query keeps only entries whose type shares a bit with the mask and
 * returns each id once, and prefix queries walk child nodes in character order.
 */
package sipstack;

import com.lanvino.common.suainterface.jni.TrieWrapper;
import com.lanvino.common.suainterface.jni.TrieWrapper_swigJNI;
import com.lanvino.common.suainterface.jni.c_pair_long_char;
import com.lanvino.common.suainterface.jni.c_vector_char;
import com.lanvino.common.suainterface.jni.c_vector_int;
import com.lanvino.common.suainterface.jni.c_vector_long;
import com.lanvino.common.suainterface.jni.c_vector_pair_long_char;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the native trie library (not the real one): a Robolectric shadow of
 * TrieWrapper_swigJNI. The SWIG pointers are handles into a table of Java objects; the trie holds
 * (id, key, value, type flag) entries, and each query takes a type mask (entries whose flag shares
 * a bit with it, -1 for all) and returns each matching id once, prefix queries in key order.
 */
@Implements(value = TrieWrapper_swigJNI.class, isInAndroidSdk = false)
public class ShadowTrieWrapper_swigJNI {
    private static final Map<Long, Object> objects = new HashMap<Long, Object>();
    private static final Map<Long, List<Long>> borrowed = new HashMap<Long, List<Long>>();
    private static long nextHandle = 1;

    /** One trie node; entries are those whose key ends here. */
    static final class Node {
        final TreeMap<Character, Node> next = new TreeMap<Character, Node>();
        final List<Entry> entries = new ArrayList<Entry>();
    }

    static final class Entry {
        final long id;
        final String value;
        final int type;

        Entry(long id, String value, int type) {
            this.id = id;
            this.value = value;
            this.type = type;
        }
    }

    static final class Trie {
        final Node root = new Node();
        final Map<Long, List<Entry>> byId = new HashMap<Long, List<Entry>>();

        Node find(String key) {
            Node n = root;
            for (int i = 0; n != null && i < key.length(); i++) {
                n = n.next.get(key.charAt(i));
            }
            return n;
        }

        /** Matching entries under n, in key order, one per id, at most max (all when max < 0). */
        void collect(Node n, int mask, int max, Set<Long> seen, List<Entry> out, boolean subtree) {
            for (Entry e : n.entries) {
                if ((max < 0 || out.size() < max) && (e.type & mask) != 0 && seen.add(e.id)) {
                    out.add(e);
                }
            }
            if (subtree) {
                for (Node child : n.next.values()) {
                    collect(child, mask, max, seen, out, true);
                }
            }
        }

        List<Entry> query(String key, int mask, int max, boolean prefix) {
            List<Entry> out = new ArrayList<Entry>();
            Node n = key == null ? null : find(key);
            if (n != null) {
                collect(n, mask, max, new LinkedHashSet<Long>(), out, prefix);
            }
            return out;
        }
    }

    /** Handles keep counting up, so a proxy finalized after a reset frees nothing of a later test. */
    @Resetter
    public static synchronized void reset() {
        objects.clear();
        borrowed.clear();
    }

    private static synchronized long put(Object o) {
        objects.put(nextHandle, o);
        return nextHandle++;
    }

    /** A handle the owner hands out without transferring ownership; it goes when the owner is deleted. */
    private static synchronized long lend(long owner, Object o) {
        long handle = put(o);
        List<Long> lent = borrowed.get(owner);
        if (lent == null) {
            lent = new ArrayList<Long>();
            borrowed.put(owner, lent);
        }
        lent.add(handle);
        return handle;
    }

    private static synchronized void delete(long handle) {
        objects.remove(handle);
        List<Long> lent = borrowed.remove(handle);
        if (lent != null) {
            for (long h : lent) {
                delete(h);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static synchronized <T> T get(long handle) {
        Object o = objects.get(handle);
        if (o == null) {
            throw new NullPointerException("native object " + handle + " is gone");
        }
        return (T) o;
    }

    @Implementation
    protected static long new_TrieWrapper() {
        return put(new Trie());
    }

    @Implementation
    protected static void delete_TrieWrapper(long ptr) {
        delete(ptr);
    }

    /** Entry i is (ids[i], keys[i], values[i], types[i]); the entries replace the trie's content. */
    @Implementation
    protected static synchronized void TrieWrapper_set(long ptr, TrieWrapper self, long idsPtr, c_vector_long ids, long keysPtr,
            c_vector_char keys, long valuesPtr, c_vector_char values, long typesPtr, c_vector_int types) {
        Trie trie = get(ptr);
        List<Long> idList = get(idsPtr);
        List<String> keyList = get(keysPtr);
        List<String> valueList = get(valuesPtr);
        List<Integer> typeList = get(typesPtr);
        trie.root.next.clear();
        trie.root.entries.clear();
        trie.byId.clear();
        int n = Math.min(Math.min(idList.size(), keyList.size()), Math.min(valueList.size(), typeList.size()));
        for (int i = 0; i < n; i++) {
            Node node = trie.root;
            String key = keyList.get(i);
            for (int k = 0; k < key.length(); k++) {
                Node child = node.next.get(key.charAt(k));
                if (child == null) {
                    child = new Node();
                    node.next.put(key.charAt(k), child);
                }
                node = child;
            }
            Entry e = new Entry(idList.get(i), valueList.get(i), typeList.get(i));
            node.entries.add(e);
            List<Entry> same = trie.byId.get(e.id);
            if (same == null) {
                same = new ArrayList<Entry>();
                trie.byId.put(e.id, same);
            }
            same.add(e);
        }
    }

    /** The values stored for id under the type mask, 0 (null) when there are none. */
    @Implementation
    protected static synchronized long TrieWrapper_get(long ptr, TrieWrapper self, long id, int mask) {
        Trie trie = get(ptr);
        List<String> values = new ArrayList<String>();
        List<Entry> entries = trie.byId.get(id);
        for (int i = 0; entries != null && i < entries.size(); i++) {
            if ((entries.get(i).type & mask) != 0) {
                values.add(entries.get(i).value);
            }
        }
        return values.isEmpty() ? 0 : lend(ptr, values);
    }

    @Implementation
    protected static synchronized long TrieWrapper_prefix__SWIG_0(long ptr, TrieWrapper self, String prefix, int mask, int max) {
        return put(ids(((Trie) get(ptr)).query(prefix, mask, max, true)));
    }

    @Implementation
    protected static synchronized long TrieWrapper_lookup(long ptr, TrieWrapper self, String key, int mask) {
        return put(ids(((Trie) get(ptr)).query(key, mask, -1, false)));
    }

    @Implementation
    protected static synchronized long TrieWrapper_prefixWithValue__SWIG_0(long ptr, TrieWrapper self, String prefix, int mask,
            int max) {
        return put(((Trie) get(ptr)).query(prefix, mask, max, true));
    }

    private static List<Long> ids(List<Entry> entries) {
        List<Long> ids = new ArrayList<Long>();
        for (Entry e : entries) {
            ids.add(e.id);
        }
        return ids;
    }

    @Implementation
    protected static long new_c_pair_long_char__SWIG_0() {
        return put(new Entry(0, "", 0));
    }

    @Implementation
    protected static void delete_c_pair_long_char(long ptr) {
        delete(ptr);
    }

    @Implementation
    protected static long c_pair_long_char_first_get(long ptr, c_pair_long_char self) {
        return ShadowTrieWrapper_swigJNI.<Entry>get(ptr).id;
    }

    @Implementation
    protected static long new_c_vector_char__SWIG_0() {
        return put(new ArrayList<String>());
    }

    @Implementation
    protected static void delete_c_vector_char(long ptr) {
        delete(ptr);
    }

    @Implementation
    protected static long c_vector_char_size(long ptr, c_vector_char self) {
        return ShadowTrieWrapper_swigJNI.<List<String>>get(ptr).size();
    }

    /** Adds the first length characters of text (all of it when length is out of range). */
    @Implementation
    protected static synchronized void c_vector_char_add(long ptr, c_vector_char self, String text, int length) {
        ShadowTrieWrapper_swigJNI.<List<String>>get(ptr).add(length >= 0 && length < text.length() ? text.substring(0, length) : text);
    }

    @Implementation
    protected static synchronized String c_vector_char_get(long ptr, c_vector_char self, int index) {
        return ShadowTrieWrapper_swigJNI.<List<String>>get(ptr).get(index);
    }

    @Implementation
    protected static long new_c_vector_int__SWIG_0() {
        return put(new ArrayList<Integer>());
    }

    @Implementation
    protected static void delete_c_vector_int(long ptr) {
        delete(ptr);
    }

    @Implementation
    protected static synchronized void c_vector_int_add(long ptr, c_vector_int self, int value) {
        ShadowTrieWrapper_swigJNI.<List<Integer>>get(ptr).add(value);
    }

    @Implementation
    protected static long new_c_vector_long__SWIG_0() {
        return put(new ArrayList<Long>());
    }

    @Implementation
    protected static void delete_c_vector_long(long ptr) {
        delete(ptr);
    }

    @Implementation
    protected static synchronized long c_vector_long_size(long ptr, c_vector_long self) {
        return ShadowTrieWrapper_swigJNI.<List<Long>>get(ptr).size();
    }

    @Implementation
    protected static synchronized void c_vector_long_add(long ptr, c_vector_long self, long value) {
        ShadowTrieWrapper_swigJNI.<List<Long>>get(ptr).add(value);
    }

    @Implementation
    protected static synchronized long c_vector_long_get(long ptr, c_vector_long self, int index) {
        return ShadowTrieWrapper_swigJNI.<List<Long>>get(ptr).get(index);
    }

    /** Fills as much of the caller's array as both lengths allow. */
    @Implementation
    protected static synchronized void c_vector_long_getArray(long ptr, c_vector_long self, long[] array) {
        List<Long> list = get(ptr);
        for (int i = 0; i < array.length && i < list.size(); i++) {
            array[i] = list.get(i);
        }
    }

    @Implementation
    protected static long new_c_vector_pair_long_char__SWIG_0() {
        return put(new ArrayList<Entry>());
    }

    @Implementation
    protected static void delete_c_vector_pair_long_char(long ptr) {
        delete(ptr);
    }

    @Implementation
    protected static synchronized long c_vector_pair_long_char_size(long ptr, c_vector_pair_long_char self) {
        return ShadowTrieWrapper_swigJNI.<List<Entry>>get(ptr).size();
    }

    @Implementation
    protected static synchronized long c_vector_pair_long_char_get(long ptr, c_vector_pair_long_char self, int index) {
        return lend(ptr, ShadowTrieWrapper_swigJNI.<List<Entry>>get(ptr).get(index));
    }
}
