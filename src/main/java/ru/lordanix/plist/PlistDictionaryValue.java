/*
 * Plist dictionary filled through the package-private put. A repeated key keeps the last value,
 * and key order is lost.
 */
package ru.lordanix.plist;

import java.util.HashMap;
import java.util.Map;

public class PlistDictionaryValue extends PlistValue {
    private final Map<String, PlistValue> values = new HashMap<>();

    void put(String key, PlistValue value) {
        values.put(key, value);
    }

    /**
     * @return the value under key, or null
     */
    public PlistValue getValue(String key) {
        return values.get(key);
    }
}
