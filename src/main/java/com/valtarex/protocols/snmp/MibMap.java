/*
 * Stores values under String keys that go through formatIndexKey on each plain get, put and
 * remove, so stores and lookups share one normalized form. A key ending in strings[1] is a prefix
 * query instead. get copies, and remove pulls out, every entry under that prefix into a new MibMap
 * keyed by the tail that matchPrefix leaves. put takes a Map and stores each of its entries under
 * the prefix joined to that entry's key.
 */
package com.valtarex.protocols.snmp;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MibMap extends LinkedHashMap
{
    /**
     * Split patterns, suffixes and a segment pattern for the key methods, built once at class
     * load; String.split and matches read them as regular expressions.
     */
    private static final String[] strings = {
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars(""))
    };

    @Override
    public Object get(Object key)
    {
        // Keys must be Strings: a non-String key throws ClassCastException, and a null key throws
        // NullPointerException in isIndexed.
        if (!isIndexed((String)key))
            return super.get(formatIndexKey((String)key, 0));
        else {
            String[] prefix = ((String)key).split(strings[6]);
            Iterator it = entrySet().iterator();
            MibMap map = new MibMap();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                String matchKey = matchPrefix((String)entry.getKey(), prefix);
                if (matchKey != null) {
                    map.put(matchKey, entry.getValue());
                }
            }
            return map;
        }
    }

    @Override
    public Object remove(Object key)
    {
        if (!isIndexed((String)key))
            return super.remove(formatIndexKey((String)key, 0));
        else {
            String[] prefix = ((String)key).split(strings[5]);
            Iterator it = entrySet().iterator();
            MibMap map = new MibMap();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                String matchKey = matchPrefix((String)entry.getKey(), prefix);
                if (matchKey != null) {
                    map.put(matchKey, entry.getValue());
                    // Removing through the iterator allows deletion during the walk over entrySet;
                    // calling remove on the map here would make the next it.next() throw
                    // ConcurrentModificationException.
                    it.remove();
                }
            }
            return map;
        }
    }

    @Override
    public Object put(Object key, Object value)
    {
        if (!isIndexed((String)key))
            return super.put(formatIndexKey((String)key, 0), value);
        else {
            ((String)key).split(strings[0]);
            // An indexed key needs a Map value. Each sub-key is appended to the prefix, normalized
            // and stored through put, and the returned map pairs each stored key with the value it
            // replaced, or null.
            Iterator it = ((Map)value).entrySet().iterator();
            MibMap map = new MibMap();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                String indexKey = formatIndexKey((String)key + (String)entry.getKey(), 0);
                map.put(indexKey, put(indexKey, entry.getValue()));
            }
            return map;
        }
    }

    /**
     * Empty segments on either side are skipped and the rest must match one for one. The key must
     * still have segments left once the prefix is used up. For key segments a, b, c: prefix a, b
     * gives i = 2 and the tail from segment 2; prefix a, b, c gives null because nothing remains;
     * prefix a, x gives null at the mismatch.
     */
    private String matchPrefix(String key, String[] prefix)
    {
        String[] src = key.split(strings[7]);
        int i = 0;
        int j = 0;
        while (i < src.length && j < prefix.length) {
            if (src[i].length() == 0) {
                i++;
                continue;
            }
            if (prefix[j].length() == 0) {
                j++;
                continue;
            }
            if (src[i].equals(prefix[j])) {
                i++;
                j++;
            } else {
                return null;
            }
        }
        if (i != src.length && j == prefix.length) {
            return formatIndexKey(key, i);
        } else {
            return null;
        }
    }

    private boolean isIndexed(String key)
    {
        return key.endsWith(strings[1]);
    }

    /**
     * Rebuilds key from segment from onward, dropping empty segments and joining the rest with
     * dots. The trailing run of segments that match strings[2] goes inside brackets; for segments
     * a, b, x, y where only x and y match, the result is a.b[x.y]. With no such run, strings[3] is
     * appended instead.
     */
    private String formatIndexKey(String key, int from)
    {
        String[] src = key.split(strings[4]);
        StringBuffer buf = new StringBuffer();
        int lastIndex = src.length;
        // Stopping at from keeps the bracketed run inside the part being rebuilt.
        while (lastIndex > from && src[lastIndex - 1].matches(strings[2]))
            lastIndex--;

        int i = from;
        while (i < src.length) {
            if (src[i].length() != 0) {
                // the opening bracket replaces the separator dot
                if (lastIndex == i)
                    buf.append('[');
                else if (i > from && buf.length() > 0)
                    buf.append('.');
                buf.append(src[i]);
            }
            i++;
        }
        if (lastIndex < src.length)
            buf.append(']');
        if (lastIndex == src.length)
            buf.append(strings[3]);
        return buf.toString();
    }

    /**
     * Only a one-character input changes here, XORed with 3, before decodeString applies its own
     * key.
     */
    private static char[] toXorChars(String s)
    {
        char keyStr[] = s.toCharArray();
        if (keyStr.length == 1)
            keyStr[0] ^= 3;
        return keyStr;
    }

    // XOR-decodes a string constant with a repeating five-value key
    private static String decodeString(char encString[])
    {
        for (int i = 0; i < encString.length; i++) {
            int key;
            // Position 7 gives 7 % 5 = 2 and so key 46; the array is changed in place.
            switch (i % 5) {
            case 0: // '\0'
                key = 36;
                break;

            case 1: // '\001'
                key = 94;
                break;

            case 2: // '\002'
                key = 46;
                break;

            case 3: // '\003'
                key = 73;
                break;

            default:
                key = 3;
                break;
            }
            encString[i] = (char)(encString[i] ^ key);
        }

        return (new String(encString)).intern();
    }
}
