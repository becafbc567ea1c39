/*
 * Maps one product's image to its own table row, linked by product id. The constructor reuses
 * replace, so a new photo and an updated one set the image, content type and timestamp the same
 * way.
 */
package com.bramefen.catalog.internal;

import com.bramefen.common.BaseEntity;
import com.bramefen.common.Picture;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

/**
 * The shop's own photo of a product, kept in its own row apart from the product's.
 */
@Entity
@Table(name = "product_photo")
public class ProductPhoto extends BaseEntity {

  /**
   * Set once at creation and never updated, so a photo row stays tied to the same product.
   */
  @Column(name = "product_id", nullable = false, updatable = false)
  private UUID productId;

  @Column(name = "image", nullable = false)
  private byte[] image;

  @Column(name = "content_type", nullable = false, length = 20)
  private String contentType;

  @Column(name = "updated_at", nullable = false)
  private Instant updatedAt;

  protected ProductPhoto() {
  }

  ProductPhoto(UUID productId, Picture picture, Instant now) {
    this.productId = productId;
    replace(picture, now);
  }

  void replace(Picture picture, Instant now) {
    this.image = picture.bytes();
    this.contentType = picture.contentType();
    this.updatedAt = now;
  }

  Picture getPicture() {
    // Builds a new Picture from the stored columns on each call.
    return new Picture(contentType, image);
  }
}
