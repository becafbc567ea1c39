package com.bramefen.ledger.internal;

import jakarta.persistence.LockModeType;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface JournalEntryRepository extends JpaRepository<JournalEntry, UUID> {

    Page<JournalEntry> findByEntryDateBetween(LocalDate from, LocalDate to, Pageable page);

    Optional<JournalEntry> findByNumber(String number);

    /** The entries posted for a source document that are not themselves reversals. */
    List<JournalEntry> findBySourceTypeAndSourceIdAndReversalOfIsNull(
            String sourceType, UUID sourceId);

    /** The reversing entries for a set of sources: the undo state of documents. */
    List<JournalEntry> findBySourceTypeAndSourceIdInAndReversalOfIsNotNull(
            String sourceType, Collection<UUID> sourceIds);

    /** The reversing entries of the given originals. */
    List<JournalEntry> findByReversalOfIn(Collection<UUID> originalIds);

    /** Whether some entry reverses the given one. */
    boolean existsByReversalOf(UUID originalId);

    /** Loads an entry under a pessimistic write lock. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select e from JournalEntry e where e.id = :id")
    Optional<JournalEntry> lockById(@Param("id") UUID id);
}
