/*
 * Stores the logo's content type and bytes in one row. The constructor and replace both copy these
 * from a Picture, and picture() builds a new Picture from the stored fields on each call.
 */
package com.bramefen.settings.internal;

import com.bramefen.common.BaseEntity;
import com.bramefen.common.Picture;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * The shop's logo: one row at most.
 */
@Entity
@Table(name = "shop_logo")
public class ShopLogo extends BaseEntity {

    @Column(name = "content_type", nullable = false, length = 20)
    private String contentType;

    @Column(name = "image", nullable = false)
    private byte[] image;

    protected ShopLogo() {
    }

    ShopLogo(Picture picture) {
        replace(picture);
    }

    /**
     * Called by the service on the managed row, so the new values are written when the transaction
     * flushes.
     */
    void replace(Picture picture) {
        this.contentType = picture.contentType();
        this.image = picture.bytes();
    }

    public Picture picture() {
        return new Picture(contentType, image);
    }
}
