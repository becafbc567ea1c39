package com.bramefen.catalog.internal;

import com.bramefen.catalog.DosageForm;
import com.bramefen.common.BaseEntity;
import com.bramefen.common.TextNormalizer;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/**
 * One entry of the drug guide: a medicine or item as a list or spreadsheet describes it, found
 * again by its match key or its code in a shipped list, and joined to the product it became.
 */
@Entity
@Table(name = "guide_item")
public class GuideItem extends BaseEntity {

    /**
     * The key an entry is found again by; it is never null, and only rekey replaces it after
     * creation.
     */
    @Column(name = "match_key", nullable = false, length = 800)
    private String matchKey;

    /** Its code in a shipped list; none for an entry that came from a spreadsheet. */
    @Column(name = "list_code", length = 50)
    private String listCode;

    /**
     * The product this entry became; null until linkTo and again after unlink.
     */
    @Column(name = "product_id")
    private UUID productId;

    @Column(name = "name_ar", length = 200)
    private String nameAr;

    @Column(name = "name_en", length = 200)
    private String nameEn;

    @Column(name = "active_ingredient", length = 300)
    private String activeIngredient;

    @Column(name = "strength", length = 100)
    private String strength;

    @Enumerated(EnumType.STRING)
    @Column(name = "dosage_form", length = 30)
    private DosageForm dosageForm;

    @Column(name = "manufacturer", length = 150)
    private String manufacturer;

    @Column(name = "pack", length = 200)
    private String pack;

    @Column(name = "pack_size")
    private Long packSize;

    @Column(name = "price")
    private BigDecimal price;

    @Column(name = "barcode", length = 64)
    private String barcode;

    /** The group a product added from it goes into. */
    @Column(name = "category", length = 100)
    private String category;

    /** Whether a product added from it is a service; unknown for a spreadsheet's entry. */
    @Column(name = "service")
    private Boolean service;

    @Column(name = "source", length = 150)
    private String source;

    /** Whether its price came from a shipped list rather than from the pharmacy's own file. */
    @Column(name = "price_from_list", nullable = false)
    private boolean priceFromList;

    /**
     * Derived from the two names, the active ingredient and the manufacturer, and rebuilt on every
     * merge and takeOver; no other field is searchable through it.
     */
    @Column(name = "search_text", nullable = false, length = 1000)
    private String searchText;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    protected GuideItem() {
    }

    /**
     * A new entry is a merge into an empty one, so every non-null field of the details is taken
     * in.
     */
    GuideItem(String matchKey, GuideItemDetails details, String source, Instant now) {
        this.matchKey = matchKey;
        merge(details, source, now);
        // Set here because merge moves updatedAt only on a change, and details with every field
        // null would otherwise leave this non-null column unset.
        this.updatedAt = now;
    }

