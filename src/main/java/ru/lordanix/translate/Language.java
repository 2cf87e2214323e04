package ru.lordanix.translate;

public class Language {

  public String language;
  public String code;

  public Language(String name, String iso2Code) {
    language = name;
    code = iso2Code;
  }
}
