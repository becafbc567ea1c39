/*
 * Request and response shapes for recording a used-device purchase. Bean Validation annotations
 * check the incoming request, and @Valid carries those checks into the nested new-product and
 * seller records. The response is built from a UsedPurchase entity through its static factory.
 */
package com.bramefen.purchasing.internal;

import com.bramefen.catalog.SerialTracking;
import com.bramefen.common.PaymentMethod;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/** A used device the shop buys: it arrives as stock, it is paid for, and the seller is written down. */
public final class UsedPurchaseDtos {

    /**
     * The private constructor keeps this holder of nested records from being instantiated.
     */
    private UsedPurchaseDtos() {}

    /**
     * The price check is inclusive, so a price of 0 passes and -0.01 fails. paymentMethod has no
     * constraint and may be null.
     */
    public record UsedPurchaseRequest(
            /** The product the used device is a piece of; a brand-new product is named in
             *  {@link #newProduct} instead. Exactly one of the two is given. */
            UUID productId,
            @Valid NewUsedProduct newProduct,
            @NotBlank @Size(max = 60) String serialNumber,
            @NotNull @DecimalMin("0") BigDecimal price,
            @Schema(description = "How it was paid; left out, cash from the drawer of the one "
                    + "who bought it") PaymentMethod paymentMethod,
            @Size(max = 300) String conditionNote,
            @NotNull @Valid Seller seller) {}

    /**
     * sellPrice uses an exclusive minimum, so 0 is rejected and 0.01 passes, unlike the request
     * price, which accepts 0.
     */
    public record NewUsedProduct(
            @NotBlank @Size(max = 200) String nameAr,
            @Size(max = 200) String nameEn,
            @Size(max = 50) String strength,
            @NotBlank @Size(max = 50) String unitName,
            @NotNull @DecimalMin(value = "0", inclusive = false) BigDecimal sellPrice,
            @NotNull SerialTracking serialTracking,
            @Size(max = 10) String warrantyPeriod) {}

    /**
     * The name, ID type and ID number are required; the phone may be left out.
     */
    public record Seller(
            @NotBlank @Size(max = 200) String name,
            @NotNull UsedPurchase.SellerIdType idType,
            @NotBlank @Size(max = 50) String idNumber,
            @Size(max = 50) String phone) {}

    public record UsedPurchaseResponse(UUID id, String number, Instant boughtAt,
                                       UUID productId, String productName, String serialNumber,
                                       BigDecimal price, PaymentMethod paymentMethod, String conditionNote,
                                       String sellerName, UsedPurchase.SellerIdType sellerIdType,
                                       String sellerIdNumber, String sellerPhone,
                                       String boughtByUsername) {

        /**
         * Being package-private, this factory can only be called from within this package.
         */
        static UsedPurchaseResponse of(UsedPurchase u) {
            // Arguments are positional, so their order must follow the record components. Swapping
            // two String fields, such as sellerName and sellerIdNumber, would still compile.
            return new UsedPurchaseResponse(u.getId(), u.getNumber(), u.getBoughtAt(),
                    u.getProductId(), u.getProductName(), u.getSerialNumber(),
                    u.getPrice(), u.getPaymentMethod(), u.getConditionNote(),
                    u.getSellerName(), u.getSellerIdType(), u.getSellerIdNumber(), u.getSellerPhone(),
                    u.getBoughtByUsername());
        }
    }
}
