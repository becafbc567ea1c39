package com.bramefen.appointments.internal;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AppointmentItemRepository extends JpaRepository<AppointmentItem, UUID> {

    // Whether any booking asks for the given product.
    boolean existsByProductId(UUID productId);
}
