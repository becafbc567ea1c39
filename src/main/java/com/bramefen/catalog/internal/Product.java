/*
 * Persists a product's names, drug data, item flags, photo, shelf location, category attributes
 * and its list of units, each unit with its own factor, barcode and sell price. apply copies every
 * editable field from a ProductDetails at once and rebuilds searchText from six of them; the
 * constructor takes the same path. The units belong to the product: they are added through addUnit
 * and are saved or deleted along with it. The @BatchSize lets Hibernate load the units of up to 50
 * products in one query, in factor order.
 */
package com.bramefen.catalog.internal;

import com.bramefen.catalog.DosageForm;
import com.bramefen.catalog.SerialTracking;
import com.bramefen.common.BaseEntity;
import com.bramefen.common.TextNormalizer;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.hibernate.annotations.BatchSize;

/** A tradable thing: a drug strength, or a catalog item with no drug behind it. */
@Entity
@Table(name = "product")
public class Product extends BaseEntity {

    /**
     * Used as the location column's length, so the limit is kept in one place within the package.
     */
    static final int LOCATION_LENGTH = 50;

    @Column(name = "name_ar", nullable = false, length = 200)
    private String nameAr;

    @Column(name = "name_en", length = 200)
    private String nameEn;

    @Column(name = "active_ingredient", length = 200)
    private String activeIngredient;

    /** The concentration, as free text ("500mg", "5%"). */
    @Column(name = "strength", length = 50)
    private String strength;

    @Enumerated(EnumType.STRING)
    @Column(name = "dosage_form", nullable = false, length = 30)
    private DosageForm dosageForm;

    @Column(name = "manufacturer", length = 150)
    private String manufacturer;

    @Column(name = "category_id")
    private UUID categoryId;

    @Column(name = "prescription_required", nullable = false)
    private boolean prescriptionRequired;

    @Column(name = "controlled_substance", nullable = false)
    private boolean controlledSubstance;

    /**
     * A currency code of up to three characters; price updates compare it with the base currency
     * and refuse or skip products that differ.
     */
    @Column(name = "price_currency", nullable = false, length = 3)
    private String priceCurrency;

    @Column(name = "reorder_level", nullable = false)
    private long reorderLevel;

    /**
     * New products start active; setActive is the only method here that changes the flag.
     */
    @Column(name = "active", nullable = false)
    private boolean active = true;

    // --- item flags ---

    @Column(name = "service", nullable = false)
    private boolean service;

    /**
     * This default holds only until apply, which overwrites it with the value from the details.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "serial_tracking", nullable = false, length = 10)
    private SerialTracking serialTracking = SerialTracking.NONE;

    @Column(name = "warranty_period", length = 10)
    private String warrantyPeriod;

    @Column(name = "sold_by_weight", nullable = false)
    private boolean soldByWeight;

    /** Short unique item code. */
    @Column(name = "item_code", unique = true, length = 5)
    private String itemCode;

    // --- photo ---

    @Enumerated(EnumType.STRING)
    @Column(name = "picture", length = 20)
    private ProductPicture picture;

    /**
     * apply leaves this field alone, so editing details keeps the current photo version; only
     * setPhotoVersion changes it.
     */
    @Column(name = "photo_version", length = 16)
    private String photoVersion;

    @Column(name = "notes", length = 500)
    private String notes;

    /** A free-text shelf location. */
    @Column(name = "location", length = LOCATION_LENGTH)
    private String location;

    // --- category attributes ---

    @Column(name = "color", length = 50)
    private String color;
    @Column(name = "material", length = 100)
    private String material;
    @Column(name = "season", length = 50)
    private String season;
    @Column(name = "made_in", length = 100)
    private String madeIn;
    @Column(name = "model_number", length = 50)
    private String modelNumber;

    /**
     * Derived on every save from the Arabic name, color, English name, ingredient, manufacturer
     * and model number.
     */
    @Column(name = "search_text", nullable = false, length = 1000)
    private String searchText;

