package ru.lordanix.plist;

/**
 * A string, integer, real, date or data value, kept as its text.
 */
public class PlistStringValue extends PlistValue {
    private final String value;

    public PlistStringValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
