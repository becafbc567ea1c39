/*
 * Creates, updates and lists team members inside transactions, and records each change in the
 * audit trail. Both writes tidy the name and reject it when nothing is left. They then refuse a
 * name whose normalized key already belongs to another member, and store a blank phone as null.
 * Update first snapshots the old state as text, then applies the request and audits it as "old ->
 * new".
 */
package com.bramefen.team.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.common.BusinessException;
import com.bramefen.common.NotFoundException;
import com.bramefen.common.TextNormalizer;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class TeamService {

    private final TeamMemberRepository members;
    private final AuditTrail audit;

    public TeamService(TeamMemberRepository members, AuditTrail audit) {
        this.members = members;
        this.audit = audit;
    }

    @Transactional(readOnly = true)
    public List<TeamDtos.TeamMemberResponse> list() {
        return members.findAllByOrderByNameAsc().stream().map(TeamDtos.TeamMemberResponse::of).toList();
    }

    public TeamDtos.TeamMemberResponse create(TeamDtos.TeamMemberRequest request) {
        String name = nameOf(request);
        requireFreeName(name, null);
        // Boolean.FALSE.equals(null) is false, so a request with no active flag creates an active
        // member.
        TeamMember member = members.save(new TeamMember(name, TextNormalizer.blankToNull(request.phone()),
                request.serviceCommissionPercent(), request.goodsCommissionPercent(),
                !Boolean.FALSE.equals(request.active())));
        // The audit detail reads like "Lab, services 10%, goods 7.5%", with ", switched off" added
        // only for inactive members.
        audit.record("TEAM_MEMBER_CREATED", "TeamMember", member.getId(),
                name + ", services " + plain(member.getServiceCommissionPercent()) + "%, goods "
                        + plain(member.getGoodsCommissionPercent()) + "%"
                        + (member.isActive() ? "" : ", switched off"));
        return TeamDtos.TeamMemberResponse.of(member);
    }

    public TeamDtos.TeamMemberResponse update(UUID id, TeamDtos.TeamMemberRequest request) {
        TeamMember member = members.findById(id)
                .orElseThrow(() -> new NotFoundException("Team member", id));
        String name = nameOf(request);
        // Passing the member's own id lets it keep its current name; only a different member with
        // the same key causes a conflict.
        requireFreeName(name, id);
        // The snapshot is built before member.update because that call overwrites every field this
        // text reads.
        String before = member.getName() + ", services " + plain(member.getServiceCommissionPercent())
                + "%, goods " + plain(member.getGoodsCommissionPercent()) + "%, "
                + (member.isActive() ? "active" : "switched off");
        // No save follows, because the entity was loaded in this transaction and JPA writes its
        // changes at commit.
        member.update(name, TextNormalizer.blankToNull(request.phone()),
                request.serviceCommissionPercent(), request.goodsCommissionPercent(),
                request.active() == null ? member.isActive() : request.active());
        audit.record("TEAM_MEMBER_UPDATED", "TeamMember", id,
                before + " -> " + name + ", services " + plain(member.getServiceCommissionPercent())
                        + "%, goods " + plain(member.getGoodsCommissionPercent()) + "%, "
                        + (member.isActive() ? "active" : "switched off"));
        return TeamDtos.TeamMemberResponse.of(member);
    }

    private static String nameOf(TeamDtos.TeamMemberRequest request) {
        // When tidy leaves nothing, the caller gets a 400 VALIDATION_FAILED.
        String name = TextNormalizer.tidy(request.name());
        if (name == null) {
            throw new BusinessException(400, "VALIDATION_FAILED", "A team member needs a name");
        }
        return name;
    }

    private void requireFreeName(String name, UUID self) {
        // Names are matched through keyOf, so two names that normalize to the same key collide
        // even when their spelling differs.
        members.findByNameKey(TeamMember.keyOf(name))
                .filter(existing -> !existing.getId().equals(self))
                .ifPresent(existing -> {
                    // Names are compared by their normalized key.
                    throw BusinessException.conflict("TEAM_MEMBER_NAME_TAKEN",
                            "The team already has " + existing.getName()
                                    + (existing.isActive() ? "" : " (switched off)")
                                    + ": give the new one another name");
                });
    }

    private static String plain(BigDecimal percent) {
        // stripTrailingZeros followed by toPlainString prints 10.00 as "10" and 100.00 as "100".
        // Without toPlainString, 100 would print as "1E+2".
        return percent.stripTrailingZeros().toPlainString();
    }
}
