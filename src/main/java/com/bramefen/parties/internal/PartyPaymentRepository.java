/*
 * Stores party payments by UUID and lists one party's payments by party type and id, newest paidAt
 * first.
 */
package com.bramefen.parties.internal;

import com.bramefen.ledger.PartyType;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PartyPaymentRepository extends JpaRepository<PartyPayment, UUID> {
    List<PartyPayment> findByPartyTypeAndPartyIdOrderByPaidAtDesc(PartyType partyType, UUID partyId);
}
