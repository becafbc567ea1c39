package com.bramefen.catalog.internal;

import com.bramefen.common.TextNormalizer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the cells of one spreadsheet row, collecting a problem per bad cell rather than stopping,
 * so every mistake in the file can be reported at once with its line.
 */
final class RowCells {

    /** An amount as a seller writes it — {@code 57,000 NSP}, {@code سعر: ١٢.٥٠} — not only bare numbers. */
    private static final Pattern NUMBER = Pattern.compile("-?\\d[\\d.,\\s]*\\d|-?\\d");
    /** Commas that group thousands (at least one group of three digits) rather than decimals. */
    private static final Pattern COMMA_THOUSANDS = Pattern.compile("-?\\d{1,3}(,\\d{3})+");

    private static final int SHOWN_VALUE = 60;

    private final int line;
    private final List<ImportDtos.RowProblem> problems = new ArrayList<>();

    RowCells(Integer sellerLine, int fileLine) {
        this.line = sellerLine != null && sellerLine > 0 ? sellerLine : fileLine;
    }

    int line() {
        return line;
    }

    boolean ok() {
        return problems.isEmpty();
    }

    List<ImportDtos.RowProblem> problems() {
        return problems;
    }

    void problem(String code, String field, String found, String detail) {
        problems.add(new ImportDtos.RowProblem(line, code, field, shown(found), detail));
    }

    /** Required-ness is the caller's business; this only normalizes and bounds-checks. */
    String text(String field, String raw, int max) {
        String value = TextNormalizer.blankToNull(raw);
        if (value == null) {
            return null;
        }
        // Collapse runs of whitespace, including line breaks inside a cell.
        value = value.replaceAll("\\s+", " ");
        if (value.length() > max) {
            problem("TOO_LONG", field, value, String.valueOf(max));
            return null;
        }
        return value;
    }

    /** ASCII digits, without whitespace or the {@code .0} a spreadsheet number cell may add. */
    String barcode(String field, String raw) {
        String value = TextNormalizer.blankToNull(TextNormalizer.normalizeDigits(raw));
        if (value == null) {
            return null;
        }
        // A barcode is an identifier, not an amount: "1234 5678" is one code.
        value = value.replaceAll("\\s+", "");
        if (value.matches("\\d+\\.0+")) {
            value = value.substring(0, value.indexOf('.'));     // a number cell rendered as 1234.0
        }
        if (value.length() > 64) {
            problem("TOO_LONG", field, value, "64");
            return null;
        }
        return value;
    }

    /** {@code null} when the cell is empty (optional fields); records a problem when it holds junk. */
    BigDecimal price(String field, String raw, BigDecimal divisor, int decimals) {
        if (TextNormalizer.blankToNull(raw) == null) {
            return null;
        }
        BigDecimal value = parseAmount(raw);
        if (value == null) {
            problem("NOT_A_NUMBER", field, raw, null);
            return null;
        }
        BigDecimal amount = value.divide(divisor, decimals, RoundingMode.HALF_UP);
        if (amount.signum() <= 0) {
            problem("NOT_POSITIVE", field, raw, null);
            return null;
        }
        return amount;
    }

    Long count(String field, String raw) {
        if (TextNormalizer.blankToNull(raw) == null) {
            return null;
        }
        BigDecimal value = parseAmount(raw);
        if (value == null || value.stripTrailingZeros().scale() > 0) {
            problem("NOT_A_WHOLE_NUMBER", field, raw, null);
            return null;
        }
        if (value.signum() <= 0) {
            problem("NOT_POSITIVE", field, raw, null);
            return null;
        }
        try {
            return value.longValueExact();
        } catch (ArithmeticException e) {
            problem("NOT_A_WHOLE_NUMBER", field, raw, null);
            return null;
        }
    }

    Boolean yesNo(String field, String raw) {
        if (TextNormalizer.blankToNull(raw) == null) {
            return null;
        }
        try {
            return ProductCsvImporter.bool(raw, field);
        } catch (IllegalArgumentException e) {
            problem("NOT_YES_NO", field, raw, null);
            return null;
        }
    }

    /**
     * One money amount from arbitrary cell text. When both separators appear, the last one is the
     * decimal mark ({@code 1.234,56}, {@code 1,234.56}); commas alone group thousands when every
     * group after the first has three digits ({@code 2,918,500}) and are a decimal comma otherwise
     * ({@code 1,5}); several dots alone group thousands ({@code 2.918.500}).
     */
    static BigDecimal parseAmount(String raw) {
        if (raw == null) {
            return null;
        }
        String value = TextNormalizer.normalizeDigits(raw)
                .replace('\u066B', '.')   // Arabic decimal separator ٫
                .replace('\u066C', ',');  // Arabic thousands separator ٬
        Matcher m = NUMBER.matcher(value);
        if (!m.find()) {
            return null;
        }
        value = m.group().replaceAll("\\s", "");
        int comma = value.lastIndexOf(',');
        int dot = value.lastIndexOf('.');
        if (comma >= 0 && dot >= 0) {
            value = comma > dot
                    ? value.replace(".", "").replace(',', '.')   // 1.234,56 → 1234.56
                    : value.replace(",", "");                    // 1,234.56 → 1234.56
        } else if (comma >= 0) {
            value = COMMA_THOUSANDS.matcher(value).matches()
                    ? value.replace(",", "")   // 2,918,500 → thousands
                    : value.replace(',', '.'); // 1,5 → decimal comma
        } else if (dot != value.indexOf('.')) {
            value = value.replace(".", "");    // 2.918.500 → dots group
        }
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String shown(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        return trimmed.length() > SHOWN_VALUE ? trimmed.substring(0, SHOWN_VALUE) + "…" : trimmed;
    }
}
