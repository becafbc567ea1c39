/*
 * Holds the request and response records of the sales API: checkout, details of a sale kept
 * offline, discarding an offline sale, sale views and summaries, receipts, and returns. Requests
 * carry Jakarta Bean Validation constraints, with @Valid on nested records and list elements so a
 * validator checks each line, payment and rate as well as the outer object. Responses carry no
 * constraints. CheckoutRequest nests CheckoutLine, CheckoutPayment, TillRate and an optional
 * OfflineSale, and CheckoutForCashierRequest wraps a whole CheckoutRequest. SaleResponse nests
 * LineResponse, AllocationResponse and PaymentResponse, and ReceiptResponse reuses
 * PaymentResponse.
 */
package com.bramefen.sales.internal;

import com.bramefen.common.PaymentMethod;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Final class used only as a namespace, so callers refer to these records as
 * SaleDtos.CheckoutRequest and so on.
 */
public final class SaleDtos {

	/**
	 * Private and empty, so the holder class can never be instantiated.
	 */
	private SaleDtos() {
	}

	public record CheckoutRequest(
			UUID customerId,
			@NotEmpty @Size(max = 200) List<@NotNull @Valid CheckoutLine> lines,
			List<@NotNull @Valid CheckoutPayment> payments,
			@Size(max = 50) String prescriptionNumber,
			@Size(max = 150) String doctorName,
			@Size(max = 150) String patientName,
			@Size(max = 300) String note,
			@Schema(description = "Fresh id per checkout from the till; the same id again returns the recorded sale instead of selling twice")
			UUID clientRequestId,
			@Schema(description = "Only for a sale the till kept while it couldn't reach the server: when it sold it "
					+ "and the exchange rates it used; each line then has the price the till had for it. The sale is recorded at "
					+ "those prices and rates if the shop had them all at one moment, from 15 minutes"
					+ " before the shift taking the sale opened until now, a day"
					+ " back at most (one replaced within 5 minutes doesn't count); otherwise it is refused "
					+ "(OFFLINE_PRICE_NOT_CONFIRMED). The server can't tell a sale really kept offline from one a device "
					+ "only says was: it takes the device's word for that, not for the prices")
			@Valid OfflineSale offline,
			@Schema(description = "For a sale paid while the till reaches the server: the exchange rates the till "
					+ "priced it with, of every currency besides the base one that a line's price or a payment is in; "
					+ "each line then has the price the till had for it. The server prices the sale itself, as always, "
					+ "and refuses it (PRICES_CHANGED) when one of these isn't its own any "
					+ "more, rather than charge other prices than the till showed. Without them the sale is priced "
					+ "without that check. Not with offline")
			@Size(max = 20) List<@NotNull @Valid TillRate> tillRates,
			@Schema(description = "The repair this sale pays for: delivered with it (409 REPAIR_DELIVERED"
					+ " or REPAIR_RETURNED when it can't be), its number on the receipt")
			UUID repairTicketId,
			@Schema(description = "The appointment this sale pays for, marked paid with it. Paid while the till "
					+ "reaches the server, one paid already is 409 APPOINTMENT_DONE and an "
					+ "unknown one 422 APPOINTMENT_NOT_FOUND; a cancelled or not-come one is paid all "
					+ "the same. A sale kept offline, or sent for its cashier, is never refused over it") UUID appointmentId) {
	}

	/**
	 * When offline is present, soldAt and rates are required. Rates may still be an empty list,
	 * because only a maximum of 20 is set. vatPercent may be null, but when given it must lie
	 * strictly between 0 and 100: 5 passes, while 0 and 100 both fail.
	 */
	public record OfflineSale(
			@NotNull Instant soldAt,
			@NotNull @Size(max = 20) List<@NotNull @Valid TillRate> rates,
			@Schema(description = "The cashier's shift the till knew when it sold, whose drawer took the money. The "
					+ "sale goes into that shift while it is open, and is refused (CASHIER_SHIFT_CLOSED) "
					+ "once it is closed, rather than put into another drawer. Without it, the open shift takes the sale")
			UUID shiftId,
			@Schema(description = "The VAT the till charged, which its receipt printed; none, no VAT. The sale is "
					+ "recorded with it if the shop had it while the shift was open, as for prices ("
					+ "OFFLINE_PRICE_NOT_CONFIRMED otherwise)")
			@DecimalMin(value = "0", inclusive = false)
			@DecimalMax(value = "100", inclusive = false)
			BigDecimal vatPercent) {
	}

