package ru.lordanix.model;

/**
 * Class that represents Country model.
 */
public class Country {

    public String code;
    public String name;
    public String dialCode;

}
