/*
 * Holds the fixed web addresses of the about and contacts pages, with a Russian and an English
 * variant of each.
 */
package ru.lordanix.utils;

public class Constants {

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private Constants() {
    }

    public static final String ABOUT_LINK_RU = "http://messenger.example/ru/about_program/";
    public static final String ABOUT_LINK_EN = "http://messenger.example/en/about_program/";

    public static final String CONTACTS_LINK_RU = "http://messenger.example/ru/contacts/";
    public static final String CONTACTS_LINK_EN = "http://messenger.example/en/contacts/";
}
