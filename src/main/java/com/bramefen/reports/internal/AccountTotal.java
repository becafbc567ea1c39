package com.bramefen.reports.internal;

import java.math.BigDecimal;

/** One account's debit and credit totals. */
record AccountTotal(String code, String nameAr, String nameEn, String type,
                    BigDecimal debit, BigDecimal credit) {
}
