package com.bramefen.ledger.internal;

import com.bramefen.common.BaseEntity;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/** The two-way link between undos and the entries they undid, resolved in one query each way. */
record UndoLinks(Map<UUID, String> undoneBy, Map<UUID, String> undoes) {

    /**
     * Builds the links for a set of entries shown together: for each shown entry, the number of the
     * entry that undid it, and for each shown undo, the number of the entry it undoes.
     */
    static UndoLinks of(Collection<JournalEntry> shown, JournalEntryRepository entries) {
        Collection<UUID> ids = shown.stream()
                .map(BaseEntity::getId)
                .collect(Collectors.toSet());
        Map<UUID, String> undoneBy = ids.isEmpty() ? Map.of()
                : entries.findByReversalOfIn(ids).stream().collect(Collectors.toMap(
                        JournalEntry::getReversalOf, JournalEntry::getNumber, (first, second) -> first));
        Map<UUID, UUID> undoing = shown.stream()
                .filter(e -> e.getReversalOf() != null)
                .collect(Collectors.toMap(BaseEntity::getId, JournalEntry::getReversalOf,
                        (first, second) -> first));
        // Numbers of the undone entries, looked up by id.
        Map<UUID, String> numbers = undoing.isEmpty() ? Map.of()
                : entries.findAllById(undoing.values()).stream().collect(
                        Collectors.toMap(BaseEntity::getId, JournalEntry::getNumber));
        Map<UUID, String> undoes = undoing.entrySet().stream()
                .filter(link -> numbers.containsKey(link.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey,
                        link -> numbers.get(link.getValue())));
        return new UndoLinks(undoneBy, undoes);
    }

    String undoneBy(JournalEntry entry) {
        return undoneBy.get(entry.getId());
    }

    String undoes(JournalEntry entry) {
        return undoes.get(entry.getId());
    }
}
