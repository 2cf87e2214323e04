/*
 * Immutable plist true or false value; toString gives the text true or false.
 */
package ru.lordanix.plist;

public class PlistBooleanValue extends PlistValue {
    private final boolean value;

    public PlistBooleanValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
