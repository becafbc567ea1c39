/*
 * Request and response records for the customer and supplier API, grouped in a class that cannot
 * be instantiated. The request records carry Bean Validation constraints, which apply where a
 * controller marks them @Valid. The response records are plain carriers filled in by the services.
 */
package com.bramefen.parties.internal;

import com.bramefen.common.PaymentMethod;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

public final class PartyDtos {

    private PartyDtos() {}

    /**
     * creditLimit may be omitted, because DecimalMin ignores null; when it is present it must be
     * zero or more. If active is left null on update, the customer keeps their current state.
     */
    public record CustomerRequest(
            @NotBlank @Size(max = 150) String name,
            @Size(max = 50) String phone,
            @Email @Size(max = 254) String email,
            @Size(max = 300) String address,
            @DecimalMin("0") BigDecimal creditLimit,
            @Size(max = 500) String notes,
            Boolean active) {}

    /**
     * Unlike a customer, a supplier request has no email and no credit limit.
     */
    public record SupplierRequest(
            @NotBlank @Size(max = 150) String name,
            @Size(max = 50) String phone,
            @Size(max = 300) String address,
            @Size(max = 500) String notes,
            Boolean active) {}

    /**
     * balance is not a stored field but is supplied by the service from the ledger.
     */
    public record CustomerResponse(
            UUID id,
            String name,
            String phone,
            String email,
            String address,
            BigDecimal creditLimit,
            String notes,
            boolean active,
            BigDecimal balance) {}

    /** An amount in one currency. */
    public record CurrencyAmount(String currency, BigDecimal amount) {}

    /** A supplier with their balance, also broken down by currency. */
    public record SupplierResponse(
            UUID id,
            String name,
            String phone,
            String address,
            String notes,
            boolean active,
            BigDecimal balance,
            List<CurrencyAmount> balances) {}

    /**
     * amount must be strictly above zero. currency and debtCurrency are optional three-letter
     * codes in either case, so "usd" passes as well as "USD". confirmOverpayment is a Boolean, so
     * it may be absent as well as false.
     */
    public record PaymentRequest(
            @NotNull @DecimalMin(value = "0", inclusive = false) BigDecimal amount,
            @Pattern(regexp = "[A-Za-z]{3}") String currency,
            @Schema(description = "A supplier's debt in this currency is what the payment pays off, when it isn't the one paid in (a dollar debt paid in pounds, at today's rate). A customer's debt is in the base currency.")
            @Pattern(regexp = "[A-Za-z]{3}") String debtCurrency,
            @NotNull PaymentMethod method,
            @Size(max = 300) String note,
            @Schema(description = "Records a payment that pays off more than is owed (the rest stays to the customer's credit, or is paid ahead to the supplier). Without it such a payment is refused (OVERPAYMENT_UNCONFIRMED): more often it is a slip, an extra zero.")
            Boolean confirmOverpayment) {}

    /**
     * Published in the API schema as PartyPaymentResponse rather than the record's own name.
     */
    @Schema(name = "PartyPaymentResponse")
    public record PaymentResponse(
            UUID id,
            String number,
            String partyType,
            UUID partyId,
            PaymentMethod method,
            String currency,
            BigDecimal amount,
            BigDecimal exchangeRate,
            BigDecimal baseAmount,
            String note,
            Instant paidAt,
            BigDecimal balanceAfter,
            String debtCurrency,
            BigDecimal debtAmount,
            Instant undoneAt,
            String undoneReason) {}

    /**
     * amount is required but has no sign or size constraint, so zero and negative values pass
     * validation.
     */
    public record OpeningBalanceRequest(@NotNull BigDecimal amount, @Size(max = 300) String note) {}
}
