package com.bramefen.catalog.internal;

import com.bramefen.common.BusinessException;
import com.bramefen.common.TextNormalizer;

import java.util.regex.Pattern;

/** The short numerals a shop assigns to its items. */
final class ItemCodes {

    static final int MAX_LENGTH = 5;

    private static final Pattern DIGITS = Pattern.compile("\\d{1,20}");

    private ItemCodes() {}

    /**
     * The stored form of a user-written code: {@code null} when it was not typed, the code with
     * its leading zeros dropped when it is a numeral of up to five digits.
     *
     * @throws BusinessException when what was typed cannot be a code
     */
    static String normalize(String value) {
        String digits = TextNormalizer.blankToNull(TextNormalizer.normalizeDigits(value));
        if (digits == null) {
            return null;
        }
        String code = lookup(digits);
        if (code == null) {
            throw new BusinessException(
                    "INVALID_ITEM_CODE", "An item code is a number from 1 to 99999, not " + digits);
        }
        return code;
    }

    /**
     * The stored form of text typed where a code is expected.
     *
     * @return the code to look up, or {@code null} when the text cannot be a code
     */
    static String lookup(String text) {
        String digits = TextNormalizer.normalizeDigits(text);
        if (digits == null || !DIGITS.matcher(digits).matches()) {
            return null;
        }
        String code = digits.replaceFirst("^0+", "");
        return code.isEmpty() || code.length() > MAX_LENGTH ? null : code;
    }
}
