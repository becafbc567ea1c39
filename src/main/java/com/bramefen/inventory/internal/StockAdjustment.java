package com.bramefen.inventory.internal;

import com.bramefen.common.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * A stock change entered by hand: opening stock, an adjustment, a stock count
 * or an expiry write-off. It records the occasion, the user, the reason and the
 * value change; the quantities live on the stock movements. Each reason allows
 * only the sign it carries, while a reason without a direction allows either.
 */
@Entity
@Table(name = "stock_adjustment")
public class StockAdjustment extends BaseEntity {

    public enum Kind {
        OPENING_STOCK,
        ADJUSTMENT,
        STOCK_COUNT,
        EXPIRED_WRITE_OFF
    }

    public enum Reason {
        DAMAGED(-1),
        EXPIRED(-1),
        LOST(-1),
        THEFT(-1),
        FOUND(1),
        COUNT_CORRECTION(0),
        OTHER(0);

        private final int direction;

        Reason(int direction) {
            this.direction = direction;
        }

        /** True when a reason carrying a sign accompanies only that sign. */
        public boolean fits(long quantityDelta) {
            return direction == 0 || Long.signum(quantityDelta) == direction;
        }
    }

    @Column(name = "number", nullable = false, unique = true, length = 30)
    private String number;

    @Enumerated(EnumType.STRING)
    @Column(name = "kind", nullable = false, length = 30)
    private Kind kind;

    @Enumerated(EnumType.STRING)
    @Column(name = "reason", length = 30)
    private Reason reason;

    @Column(name = "note", length = 300)
    private String note;

    @Column(name = "user_id")
    private UUID userId;

    /**
     * The change in stock value caused by this adjustment, recorded rather than
     * derived: positive when the value rose, negative when it fell.
     */
    @Column(name = "value_delta", nullable = false)
    private BigDecimal valueDelta = BigDecimal.ZERO;

    protected StockAdjustment() {
        // required by JPA
    }

    public StockAdjustment(String number, Kind kind, Reason reason, String note, UUID userId) {
        this.number = number;
        this.kind = kind;
        this.reason = reason;
        this.note = note;
        this.userId = userId;
    }

    public void setValueDelta(BigDecimal valueDelta) {
        this.valueDelta = valueDelta;
    }

    public String getNumber() {
        return number;
    }

    public Kind getKind() {
        return kind;
    }

    public Reason getReason() {
        return reason;
    }

    public String getNote() {
        return note;
    }

    public UUID getUserId() {
        return userId;
    }

    public BigDecimal getValueDelta() {
        return valueDelta;
    }
}
