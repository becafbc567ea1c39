/*
 * Turns CSV text into product requests for an import, one per data row, and collects a message for
 * each row that cannot be read instead of stopping. parse maps the header's column names to
 * positions, then hands each row to toRequest, which reads cells through value and required and
 * converts them with decimal, wholeNumber, bool and dosageForm. A row's category comes back as a
 * name beside its request, and withCategory puts the resolved category id into the request later.
 * Dosage forms are matched first as whole words, then as an enum name, then by word starts.
 */
package com.bramefen.catalog.internal;

import com.bramefen.catalog.DosageForm;
import com.bramefen.common.BusinessException;
import com.bramefen.common.CsvParser;
import com.bramefen.common.TextNormalizer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Parses a product list from a CSV file.  Only the columns that are present
 * matter; up to three sale units per product, the first one with factor 1.
 */
public final class ProductCsvImporter {

    /** Arabic dosage-form words, in their normalized spelling. */
    private static final Map<String, DosageForm> ARABIC_FORMS = Map.ofEntries(
            Map.entry("حب", DosageForm.TABLET),
            Map.entry("حبوب", DosageForm.TABLET),
            Map.entry("مضغوطات", DosageForm.TABLET),
            Map.entry("كبسول", DosageForm.CAPSULE),
            Map.entry("كبسولات", DosageForm.CAPSULE),
            Map.entry("شراب", DosageForm.SYRUP),
            Map.entry("معلق", DosageForm.SUSPENSION),
            Map.entry("حقن", DosageForm.INJECTION),
            Map.entry("ابر", DosageForm.INJECTION),
            Map.entry("كريم", DosageForm.CREAM),
            Map.entry("مرهم", DosageForm.OINTMENT),
            Map.entry("جل", DosageForm.GEL),
            Map.entry("قطره", DosageForm.DROPS),
            Map.entry("نقط", DosageForm.DROPS),
            Map.entry("بخاخ", DosageForm.SPRAY),
            Map.entry("تحاميل", DosageForm.SUPPOSITORY),
            Map.entry("بودره", DosageForm.POWDER),
            Map.entry("اكياس", DosageForm.SACHET),
            Map.entry("ظرف", DosageForm.SACHET),
            Map.entry("لصاقات", DosageForm.PATCH),
            Map.entry("محلول", DosageForm.SOLUTION));

    private ProductCsvImporter() {
    }

    /** One product row: its line in the file, the category name it gives and its data. */
    public record Row(int line, String categoryName, ProductDtos.ProductRequest request) {
    }

    /** What the file contained: the rows that could be read and those that could not. */
    public record ParseResult(List<Row> rows, List<ProductDtos.ImportError> errors) {
    }

    /** Reads the file; a bad row is reported, it does not stop the others. */
    public static ParseResult parse(String text) {
        // An empty table rejects the whole file, since no header can be read from it.
        List<List<String>> table = CsvParser.parse(text);
        if (table.isEmpty()) {
            throw BusinessException.badRequest("INVALID_CSV", "The file is empty");
        }
        Map<String, Integer> header = header(table.get(0));
        // A missing required column rejects the whole file, unlike a bad cell, which only fails
        // its own row.
        for (String required : List.of("name_ar", "unit1_name", "unit1_price")) {
            if (!header.containsKey(required)) {
                throw BusinessException.badRequest("INVALID_CSV", "Missing required column: " + required);
            }
        }

        List<Row> rows = new ArrayList<>();
        List<ProductDtos.ImportError> errors = new ArrayList<>();
        for (int i = 1; i < table.size(); i++) {
            int line = i + 1;
            List<String> values = table.get(i);
            try {
                rows.add(new Row(line, value(values, header, "category"), toRequest(values, header)));
            } catch (BusinessException | IllegalArgumentException e) {
                errors.add(new ProductDtos.ImportError(line, e.getMessage()));
            }
        }
        return new ParseResult(rows, errors);
    }

    /** The same request with the given category. */
    public static ProductDtos.ProductRequest withCategory(ProductDtos.ProductRequest r, UUID category) {
        // Copies every field of r except the category, which is replaced, and the field after
        // picture, which is passed as null rather than copied.
        return new ProductDtos.ProductRequest(
                r.nameAr(), r.nameEn(), r.activeIngredient(), r.strength(), r.dosageForm(), r.manufacturer(),
                category, r.prescriptionRequired(), r.controlledSubstance(), r.priceCurrency(), r.reorderLevel(),
                r.notes(), r.location(), r.units(), r.allowSharedBarcodes(), r.guideItemId(), r.service(),
                r.serialTracking(), r.warrantyPeriod(), r.soldByWeight(), r.itemCode(),
                r.picture(), null,
                r.color(), r.material(), r.season(), r.madeIn(), r.modelNumber(), r.photo());
    }

