/*
 * Fixed table of translation languages built once in an eager singleton: the constructor fills an
 * ordered list of name and code pairs, then indexes it by code in a HashMap. getLanguages hands
 * out the ordered list, and getLanguageFromCode resolves a code exactly or by its lowercased first
 * two letters, so region-tagged locales fall back to the base language. trimLocale applies the
 * same two-letter cut to a locale string without consulting the map.
 */
package ru.lordanix.translate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LanguageMap {

  /**
   * Built at class load, so the list and map are complete before any caller reaches them.
   */
  private static LanguageMap instance = new LanguageMap();
  /**
   * Order follows the adds below, which is the order getLanguages exposes.
   */
  private List<Language> languages = new ArrayList<>();
  /**
   * Keys are the codes exactly as listed, including mixed-case ones like zh-CN and three-letter
   * ones like ceb and hmn; a repeated code would keep only the later entry.
   */
  private Map<String, Language> languageMap;

  public static LanguageMap getInstance() {
    return instance;
  }

  private LanguageMap() {
    languages.add(new Language("Afrikaans", "af"));
    languages.add(new Language("Albanian", "sq"));
    languages.add(new Language("Arabic", "ar"));
    languages.add(new Language("Armenian", "hy"));
    languages.add(new Language("Azerbaijani", "az"));
    languages.add(new Language("Basque", "eu"));
    languages.add(new Language("Belarusian", "be"));
    languages.add(new Language("Bengali", "bn"));
    languages.add(new Language("Bosnian", "bs"));
    languages.add(new Language("Bulgarian", "bg"));
    languages.add(new Language("Catalan", "ca"));
    languages.add(new Language("Cebuano", "ceb"));
    languages.add(new Language("Chichewa", "ny"));
    // Both Chinese variants share the prefix zh, so only an exact lookup tells them apart; no
    // entry has the bare code zh.
    languages.add(new Language("Chinese Simplified", "zh-CN"));
    languages.add(new Language("Chinese Traditional", "zh-TW"));
    languages.add(new Language("Croatian", "hr"));
    languages.add(new Language("Czech", "cs"));
    languages.add(new Language("Danish", "da"));
    languages.add(new Language("Dutch", "nl"));
    languages.add(new Language("English", "en"));
    languages.add(new Language("Esperanto", "eo"));
    languages.add(new Language("Estonian", "et"));
    languages.add(new Language("Filipino", "tl"));
    languages.add(new Language("Finnish", "fi"));
    languages.add(new Language("French", "fr"));
    languages.add(new Language("Galician", "gl"));
    languages.add(new Language("Georgian", "ka"));
    languages.add(new Language("German", "de"));
    languages.add(new Language("Greek", "el"));
    languages.add(new Language("Gujarati", "gu"));
    languages.add(new Language("Haitian Creole", "ht"));
    languages.add(new Language("Hausa", "ha"));
    languages.add(new Language("Hebrew", "iw"));
    languages.add(new Language("Hindi", "hi"));
    languages.add(new Language("Hmong", "hmn"));
    languages.add(new Language("Hungarian", "hu"));
    languages.add(new Language("Icelandic", "is"));
    languages.add(new Language("Igbo", "ig"));
    languages.add(new Language("Indonesian", "id"));
    languages.add(new Language("Irish", "ga"));
    languages.add(new Language("Italian", "it"));
    languages.add(new Language("Japanese", "ja"));
    languages.add(new Language("Javanese", "jw"));
    languages.add(new Language("Kannada", "kn"));
    languages.add(new Language("Kazakh", "kk"));
    languages.add(new Language("Khmer", "km"));
    languages.add(new Language("Korean", "ko"));
    languages.add(new Language("Lao", "lo"));
    languages.add(new Language("Latin", "la"));
    languages.add(new Language("Latvian", "lv"));
    languages.add(new Language("Lithuanian", "lt"));
    languages.add(new Language("Macedonian", "mk"));
    languages.add(new Language("Malagasy", "mg"));
    languages.add(new Language("Malay", "ms"));
    languages.add(new Language("Malayalam", "ml"));
    languages.add(new Language("Maltese", "mt"));
    languages.add(new Language("Maori", "mi"));
    languages.add(new Language("Marathi", "mr"));
    languages.add(new Language("Mongolian", "mn"));
    languages.add(new Language("Myanmar (Burmese)", "my"));
    languages.add(new Language("Nepali", "ne"));
    languages.add(new Language("Norwegian", "no"));
    languages.add(new Language("Persian", "fa"));
    languages.add(new Language("Polish", "pl"));
    languages.add(new Language("Portuguese", "pt"));
    languages.add(new Language("Punjabi", "ma"));
    languages.add(new Language("Romanian", "ro"));
    languages.add(new Language("Russian", "ru"));
    languages.add(new Language("Serbian", "sr"));
    languages.add(new Language("Sesotho", "st"));
    languages.add(new Language("Sinhala", "si"));
    languages.add(new Language("Slovak", "sk"));
    languages.add(new Language("Slovenian", "sl"));
    languages.add(new Language("Somali", "so"));
    languages.add(new Language("Spanish", "es"));
    languages.add(new Language("Sudanese", "su"));
    languages.add(new Language("Swahili", "sw"));
    languages.add(new Language("Swedish", "sv"));
    languages.add(new Language("Tajik", "tg"));
    languages.add(new Language("Tamil", "ta"));
    languages.add(new Language("Telugu", "te"));
    languages.add(new Language("Thai", "th"));
    languages.add(new Language("Turkish", "tr"));
    languages.add(new Language("Ukrainian", "uk"));
    languages.add(new Language("Urdu", "ur"));
    languages.add(new Language("Uzbek", "uz"));
    languages.add(new Language("Vietnamese", "vi"));
    languages.add(new Language("Welsh", "cy"));
    languages.add(new Language("Yiddish", "yi"));
    languages.add(new Language("Yoruba", "yo"));
    languages.add(new Language("Zulu", "zu"));
    // Built only after the list is complete, one put per language.
    languageMap = new HashMap<>();
    for (Language language : languages) {
      languageMap.put(language.code, language);
    }
  }

  /**
   * Returns the internal list itself, so a caller that modifies it changes the shared table while
   * the map stays as built.
   */
  public List<Language> getLanguages() {
    return languages;
  }

  /**
   * Exact key first; otherwise codes longer than two characters are cut to two and lowercased,
   * shorter ones only lowercased. E.g. zh-CN hits exactly; en-US misses and becomes en; EN becomes
   * en; ceb hits exactly, but an unlisted ceb-PH becomes ce and returns null. Unknown codes and
   * null give null.
   */
  public Language getLanguageFromCode(String code) {
    return code == null ?
        null :
        languageMap.containsKey(code) ?
            languageMap.get(code) :
        code.length() > 2 ?
            languageMap.get(code.substring(0, 2).toLowerCase()) :
            languageMap.get(code.toLowerCase());
  }

  /**
   * Same cut as the lookup fallback but without the exact-match step, so zh-TW becomes zh, which
   * has no entry in the map; null stays null and strings of two characters or fewer are only
   * lowercased.
   */
  public static String trimLocale(String locale) {
    return locale == null ?
        null :
        locale.length() <= 2 ?
            locale.toLowerCase() :
            locale.substring(0, 2).toLowerCase();
  }
}
