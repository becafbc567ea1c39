package com.bramefen.catalog.internal;

import com.bramefen.common.TextNormalizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The normalisation the import assistant matches catalogue entries by: punctuation, case and
 * spacing struck out so that spreadsheet names written different ways still meet, and strengths
 * reduced to their numbers and units, without words for forms and pieces. Strengths have their
 * own key because the same strength is written in many shapes: "2MG" and "2 mg tab" are one
 * strength.
 */
final class MatchKeys {

    private MatchKeys() {}

    /** The identity of a name or code: letters and digits only. */
    static String text(String value) {
        String normalized = TextNormalizer.normalize(value);
        StringBuilder key = new StringBuilder(normalized.length());
        normalized.codePoints().filter(Character::isLetterOrDigit).forEach(key::appendCodePoint);
        return key.toString();
    }

    private static final Set<String> PIECE_WORDS = Set.of(
            "tab", "tabs", "tablet", "tablets", "ctd", "coated", "film", "fc",
            "cap", "caps", "capsule", "capsules", "softgel",
            "amp", "amps", "ampoule", "ampoules", "ampule",
            "vial", "vials", "inj", "injection",
            "sachet", "sachets",
            "supp", "supps", "suppository", "suppositories",
            "dose", "doses", "puff", "puffs", "actuation",
            "syr", "syrup", "susp", "suspension", "sol", "solution",
            "drop", "drops", "cream", "oint", "ointment", "gel", "lotion",
            "spray", "inhaler", "lozenge", "pessary", "patch",
            "blister", "strip", "strips", "box", "pack", "per", "each",
            "حبه", "حبات", "حب", "قرص", "اقراص", "كبسوله", "كبسولات",
            "مضغوطه", "مضغوطات", "ملبسه", "ملبسات", "امبوله", "امبولات",
            "فيال", "ظرف", "ظروف", "اظرف", "تحميله", "تحاميل",
            "جرعه", "بخه", "شراب", "معلق", "محلول", "قطره", "نقط",
            "مرهم", "كريم", "جل", "بخاخ", "حقن", "ابره", "علبه", "لكل");

    private static final Map<String, String> UNITS = Map.ofEntries(
            Map.entry("ملغ", "mg"), Map.entry("مغ", "mg"), Map.entry("ملغم", "mg"),
            Map.entry("مجم", "mg"), Map.entry("milligram", "mg"), Map.entry("milligrams", "mg"),
            Map.entry("غ", "g"), Map.entry("غرام", "g"), Map.entry("جم", "g"),
            Map.entry("جرام", "g"), Map.entry("gm", "g"), Map.entry("gram", "g"), Map.entry("grams", "g"),
            Map.entry("ميكروغرام", "mcg"), Map.entry("مكغ", "mcg"), Map.entry("ug", "mcg"),
            Map.entry("\u00b5g", "mcg"), Map.entry("microgram", "mcg"), Map.entry("micrograms", "mcg"),
            Map.entry("مل", "ml"), Map.entry("ملل", "ml"), Map.entry("millilitre", "ml"),
            Map.entry("milliliter", "ml"),
            Map.entry("لتر", "l"), Map.entry("litre", "l"), Map.entry("liter", "l"),
            Map.entry("وحده", "iu"), Map.entry("دوليه", ""), Map.entry("ui", "iu"));

    /** The strength as a catalogue key: units normalised, forms and pieces dropped. */
    static String strength(String value) {
        List<String> parts = new ArrayList<>();
        for (String part : TextNormalizer.normalize(value).split("/")) {
            StringBuilder key = new StringBuilder();
            for (String word : part.split("[^\\p{L}\\p{N}.+]+|(?<=\\d)(?=\\p{L})|(?<=\\p{L})(?=[\\d+])")) {
                String bare = word.replaceAll("^\\.+|\\.+$", "");
                if (bare.isEmpty() || PIECE_WORDS.contains(bare)) {
                    continue;
                }
                key.append(UNITS.getOrDefault(bare, bare));
            }
            if (!key.isEmpty()) {
                parts.add(key.toString());
            }
        }
        return String.join("/", parts);
    }

    /** The identity of a drug-guide item: name (English when given), strength, manufacturer, pack. */
    static String guideItem(String nameAr, String nameEn, String strength, String manufacturer, String pack, Long packSize) {
        String name = text(nameEn != null ? nameEn : nameAr);
        String packKey = packSize != null ? String.valueOf(packSize) : text(pack);
        return String.join("|", name, strength(strength), text(manufacturer), packKey);
    }
}
