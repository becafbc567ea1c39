/*
 * record looks up the current user and hands that user's id and name to recordAs. recordAs cuts
 * the texts, then builds and saves one AuditEntry. Both methods are transactional, so they join
 * the caller's transaction when there is one.
 */
package com.bramefen.audit.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.common.CurrentUser;
import com.bramefen.common.CurrentUserProvider;

import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Writes audit entries in the caller's transaction, so an entry stays only when
 * the action it describes stays. Over-long names and details are cut to fit.
 */
@Service
class AuditService implements AuditTrail {

    private final AuditEntryRepository entries;
    private final CurrentUserProvider currentUser;

    AuditService(AuditEntryRepository entries, CurrentUserProvider currentUser) {
        this.entries = entries;
        this.currentUser = currentUser;
    }

    @Override
    @Transactional
    public void record(String action, String entityType, UUID entityId, String details) {
        Optional<CurrentUser> user = currentUser.find();
        // With no current user, both the id and the username are stored as null.
        recordAs(user.map(CurrentUser::id).orElse(null), user.map(CurrentUser::username).orElse(null),
                action, entityType, entityId, details);
    }

    @Override
    @Transactional
    public void recordAs(UUID userId, String username, String action, String entityType, UUID entityId,
                         String details) {
        // Only the username and details are cut; action and entityType are passed as they are.
        entries.save(new AuditEntry(userId, cut(username, AuditEntry.USERNAME_LENGTH), action, entityType, entityId,
                cut(details, AuditEntry.DETAILS_LENGTH)));
    }

    /**
     * Null passes through unchanged. For example, 1200 characters of details with a max of 1000
     * keeps characters 0 to 999.
     */
    private static String cut(String text, int max) {
        return text == null || text.length() <= max ? text : text.substring(0, max);
    }
}
