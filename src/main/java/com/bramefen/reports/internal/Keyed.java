package com.bramefen.reports.internal;

import java.util.UUID;

/** A team member's part of a line. */
record Keyed(UUID memberId, ReportService.TeamPart part) {
}
