package com.bramefen.common;

import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Tidies text that people type, and turns names into keys for comparing and searching:
 * Latin letters lower-cased, Arabic spelling variants folded (ة to ه, أ إ آ to ا, ى to ي),
 * Arabic diacritics and the tatweel dropped, and Arabic-Indic digits made ASCII.
 */
public final class TextNormalizer {

    private TextNormalizer() {
    }

    /** Null for null or blank text, otherwise the text trimmed. */
    public static String blankToNull(String text) {
        return text == null || text.isBlank() ? null : text.strip();
    }

    /** The text trimmed with its inner whitespace collapsed; null when blank. */
    public static String tidy(String text) {
        String value = blankToNull(text);
        return value == null ? null : value.replaceAll("\\s+", " ");
    }

    /** The comparison key of a text: tidied, lower-cased and with Arabic variants folded. */
    public static String normalize(String text) {
        String value = tidy(text);
        if (value == null) {
            return "";
        }
        StringBuilder key = new StringBuilder(value.length());
        for (char c : normalizeDigits(value).toLowerCase(Locale.ROOT).toCharArray()) {
            switch (c) {
                case 'ة' -> key.append('ه');
                case 'أ', 'إ', 'آ', 'ٱ' -> key.append('ا');
                case 'ى' -> key.append('ي');
                case 'ـ' -> { }
                default -> {
                    if (c < '\u064B' || c > '\u0652') {
                        key.append(c);
                    }
                }
            }
        }
        return key.toString();
    }

    /** Arabic-Indic and Eastern Arabic-Indic digits as ASCII; other characters kept; null stays null. */
    public static String normalizeDigits(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c >= '\u0660' && c <= '\u0669') {
                out.append((char) ('0' + c - '\u0660'));
            } else if (c >= '\u06F0' && c <= '\u06F9') {
                out.append((char) ('0' + c - '\u06F0'));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** The stored search text of the given parts: the keys of those not blank, space-separated. */
    public static String searchKey(String... parts) {
        return Stream.of(parts)
                .filter(Objects::nonNull)
                .map(TextNormalizer::normalize)
                .filter(part -> !part.isEmpty())
                .collect(Collectors.joining(" "));
    }

    /** A LIKE pattern that finds the key of {@code text} anywhere in a search text. */
    public static String containsPattern(String text) {
        return "%" + searchKey(text) + "%";
    }

    /** The text trimmed and upper-cased, as currency codes are kept; null stays null. */
    public static String upper(String text) {
        String value = blankToNull(text);
        return value == null ? null : value.toUpperCase(Locale.ROOT);
    }
}