    /**
     * Takes in what the details carry; a field they leave empty, and an empty source, keep the
     * entry's own. A price taken in is the pharmacy's until {@link #priceFromList} says otherwise.
     *
     * @return whether anything changed
     */
    boolean merge(GuideItemDetails details, String newSource, Instant now) {
        boolean changed = false;
        if (details.nameAr() != null && !details.nameAr().equals(nameAr)) {
            nameAr = details.nameAr();
            changed = true;
        }
        if (details.nameEn() != null && !details.nameEn().equals(nameEn)) {
            nameEn = details.nameEn();
            changed = true;
        }
        if (details.activeIngredient() != null && !details.activeIngredient().equals(activeIngredient)) {
            activeIngredient = details.activeIngredient();
            changed = true;
        }
        if (details.strength() != null && !details.strength().equals(strength)) {
            strength = details.strength();
            changed = true;
        }
        if (details.dosageForm() != null && details.dosageForm() != dosageForm) {
            dosageForm = details.dosageForm();
            changed = true;
        }
        if (details.manufacturer() != null && !details.manufacturer().equals(manufacturer)) {
            manufacturer = details.manufacturer();
            changed = true;
        }
        if (details.pack() != null && !details.pack().equals(pack)) {
            pack = details.pack();
            changed = true;
        }
        if (details.packSize() != null && !details.packSize().equals(packSize)) {
            packSize = details.packSize();
            changed = true;
        }
        // compareTo rather than equals, so 10.0 and 10.00 count as the same price and don't mark a
        // change.
        if (details.price() != null && (price == null || details.price().compareTo(price) != 0)) {
            price = details.price();
            changed = true;
        }
        // Any price in the details makes the price the pharmacy's, even one equal to the stored
        // price. This flip alone doesn't count as a change, so updatedAt stays. A caller taking in
        // a list price must call priceFromList(true) after merge.
        if (details.price() != null) {
            priceFromList = false;
        }
        if (details.barcode() != null && !details.barcode().equals(barcode)) {
            barcode = details.barcode();
            changed = true;
        }
        if (details.category() != null && !details.category().equals(category)) {
            category = details.category();
            changed = true;
        }
        if (details.service() != null && !details.service().equals(service)) {
            service = details.service();
            changed = true;
        }
        if (newSource != null && !newSource.equals(source)) {
            source = newSource;
            changed = true;
        }
        if (changed) {
            updatedAt = now;
        }
        // Rebuilt even when nothing changed.
        searchText = TextNormalizer.searchKey(nameAr, nameEn, activeIngredient, manufacturer);
        return changed;
    }

    /**
     * Takes in the data of an entry about to be deleted, where this one has none; the caller
     * moves its product link.
     */
    void takeOver(GuideItem holder) {
        // Only fields this entry lacks are filled from the holder. matchKey, listCode, productId
        // and updatedAt are left as they are.
        nameAr = nameAr != null ? nameAr : holder.nameAr;
        nameEn = nameEn != null ? nameEn : holder.nameEn;
        activeIngredient = activeIngredient != null ? activeIngredient : holder.activeIngredient;
        strength = strength != null ? strength : holder.strength;
        dosageForm = dosageForm != null ? dosageForm : holder.dosageForm;
        manufacturer = manufacturer != null ? manufacturer : holder.manufacturer;
        pack = pack != null ? pack : holder.pack;
        packSize = packSize != null ? packSize : holder.packSize;
        // The price and its origin move together, so a list price taken over stays a list price.
        if (price == null && holder.price != null) {
            price = holder.price;
            priceFromList = holder.priceFromList;
        }
        barcode = barcode != null ? barcode : holder.barcode;
        category = category != null ? category : holder.category;
        service = service != null ? service : holder.service;
        source = source != null ? source : holder.source;
        searchText = TextNormalizer.searchKey(nameAr, nameEn, activeIngredient, manufacturer);
    }

    void giveCode(String code) {
        this.listCode = code;
    }

    void priceFromList(boolean fromList) {
        this.priceFromList = fromList;
    }

    /** Whether it carries a price the pharmacy set itself, which a shipped list leaves alone. */
    boolean pricedByThePharmacy() {
        // An entry with no price counts as not priced by the pharmacy.
        return price != null && !priceFromList;
    }

    void rekey(String key) {
        this.matchKey = key;
    }

    void linkTo(UUID product) {
        this.productId = product;
    }

    void unlink() {
        this.productId = null;
    }

    void learnBarcode(String code) {
        this.barcode = code;
    }

    public String getMatchKey() {
        return matchKey;
    }

    public String getListCode() {
        return listCode;
    }

    public UUID getProductId() {
        return productId;
    }

    public String getNameAr() {
        return nameAr;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getActiveIngredient() {
        return activeIngredient;
    }

    public String getStrength() {
        return strength;
    }

    public DosageForm getDosageForm() {
        return dosageForm;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getPack() {
        return pack;
    }

    public Long getPackSize() {
        return packSize;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getCategory() {
        return category;
    }

    public Boolean getService() {
        return service;
    }

    public String getSource() {
        return source;
    }

    public Instant getUpdatedAt() {
        return updatedAt;
    }
}