	/**
	 * The pattern must match the whole value, so "USD" and "usd" pass but "US" or "USDX" fail. The
	 * rate must be above zero, so 0 is rejected and 0.0001 is accepted.
	 */
	public record TillRate(
			@NotNull @Pattern(regexp = "[A-Za-z]{3}") String currency,
			@NotNull @DecimalMin(value = "0", inclusive = false) BigDecimal rate) {
	}

	/**
	 * A sale put through by someone other than its cashier (the owner, for one who no longer has a login).
	 */
	public record CheckoutForCashierRequest(
			@NotNull UUID cashierId,
			UUID shiftId,
			@NotNull Instant soldAt,
			@NotNull @Valid CheckoutRequest sale) {
	}

	public record CheckoutLine(
			@NotNull UUID productId,
			@NotNull UUID unitId,
			@Schema(description = "How many of the unit: whole units, or for a product sold by weight its weight "
					+ "in kilos, to the gram (1.25); anything else is refused (422 INVALID_QUANTITY)")
			@NotNull @Positive BigDecimal quantity,
			@DecimalMin("0") @DecimalMax("100") BigDecimal discountPercent,
			@Schema(description = "Only in a sale with offline: the unit's price as the till had it, in priceCurrency")
			@DecimalMin(value = "0", inclusive = false) BigDecimal sellPrice,
			@Schema(description = "Only in a sale with offline: the currency the product was priced in on the till")
			@Pattern(regexp = "[A-Za-z]{3}") String priceCurrency,
			@Schema(description = "The piece sold, by its IMEI or serial number, for a product numbered so: "
					+ "then the line is one piece") @Size(max = 60) String serialNumber,
			@Schema(description = "Only in a sale with offline: the day the line's warranty ends as the till's "
					+ "receipt printed it, kept as what was promised") LocalDate warrantyUntil,
			@Schema(description = "Who of the shop's team did the line: their name and commission are kept with it. "
					+ "One unknown is refused (422 TEAM_MEMBER_NOT_FOUND), and one switched off too (422 "
					+ "TEAM_MEMBER_INACTIVE), but not in a sale kept offline or sent for a cashier: the "
					+ "work was done") UUID teamMemberId) {
	}

	public record CheckoutPayment(
			@NotNull PaymentMethod method,
			@Pattern(regexp = "[A-Za-z]{3}") String currency,
			@NotNull @DecimalMin(value = "0", inclusive = false) BigDecimal amount) {
	}

	/**
	 * total, changeAmount and onAccountAmount use inclusive minimums, so zero passes but negatives
	 * fail. Lines are required, 1 to 200 of them, while payments may be null and hold at most 20.
	 * reason must contain a non-whitespace character, whereas refusalCode and refusalMessage carry
	 * no constraints at all.
	 */
	public record DiscardOfflineSaleRequest(
			@NotNull UUID clientRequestId,
			@NotNull UUID cashierId,
			@NotBlank @Size(max = 50) String cashierUsername,
			UUID shiftId,
			@NotNull Instant soldAt,
			UUID customerId,
			@NotNull @Pattern(regexp = "[A-Za-z]{3}") String currency,
			@NotNull @DecimalMin("0") BigDecimal total,
			@DecimalMin("0") BigDecimal changeAmount,
			@DecimalMin("0") BigDecimal onAccountAmount,
			@NotEmpty @Size(max = 200) List<@NotNull @Valid DiscardedLine> lines,
			@Size(max = 20) List<@NotNull @Valid DiscardedPayment> payments,
			@Schema(description = "The error code the server refused the sale with, as the device kept it. Empty "
					+ "only for a sale made with an account this server doesn't have: any other is sent, not "
					+ "discarded") String refusalCode,
			String refusalMessage,
			@Schema(description = "Why the sale is discarded, e.g. rung up again at today's price")
			@NotBlank @Size(max = 300) String reason) {
	}