    private static ProductDtos.ProductRequest toRequest(List<String> values, Map<String, Integer> header) {
        List<ProductDtos.UnitRequest> units = new ArrayList<>();
        // The first unit always has factor 1, and its name and price must be present.
        units.add(new ProductDtos.UnitRequest(required(values, header, "unit1_name"), 1L,
                value(values, header, "unit1_barcode"),
                decimal(required(values, header, "unit1_price"), "unit1_price"), false));
        for (int n = 2; n <= 3; n++) {
            String name = value(values, header, "unit" + n + "_name");
            // A unit is skipped when its name cell is blank or its column is absent, so unit3 can
            // be given without unit2; once a name is there, its factor and price become required.
            if (name == null) {
                continue;
            }
            long factor = wholeNumber(required(values, header, "unit" + n + "_factor"), "unit" + n + "_factor");
            BigDecimal price = decimal(required(values, header, "unit" + n + "_price"), "unit" + n + "_price");
            units.add(new ProductDtos.UnitRequest(name, factor, value(values, header, "unit" + n + "_barcode"), price,
                    false));
        }
        String reorderLevel = value(values, header, "reorder_level");
        String priceCurrency = value(values, header, "price_currency");
        return new ProductDtos.ProductRequest(
                required(values, header, "name_ar"),
                value(values, header, "name_en"),
                value(values, header, "active_ingredient"),
                value(values, header, "strength"),
                dosageForm(value(values, header, "dosage_form")),
                value(values, header, "manufacturer"),
                null, // the category travels by name in Row.categoryName
                bool(value(values, header, "prescription_required"), "prescription_required"),
                bool(value(values, header, "controlled_substance"), "controlled_substance"),
                priceCurrency == null ? null : priceCurrency.toUpperCase(Locale.ROOT),
                reorderLevel == null ? null : wholeNumber(reorderLevel, "reorder_level"),
                null,
                value(values, header, "location"),
                units,
                false,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null,
                null);
    }

