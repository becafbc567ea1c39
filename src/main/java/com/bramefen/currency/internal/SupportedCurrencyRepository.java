package com.bramefen.currency.internal;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The {@code currency} module's access to its own table: one read of the base currency,
 * the full list, and one statement each way for moving the base.
 */
public interface SupportedCurrencyRepository extends JpaRepository<SupportedCurrency, String> {

    Optional<SupportedCurrency> findByBaseTrue();

    /** Every supported code, inactive ones too, ordered by code. */
    List<SupportedCurrency> findAllByOrderByCodeAsc();

    /** Step one of a repoint: the old base gives the seat up first. */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update SupportedCurrency c set c.base = false where c.base = true")
    int clearBase();

    /** Step two: a base is an active currency, whatever the stored row says. */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update SupportedCurrency c set c.base = true, c.active = true where c.code = :code")
    int markBase(@Param("code") String code);
}
