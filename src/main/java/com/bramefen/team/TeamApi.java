package com.bramefen.team;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.UUID;

/**
 * The team's published facts: who a member is, whether they are active,
 * and their commission percents.
 */
public interface TeamApi {

    Optional<MemberInfo> find(UUID memberId);

    record MemberInfo(UUID id, String name, boolean active,
                      BigDecimal servicePercent, BigDecimal goodsPercent) {

        /** The service rate on a service line, the goods rate on everything else. */
        public BigDecimal percentFor(boolean service) {
            return service ? servicePercent : goodsPercent;
        }
    }
}