    /** A dosage-form word: often Arabic, sometimes already in the English form. */
    static DosageForm dosageForm(String value) {
        // An absent form is not an error; it falls back to OTHER.
        if (value == null) {
            return DosageForm.OTHER;
        }
        String normalized = TextNormalizer.normalize(value);
        DosageForm arabic = ARABIC_FORMS.get(normalized);
        if (arabic != null) {
            return arabic;
        }
        try {
            // After the word map, an English form name is tried as an enum constant, spaces
            // becoming underscores; a value that normalizes to "tablet" gives TABLET.
            return DosageForm.valueOf(normalized.toUpperCase(Locale.ROOT).replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return guessForm(normalized);
        }
    }

    /** Word starts that give away a form; the first rule that matches wins. */
    private static final List<Map.Entry<DosageForm, List<String>>> FORM_WORDS = List.of(
            Map.entry(DosageForm.TABLET, List.of("caplet")),
            Map.entry(DosageForm.CAPSULE, List.of("softgel", "gelatin", "gelcap", "جيلاتين")),
            Map.entry(DosageForm.INJECTION, List.of("حقن", "للحقن", "ابر", "امبول", "فيال", "محقن",
                    "سيرنغ", "سيروم", "خرطوش", "inj", "amp", "vial", "syring", "prefill", "serum", "cartridge")),
            Map.entry(DosageForm.SUPPOSITORY, List.of("تحامل", "تحاميل", "لبوس", "بيوض", "بيضه", "supp", "ovule")),
            Map.entry(DosageForm.INHALER, List.of("انشاق", "بخه", "inhal", "inh")),
            Map.entry(DosageForm.SPRAY, List.of("بخاخ", "رذاذ", "spray")),
            Map.entry(DosageForm.DROPS, List.of("قطره", "قطرات", "نقط", "drop")),
            Map.entry(DosageForm.SYRUP, List.of("شراب", "الكسير", "اكسير", "syr", "elixir")),
            Map.entry(DosageForm.SUSPENSION, List.of("معلق", "susp")),
            Map.entry(DosageForm.CREAM, List.of("كريم", "cream", "crm")),
            Map.entry(DosageForm.OINTMENT, List.of("مرهم", "معجون", "oint", "paste")),
            Map.entry(DosageForm.GEL, List.of("جل", "gel")),
            Map.entry(DosageForm.PATCH, List.of("لصاق", "patch")),
            Map.entry(DosageForm.CAPSULE, List.of("كبسول", "محافظ", "محفظه", "cap")),
            Map.entry(DosageForm.TABLET, List.of("اقراص", "قرص", "مضغوط", "حب", "tab", "caplet")),
            Map.entry(DosageForm.POWDER, List.of("بودره", "مسحوق", "powd", "pwd")),
            Map.entry(DosageForm.SACHET, List.of("اكياس", "كيس", "ظرف", "ظروف", "sachet")),
            Map.entry(DosageForm.SOLUTION, List.of("محلول", "غسول", "شامبو", "رحضه", "ماء", "سائل",
                    "solution", "sol", "lotion", "shampoo", "enema")),
            Map.entry(DosageForm.DEVICE, List.of("شاش", "ضماد", "gauze", "dressing")));

    /** Guesses the form from the words of an unknown form value. */
    private static DosageForm guessForm(String normalized) {
        // Splitting on runs of anything but letters and digits can leave an empty first word when
        // the value starts with a separator; such words are skipped.
        String[] words = normalized.split("[^\\p{L}\\p{N}]+");
        // Rules form the outer loop, so rule order beats word order: for "gel cream" the CREAM
        // rule is checked before GEL and wins through "cream".
        for (var rule : FORM_WORDS) {
            for (String word : words) {
                for (String start : rule.getValue()) {
                    if (!word.isEmpty() && word.startsWith(start)) {
                        return rule.getKey();
                    }
                }
            }
        }
        return DosageForm.OTHER;
    }

    static boolean bool(String value, String column) {
        // An absent flag counts as false; any other value outside both lists fails the row.
        if (value == null) {
            return false;
        }
        return switch (TextNormalizer.normalize(value)) {
            case "true", "1", "yes", "y", "x", "نعم" -> true;
            case "false", "0", "no", "n", "لا" -> false;
            default -> throw new IllegalArgumentException("Column " + column + ": expected yes/no but found '" + value + "'");
        };
    }

    static BigDecimal decimal(String value, String column) {
        // Digits are normalized first; the Arabic decimal separator becomes a point, and the
        // Arabic thousands separator and spaces are removed.
        String cleaned = TextNormalizer.normalizeDigits(value)
                .replace('٫', '.')
                .replace("٬", "")
                .replace(" ", "");
        // "1.234,50" has its last comma at index 5, after the point at index 1, so points are
        // dropped and the comma becomes the point, giving 1234.50; "1,234.50" just loses its
        // comma.
        if (cleaned.contains(",") && cleaned.contains(".")) {
            // 1,234.50 — or the European 1.234,50: the last separator is the decimal point.
            cleaned = cleaned.lastIndexOf(',') > cleaned.lastIndexOf('.')
                    ? cleaned.replace(".", "").replace(',', '.')
                    : cleaned.replace(",", "");
        } else {
            // With only commas, each comma becomes a point, so "12,5" gives 12.5 and "1,234" gives
            // 1.234.
            cleaned = cleaned.replace(',', '.');
        }
        try {
            return new BigDecimal(cleaned);
        } catch (NumberFormatException e) {
            // NumberFormatException is itself an IllegalArgumentException; rethrowing adds the
            // column and the original cell text to the message.
            throw new IllegalArgumentException("Column " + column + ": '" + value + "' is not a number");
        }
    }

    static long wholeNumber(String value, String column) {
        try {
            // Long.parseLong rejects fractions such as "3.0" and values beyond the long range, and
            // both become row errors.
            return Long.parseLong(TextNormalizer.normalizeDigits(value));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Column " + column + ": '" + value + "' is not a whole number");
        }
    }

    private static Map<String, Integer> header(List<String> names) {
        Map<String, Integer> header = new HashMap<>();
        for (int i = 0; i < names.size(); i++) {
            // Names are trimmed, lower-cased and have spaces turned into underscores, so "Unit1
            // Price" matches unit1_price; if two headers give the same name, the later column
            // wins.
            header.put(names.get(i).trim().toLowerCase(Locale.ROOT).replace(' ', '_'), i);
        }
        return header;
    }

    private static String value(List<String> values, Map<String, Integer> header, String column) {
        Integer index = header.get(column);
        // A column the header lacks and a row shorter than the header both give null, as does a
        // blank cell after blankToNull.
        return index == null || index >= values.size() ? null : TextNormalizer.blankToNull(values.get(index));
    }

    private static String required(List<String> values, Map<String, Integer> header, String column) {
        String value = value(values, header, column);
        if (value == null) {
            // The message names the column, and parse reports it with the row's line.
            throw new IllegalArgumentException("Column " + column + " is required");
        }
        return value;
    }
}
