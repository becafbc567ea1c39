/*
 * Serves the REST endpoints under /api/team-members and hands each call to TeamService. Listing
 * carries no role check of its own, while create and update require the OWNER role. Create is
 * wrapped in RequestOnce: the optional requestId, the label "TEAM_MEMBER", the request and the
 * response class are passed along, and team.create runs only inside that call. Update takes the
 * member id from the path and goes straight to the service. Request bodies are checked with @Valid
 * before either write method runs.
 */
package com.bramefen.team.internal;

import com.bramefen.common.RequestOnce;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Team", description = "The people who do the work the shop sells, with their commission: the till says who did each line of a sale.")
@RestController
@RequestMapping("/api/team-members")
public class TeamController {

    private final TeamService team;
    private final RequestOnce once;

    public TeamController(TeamService team, RequestOnce once) {
        this.team = team;
        this.once = once;
    }

    /**
     * Switched-off members are included, and the order comes from the repository query that sorts
     * by name.
     */
    @Operation(operationId = "listTeamMembers", summary = "The team, switched-off members too, by name")
    @GetMapping
    public List<TeamDtos.TeamMemberResponse> list() {
        return team.list();
    }

    @Operation(operationId = "createTeamMember", summary = "Add a team member, with their commission")
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    @PreAuthorize("hasRole('OWNER')")
    public TeamDtos.TeamMemberResponse create(@RequestParam(required = false) UUID requestId,
                                              @Valid @RequestBody TeamDtos.TeamMemberRequest request) {
        // team.create is handed over as a callback rather than called here, so the member is
        // created only from within once.run.
        return once.run(requestId, "TEAM_MEMBER", request, TeamDtos.TeamMemberResponse.class,
                () -> team.create(request));
    }

    @Operation(operationId = "updateTeamMember", summary = "Change a team member's name, phone or commission, or switch them off or on")
    @PutMapping("/{id}")
    @PreAuthorize("hasRole('OWNER')")
    public TeamDtos.TeamMemberResponse update(@PathVariable UUID id,
                                              @Valid @RequestBody TeamDtos.TeamMemberRequest request) {
        // An unknown id reaches the caller as the NotFoundException thrown by the service.
        return team.update(id, request);
    }
}
