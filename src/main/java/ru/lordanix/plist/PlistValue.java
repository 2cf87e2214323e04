package ru.lordanix.plist;

/**
 * A value of an XML property list.
 */
public abstract class PlistValue {
}
