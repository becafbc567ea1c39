/*
 * Lets other modules read team members through TeamApi. Each member is returned as a MemberInfo
 * value built inside a read-only transaction, so callers never hold the entity itself.
 */
package com.bramefen.team.internal;

import com.bramefen.team.TeamApi;

import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class TeamFacade implements TeamApi {

    private final TeamMemberRepository members;

    public TeamFacade(TeamMemberRepository members) {
        this.members = members;
    }

    @Override
    public Optional<MemberInfo> find(UUID memberId) {
        // An unknown id gives an empty Optional rather than an exception.
        return members.findById(memberId).map(m -> new MemberInfo(
                m.getId(), m.getName(), m.isActive(),
                m.getServiceCommissionPercent(), m.getGoodsCommissionPercent()));
    }
}