    /** Ordered by factor, the smallest pack first. */
    @OneToMany(mappedBy = "product", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("factor ASC")
    @BatchSize(size = 50)
    private List<ProductUnit> units = new ArrayList<>();

    /**
     * No-argument constructor for JPA, which leaves fields at their defaults until they are
     * loaded.
     */
    protected Product() {
    }

    Product(ProductDetails details) {
        // A new product takes all of its fields through apply, the same method used for later
        // edits.
        apply(details);
    }

    void apply(ProductDetails details) {
        this.nameAr = details.nameAr();
        this.nameEn = details.nameEn();
        this.activeIngredient = details.activeIngredient();
        this.strength = details.strength();
        this.dosageForm = details.dosageForm();
        this.manufacturer = details.manufacturer();
        this.categoryId = details.categoryId();
        this.prescriptionRequired = details.prescriptionRequired();
        this.controlledSubstance = details.controlledSubstance();
        this.priceCurrency = details.priceCurrency();
        this.reorderLevel = details.reorderLevel();
        this.notes = details.notes();
        this.location = details.location();
        this.service = details.service();
        this.serialTracking = details.serialTracking();
        this.warrantyPeriod = details.warrantyPeriod();
        this.soldByWeight = details.soldByWeight();
        this.itemCode = details.itemCode();
        this.picture = details.picture();
        // details.attributes() must not be null, since five fields are read from it.
        this.color = details.attributes().color();
        this.material = details.attributes().material();
        this.season = details.attributes().season();
        this.madeIn = details.attributes().madeIn();
        this.modelNumber = details.attributes().modelNumber();
        // Computed last from the freshly copied fields; it covers nameAr, color, nameEn,
        // activeIngredient, manufacturer and modelNumber, but not strength or notes.
        this.searchText = TextNormalizer.searchKey(nameAr, color, nameEn, activeIngredient, manufacturer, modelNumber);
    }

    ProductUnit addUnit(String name, long factor, String barcode, BigDecimal sellPrice, boolean defaultForSale) {
        // The unit is built pointing back at this product and appended to the list; through
        // cascade ALL it is saved with the product, and it stays at the end until the units are
        // reloaded in factor order.
        ProductUnit unit = new ProductUnit(this, name, factor, barcode, sellPrice, defaultForSale);
        units.add(unit);
        return unit;
    }

    void setActive(boolean active) {
        this.active = active;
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

    public UUID getCategoryId() {
        return categoryId;
    }

    public boolean isPrescriptionRequired() {
        return prescriptionRequired;
    }

    public boolean isControlledSubstance() {
        return controlledSubstance;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public long getReorderLevel() {
        return reorderLevel;
    }

    public boolean isService() {
        return service;
    }

    public SerialTracking getSerialTracking() {
        return serialTracking;
    }

    public String getWarrantyPeriod() {
        return warrantyPeriod;
    }

    public boolean isSoldByWeight() {
        return soldByWeight;
    }

    public String getItemCode() {
        return itemCode;
    }

    public ProductPicture getPicture() {
        return picture;
    }

    public String getPhotoVersion() {
        return photoVersion;
    }

    void setPhotoVersion(String photoVersion) {
        this.photoVersion = photoVersion;
    }

    public boolean isActive() {
        return active;
    }

    public String getNotes() {
        return notes;
    }

    public String getLocation() {
        return location;
    }

    /** This product's category attributes. */
    ProductAttributes getAttributes() {
        // Builds a new ProductAttributes from the five fields on each call, so changing the
        // returned value does not change the product.
        return new ProductAttributes(color, material, season, madeIn, modelNumber);
    }

    public String getSearchText() {
        return searchText;
    }

    /**
     * Returns the live list, not a copy: callers change unit prices in place, and removing a unit
     * from the list deletes it through orphan removal.
     */
    public List<ProductUnit> getUnits() {
        return units;
    }
}
