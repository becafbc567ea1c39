package com.bramefen.catalog;

import com.bramefen.common.TextNormalizer;

import java.util.Locale;

/** Whether each piece of a product is numbered, and by which kind of number. */
public enum SerialTracking {
    /** Pieces are counted, not numbered. */
    NONE,
    /** A phone's IMEI: 15 digits, the last a check digit. */
    IMEI,
    /** The maker's serial number. */
    SERIAL;

    /** The longest number kept with a piece. */
    private static final int MAX_LENGTH = 50;

    /** Whether pieces are received and sold one by one, by their number. */
    public boolean tracked() {
        return this != NONE;
    }

    /**
     * The number as it is kept: an IMEI as its digits alone, a serial number upper-cased
     * without spaces, anything else tidied; null when blank.
     */
    public String normalize(String raw) {
        String text = TextNormalizer.tidy(TextNormalizer.normalizeDigits(raw));
        if (text == null) {
            return null;
        }
        return switch (this) {
            case IMEI -> text.replaceAll("[\\s-]", "");
            case SERIAL -> text.replace(" ", "").toUpperCase(Locale.ROOT);
            case NONE -> text;
        };
    }

    /** Whether a normalized number is a valid one of this kind; none is longer than 50 characters. */
    public boolean valid(String serial) {
        if (serial == null || serial.isEmpty() || serial.length() > MAX_LENGTH) {
            return false;
        }
        return switch (this) {
            case IMEI -> serial.matches("[0-9]{15}") && luhn(serial);
            case SERIAL -> true;
            case NONE -> false;
        };
    }

    /** Whether the last digit is the Luhn check digit of the others. */
    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
