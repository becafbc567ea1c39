/*
 * Spring Data JPA access to Expense rows keyed by UUID, plus a paged query on expense date.
 */
package com.bramefen.expenses.internal;

import java.time.LocalDate;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ExpenseRepository extends JpaRepository<Expense, UUID> {

    /**
     * Both date bounds are inclusive.
     */
    Page<Expense> findByExpenseDateBetween(LocalDate from, LocalDate to, Pageable pageable);
}
