/*
 * Holds fixed English (US) locale and language identifiers as constants.
 */
package userapp;

public class LocaleConfig {
    public static final String localeName = "english_us";
    public static final String languageCode = "en";
    public static final String languageTag = "en";
}