	public record DiscardedLine(
			@NotNull UUID productId,
			@NotNull @Size(max = 260) String productName,
			@Size(max = 50) String unitName,
			@NotNull @Positive @Digits(integer = 16, fraction = 3)
			BigDecimal quantity,
			@NotNull BigDecimal lineTotal) {
	}

	/**
	 * Only amount has to be positive. baseAmount must be present but may hold any value.
	 */
	public record DiscardedPayment(
			@NotNull PaymentMethod method,
			@NotNull @Pattern(regexp = "[A-Za-z]{3}") String currency,
			@NotNull @DecimalMin(value = "0", inclusive = false) BigDecimal amount,
			@NotNull BigDecimal baseAmount) {
	}

	/**
	 * Returns the fields of DiscardOfflineSaleRequest, plus its own id and who discarded the sale
	 * and when.
	 */
	public record DiscardedOfflineSaleResponse(
			UUID id,
			UUID clientRequestId,
			Instant soldAt,
			UUID cashierId,
			String cashierUsername,
			UUID shiftId,
			UUID customerId,
			String currency,
			BigDecimal total,
			BigDecimal changeAmount,
			BigDecimal onAccountAmount,
			List<DiscardedLine> lines,
			List<DiscardedPayment> payments,
			String refusalCode,
			String refusalMessage,
			String reason,
			Instant discardedAt,
			UUID discardedById,
			String discardedByUsername) {
	}

	/**
	 * keptOffline is a primitive boolean, so it is always present. The optional values, such as
	 * offlineSoldAt, totalAtServerPrices, vatPercent, sentById and repairNumber, are nullable
	 * objects.
	 */
	public record SaleResponse(
			UUID id,
			String number,
			Instant soldAt,
			UUID shiftId,
			UUID cashierId,
			String cashierUsername,
			UUID customerId,
			String currency,
			BigDecimal subtotal,
			BigDecimal discountTotal,
			BigDecimal total,
			BigDecimal paidTotal,
			BigDecimal changeAmount,
			BigDecimal onAccountAmount,
			String prescriptionNumber,
			String doctorName,
			String patientName,
			String note,
			List<LineResponse> lines,
			List<PaymentResponse> payments,
			@Schema(description = "Who sent the sale when its cashier didn't: the owner, for someone who could no "
					+ "longer log in. Empty when the cashier sent it") UUID sentById,
			String sentByUsername,
			@Schema(description = "Sent by a device as kept while it couldn't reach the server (the device's word), "
					+ "and recorded at the prices and rates that device had then") boolean keptOffline,
			@Schema(description = "For a sale kept offline: when the device sold it, by its own clock. Empty for other "
					+ "sales, and when that clock was more than a day off") Instant offlineSoldAt,
			@Schema(description = "For a sale kept offline: what it would have come to at the server's prices and "
					+ "rates when it arrived. Empty for other sales, and when the server had no rate then") BigDecimal totalAtServerPrices,
			@Schema(description = "The VAT rate in force when it was sold, in percent; empty for a shop without VAT")
			BigDecimal vatPercent,
			@Schema(description = "The VAT the total includes; zero without VAT") BigDecimal vatAmount,
			@Schema(description = "The repair it paid for, by its ticket's number; empty for other sales")
			String repairNumber) {
	}

	/**
	 * lineNo is a primitive int. batches breaks the line's quantity down into AllocationResponse
	 * entries, one per batch id.
	 */
	public record LineResponse(
			UUID id,
			int lineNo,
			UUID productId,
			String productName,
			UUID unitId,
			String unitName,
			BigDecimal quantity,
			BigDecimal unitPrice,
			BigDecimal discountPercent,
			BigDecimal discountAmount,
			BigDecimal lineTotal,
			BigDecimal returnedQuantity,
			List<AllocationResponse> batches,
			BigDecimal vatAmount,
			String serialNumber,
			LocalDate warrantyUntil,
			UUID teamMemberId,
			String teamMemberName) {
	}

