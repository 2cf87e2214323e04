/*
 * Ordered plist array. Only package code can add to it, and getValue throws for an index outside 0
 * to count minus 1.
 */
package ru.lordanix.plist;

import java.util.ArrayList;
import java.util.List;

public class PlistArrayValue extends PlistValue {
    private final List<PlistValue> values = new ArrayList<>();

    void add(PlistValue value) {
        values.add(value);
    }

    public int getValuesCount() {
        return values.size();
    }

    public PlistValue getValue(int index) {
        return values.get(index);
    }
}
