package com.bramefen.appointments.internal;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ReminderSettingsRepository extends JpaRepository<ReminderSettings, UUID> {

    // The shop's one row; the oldest, should there ever be more.
    Optional<ReminderSettings> findFirstByOrderByCreatedAtAsc();
}
