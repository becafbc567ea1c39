/*
 * Holds the request and response records for the team endpoints. The request carries the
 * bean-validation limits that are checked on the way in. The response is built from a TeamMember
 * entity by a static factory, and the holder class itself cannot be instantiated.
 */
package com.bramefen.team.internal;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.UUID;

public final class TeamDtos {

    private TeamDtos() {
    }

    public record TeamMemberRequest(
            @NotBlank @Size(max = 100) String name,
            @Size(max = 50) String phone,
            @Schema(description = "Their commission on a service they do, in percent of what its line brings without VAT,"
                    + " as it is when the sale is recorded")
            @NotNull @DecimalMin("0") @DecimalMax("100") @Digits(integer = 3, fraction = 2) BigDecimal serviceCommissionPercent,
            @Schema(description = "Their commission on goods they sell, likewise")
            @NotNull @DecimalMin("0") @DecimalMax("100") @Digits(integer = 3, fraction = 2) BigDecimal goodsCommissionPercent,
            Boolean active) {
    }

    /**
     * Here active is a primitive, so a response always says true or false.
     */
    public record TeamMemberResponse(UUID id, String name, String phone,
                                     BigDecimal serviceCommissionPercent, BigDecimal goodsCommissionPercent,
                                     boolean active) {

        /**
         * The factory is package-private, so only code in this package turns entities into
         * responses. It copies the entity's getters field for field.
         */
        static TeamMemberResponse of(TeamMember m) {
            return new TeamMemberResponse(m.getId(), m.getName(), m.getPhone(),
                    m.getServiceCommissionPercent(), m.getGoodsCommissionPercent(), m.isActive());
        }
    }
}
