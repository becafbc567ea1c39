/*
 * Spring Data repository of team members, with a lookup by normalized name key and a full list
 * sorted by display name.
 */
package com.bramefen.team.internal;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TeamMemberRepository extends JpaRepository<TeamMember, UUID> {

    Optional<TeamMember> findByNameKey(String nameKey);

    List<TeamMember> findAllByOrderByNameAsc();
}