	/**
	 * baseQuantity is a whole number held in a long, unlike the decimal quantity on the line it
	 * belongs to.
	 */
	public record AllocationResponse(UUID batchId, long baseQuantity) {
	}

	/**
	 * Published in the OpenAPI document under the name SalePaymentResponse instead of the record's
	 * simple name. Both SaleResponse and ReceiptResponse use it.
	 */
	@Schema(name = "SalePaymentResponse")
	public record PaymentResponse(
			PaymentMethod method,
			String currency,
			BigDecimal amount,
			BigDecimal exchangeRate,
			BigDecimal baseAmount) {
	}

	/**
	 * A flat row with lineCount in place of the full lines and payments. It keeps the offline
	 * markers so a list can flag sales that were kept offline.
	 */
	public record SaleSummary(
			UUID id,
			String number,
			Instant soldAt,
			String cashierUsername,
			UUID customerId,
			BigDecimal total,
			BigDecimal onAccountAmount,
			int lineCount,
			String sentByUsername,
			boolean keptOffline,
			Instant offlineSoldAt,
			BigDecimal totalAtServerPrices) {
	}

	/**
	 * Puts the shop's header details together with the sale's figures, so a receipt can be
	 * rendered from this object alone.
	 */
	public record ReceiptResponse(
			String pharmacyName,
			String address,
			String phone,
			String taxNumber,
			String number,
			Instant soldAt,
			String cashier,
			String customerName,
			List<ReceiptLine> lines,
			BigDecimal subtotal,
			BigDecimal discountTotal,
			BigDecimal total,
			String currency,
			List<PaymentResponse> payments,
			BigDecimal changeAmount,
			BigDecimal onAccountAmount,
			BigDecimal legacyTotal,
			String footer,
			@Schema(description = "The VAT rate the sale was sold at, in percent: a receipt with one is a tax "
					+ "invoice, with the shop's tax number (TRN). Empty without VAT") BigDecimal vatPercent,
			BigDecimal vatAmount,
			@Schema(description = "The repair it paid for, by its ticket's number; empty for other sales")
			String repairNumber) {
	}

	/**
	 * The receipt's copy of a sale line, keeping serial number, warranty date and team member but
	 * not batches or returned quantity.
	 */
	public record ReceiptLine(
			String productName,
			String unitName,
			BigDecimal quantity,
			BigDecimal unitPrice,
			BigDecimal discountAmount,
			BigDecimal lineTotal,
			String serialNumber,
			LocalDate warrantyUntil,
			UUID teamMemberId,
			String teamMemberName) {
	}

	public record ReturnRequest(
			@NotEmpty @Valid List<ReturnLine> lines,
			@NotNull SaleReturn.RefundMethod refundMethod,
			Boolean restock,
			@Size(max = 300) String reason) {
	}

	/**
	 * Names the sale line being returned by its id. The quantity must be strictly positive.
	 */
	public record ReturnLine(
			@NotNull UUID saleLineId,
			@NotNull @Positive BigDecimal quantity) {
	}

	/**
	 * refundMethod is returned as a String rather than the SaleReturn.RefundMethod enum that the
	 * request takes.
	 */
	public record ReturnResponse(
			UUID id,
			String number,
			UUID saleId,
			String saleNumber,
			Instant returnedAt,
			String username,
			String refundMethod,
			boolean restocked,
			BigDecimal refundTotal,
			String reason,
			List<ReturnLineResponse> lines,
			BigDecimal vatAmount) {
	}

	/**
	 * Gives both the decimal quantity returned and a whole-number baseQuantity, with the refund
	 * amount and VAT for that line.
	 */
	public record ReturnLineResponse(
			UUID saleLineId,
			UUID productId,
			BigDecimal quantity,
			long baseQuantity,
			BigDecimal refundAmount,
			BigDecimal vatAmount) {
	}
}
