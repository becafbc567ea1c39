package com.bramefen.sales.internal;

import com.bramefen.common.BusinessException;
import com.bramefen.common.CurrentUser;
import com.bramefen.common.Role;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Pure, stateless policy checks of the sale process:
 *  <ul>
 *    <li>the discount cap — cashiers may discount at most a configured percent;</li>
 *    <li>the controlled line — must name the prescription number, the doctor and the patient;</li>
 *    <li>the own-sale rule — a cashier may only open their own sales.</li>
 *  </ul>
 */
public final class SalePolicies {

    private SalePolicies() {
    }

    public static void checkDiscount(Role role, BigDecimal discountPercent, BigDecimal maxCashierPercent) {
        if (role == Role.CASHIER && discountPercent != null
                && discountPercent.compareTo(maxCashierPercent) > 0) {
            throw BusinessException.forbidden("DISCOUNT_NOT_ALLOWED",
                    "Cashiers may give at most " + maxCashierPercent.stripTrailingZeros().toPlainString()
                            + "% discount");
        }
    }

    public static void checkPrescription(boolean containsControlledSubstance, String prescriptionNumber,
                                         String doctorName, String patientName) {
        if (containsControlledSubstance
                && (isBlank(prescriptionNumber) || isBlank(doctorName) || isBlank(patientName))) {
            throw new BusinessException("PRESCRIPTION_REQUIRED",
                    "Controlled medicines need the prescription number, the doctor's and the patient's name");
        }
    }

    public static void checkOwnSale(CurrentUser user, UUID cashierId) {
        if (user.role() == Role.CASHIER && !cashierId.equals(user.id())) {
            throw BusinessException.forbidden("NOT_YOUR_SALE", "Cashiers can only open their own sales");
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
