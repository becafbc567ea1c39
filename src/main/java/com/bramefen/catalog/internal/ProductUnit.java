package com.bramefen.catalog.internal;

import com.bramefen.common.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;

/**
 * One unit a product is sold in. {@code factor} is how many base units it holds, which keeps stock
 * a single number however many units exist. {@code defaultForSale} marks the unit offered by
 * default at the counter.
 */
@Entity
@Table(name = "product_unit")
public class ProductUnit extends BaseEntity {

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "product_id", nullable = false)
    private Product product;

    @Column(name = "name", nullable = false, length = 50)
    private String name;

    @Column(name = "factor", nullable = false)
    private long factor;

    @Column(name = "barcode", unique = true, length = 64)
    private String barcode;

    @Column(name = "sell_price", nullable = false)
    private BigDecimal sellPrice;

    @Column(name = "default_for_sale", nullable = false)
    private boolean defaultForSale;

    protected ProductUnit() {
        // JPA
    }

    ProductUnit(Product product, String name, long factor, String barcode, BigDecimal sellPrice,
                boolean defaultForSale) {
        this.product = product;
        this.name = name;
        this.factor = factor;
        this.barcode = barcode;
        this.sellPrice = sellPrice;
        this.defaultForSale = defaultForSale;
    }

    /** Rewrites this unit's fields in place; the factor stays as it is. */
    void update(String newName, String newBarcode, BigDecimal newSellPrice, boolean newDefaultForSale) {
        this.name = newName;
        this.barcode = newBarcode;
        this.sellPrice = newSellPrice;
        this.defaultForSale = newDefaultForSale;
    }

    /** Clears the barcode. */
    void clearBarcode() {
        this.barcode = null;
    }

    /** Sets a new sell price for this unit. */
    void changePrice(BigDecimal newSellPrice) {
        this.sellPrice = newSellPrice;
    }

    public Product getProduct() {
        return product;
    }

    public String getName() {
        return name;
    }

    public long getFactor() {
        return factor;
    }

    public String getBarcode() {
        return barcode;
    }

    public BigDecimal getSellPrice() {
        return sellPrice;
    }

    public boolean isDefaultForSale() {
        return defaultForSale;
    }
}
