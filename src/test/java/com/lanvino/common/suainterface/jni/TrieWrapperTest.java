package com.lanvino.common.suainterface.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrieWrapperTest {

    /** Name tokens (type 2) and number forms (1 stored, 4 lookup, 16 national) as the contacts controller indexes them. */
    @Test
    public void findsContactsByNamePrefixAndNumbersByTypeMask() {
        c_vector_long ids = new c_vector_long();
        c_vector_char keys = new c_vector_char();
        c_vector_int types = new c_vector_int();
        Object[][] entries = {{0L, "ann", 2}, {0L, "lee", 2}, {1L, "andrew", 2}, {2L, "bob", 2},
                {7L, "(650) 253-0000", 1}, {7L, "+16502530000", 4}, {7L, "6502530000", 16}, {8L, "+16505550000", 4}};
        for (Object[] e : entries) {
            ids.add((Long) e[0]);
            keys.add((String) e[1], ((String) e[1]).length());
            types.add((Integer) e[2]);
        }
        TrieWrapper trie = new TrieWrapper();
        trie.set(ids, keys, keys, types);

        c_vector_long byName = trie.prefix("an", 2, -1);
        long[] found = new long[(int) byName.size()];
        byName.getArray(found);
        assertArrayEquals(new long[] {1, 0}, found);
        assertEquals(1, trie.prefix("an", 2, 1).size());
        assertEquals(0, trie.prefix("an", 4, -1).size());

        assertEquals(7, trie.lookup("+16502530000", 4).get(0));
        assertEquals(0, trie.lookup("+1650", 4).size());
        assertEquals("(650) 253-0000", trie.get(7, 1).get(0));
        assertNull(trie.get(7, 2));

        c_vector_pair_long_char numbers = trie.prefixWithValue("+1650", 4, 10);
        assertEquals(2, numbers.size());
        assertEquals(7, numbers.get(0).getFirst());
        assertEquals(8, numbers.get(1).getFirst());
        assertEquals(7, trie.prefixWithValue("650", -8, 10).get(0).getFirst());
        trie.delete();
    }
}
