package com.bramefen.shifts.internal;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

public final class ShiftDtos {
    private ShiftDtos() {}

    /** A currency line: which currency, and how much cash of it. */
    public record CashAmount(
            @NotBlank String currency, @NotNull @PositiveOrZero BigDecimal amount) {}

    public record OpenShiftRequest(
            @Valid List<CashAmount> openingCash,
            @Size(max = 300) String note) {}

    /** Counted cash per currency. */
    public record CloseShiftRequest(
            @NotNull @Valid List<CashAmount> countedCash,
            /** Cash taken out of the drawer at closing. */
            @Valid List<CashAmount> takenOutCash,
            @Size(max = 300) String note) {}

    public record BalanceResponse(
            String currency,
            BigDecimal opening,
            BigDecimal movements,
            BigDecimal expected,
            BigDecimal counted,
            BigDecimal difference,
            /** What the close took out of the drawer. */
            BigDecimal takenOut,
            BigDecimal leftInDrawer,
            /** What the last close left in the drawer. */
            BigDecimal leftByLastClosing) {}

    public record ShiftResponse(
            UUID id,
            UUID cashierId,
            String cashierUsername,
            String status,
            Instant openedAt,
            Instant closedAt,
            List<BalanceResponse> balances,
            /** The closing difference in base currency; null on open shifts. */
            BigDecimal differenceBase,
            String closingNote,
            String openingNote) {}

    /** What your last closing left in the drawer. */
    public record LeftInDrawerResponse(Instant closedAt, List<CashAmount> amounts) {}
}
