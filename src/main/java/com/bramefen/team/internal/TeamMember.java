/*
 * JPA entity for one row of team_member. It stores the display name beside a normalized name key
 * used for duplicate checks, plus a phone, two commission percentages and an active flag. The
 * fields are set only through update, which the public constructor also calls, so the key is
 * always recomputed from the name stored with it.
 */
package com.bramefen.team.internal;

import com.bramefen.common.BaseEntity;
import com.bramefen.common.TextNormalizer;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.math.BigDecimal;

@Entity
@Table(name = "team_member")
public class TeamMember extends BaseEntity {

    @Column(name = "name", nullable = false, length = 100)
    private String name;

    /**
     * The key is never set on its own, only alongside name in update, so a lookup by key finds the
     * row holding that name.
     */
    @Column(name = "name_key", nullable = false, length = 100)
    private String nameKey;

    @Column(name = "phone", length = 50)
    private String phone;

    @Column(name = "service_commission_percent", nullable = false)
    private BigDecimal serviceCommissionPercent;

    @Column(name = "goods_commission_percent", nullable = false)
    private BigDecimal goodsCommissionPercent;

    /**
     * The public constructor overwrites this default through update.
     */
    @Column(name = "active", nullable = false)
    private boolean active = true;

    /**
     * No-argument constructor for JPA. It is protected so that application code uses the public
     * constructor.
     */
    protected TeamMember() {
    }

    public TeamMember(String name, String phone, BigDecimal servicePercent, BigDecimal goodsPercent,
                      boolean active) {
        // The constructor delegates to update, so a new member gets its name and key by the same
        // rule as later edits.
        update(name, phone, servicePercent, goodsPercent, active);
    }

    public void update(String newName, String newPhone, BigDecimal newServicePercent,
                       BigDecimal newGoodsPercent, boolean newActive) {
        this.name = newName;
        this.nameKey = keyOf(newName);
        this.phone = newPhone;
        this.serviceCommissionPercent = newServicePercent;
        this.goodsCommissionPercent = newGoodsPercent;
        this.active = newActive;
    }

    /**
     * The method is static and package-private so TeamService can compute the key of a candidate
     * name before any entity holds it, matching what findByNameKey compares.
     */
    static String keyOf(String name) {
        return TextNormalizer.normalize(name);
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public BigDecimal getServiceCommissionPercent() {
        return serviceCommissionPercent;
    }

    public BigDecimal getGoodsCommissionPercent() {
        return goodsCommissionPercent;
    }

    public boolean isActive() {
        return active;
    }
}
