package com.bramefen.audit;

import java.util.UUID;

/**
 * Writes who did what to the audit log. Works with nobody signed in (scheduled
 * jobs, setup), in which case the entry has no user.
 */
public interface AuditTrail {

    /** Records an action by the user signed in now, if any. */
    void record(String action, String entityType, UUID entityId, String details);

    /** Records an action by the given user, for when nobody is signed in yet (login, setup). */
    void recordAs(UUID userId, String username, String action, String entityType, UUID entityId, String details);
}
