/*
 * Plain pair of a display name and the code under which LanguageMap indexes it.
 */
package ru.lordanix.translate;

public class Language {

  public String name;
  public String code;

  public Language(String name, String code) {
    this.name = name;
    this.code = code;
  }
}
