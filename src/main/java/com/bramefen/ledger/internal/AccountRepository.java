package com.bramefen.ledger.internal;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AccountRepository extends JpaRepository<Account, String> {

    // Code order is the chart's natural order: 1000s assets, 2000s liabilities,
    // 3000s equity, 4000s revenue, 5000s expenses.
    List<Account> findAllByOrderByCodeAsc();
}
