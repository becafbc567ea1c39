package com.bramefen.reports.internal;

import java.util.UUID;

/** A team member for the commissions report. */
record Member(UUID id, String name, boolean active) {
}
