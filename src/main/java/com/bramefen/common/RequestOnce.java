package com.bramefen.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.HexFormat;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.databind.ObjectMapper;

/**
 * Make a POST safe to retry: same request id → same answer, not a second entry.
 *
 * <p>The first call with an id runs the handler and keeps its answer; a repeat with the same
 * kind, body and user gets that answer back. A repeat whose kind, body or user differs is
 * rejected as a conflict.
 */
@Component
public class RequestOnce {

	private final JdbcClient jdbc;
	private final ObjectMapper json;
	private final CurrentUserProvider currentUser;
	private final Clock clock;

	public RequestOnce(JdbcClient jdbc, ObjectMapper json, CurrentUserProvider currentUser, Clock clock) {
		this.jdbc = jdbc;
		this.json = json;
		this.currentUser = currentUser;
		this.clock = clock;
	}

	/** Run {@code record} once per {@code requestId}, handing back that first answer every time. */
	@Transactional
	public <T> T run(UUID requestId, String kind, Object request, Class<T> answerType, Supplier<T> record) {
		// Without an id there is nothing to match repeats against, so the handler runs every time.
		if (requestId == null) {
			return record.get();
		}
		String fingerprint = fingerprint(kind, request);
		UUID userId = currentUser.find().map(CurrentUser::id).orElse(null);

		// Only the caller whose insert lands gets 1 back; any later call with this id, concurrent
		// or not, falls through to read the kept row.
		int inserted = jdbc.sql("""
				INSERT INTO client_request (id, kind, user_id, fingerprint, created_at)
				VALUES (:id, :kind, :userId, :fingerprint, :createdAt)
				ON CONFLICT (id) DO NOTHING
				""")
			.param("id", requestId)
			.param("kind", kind)
			.param("userId", userId)
			.param("fingerprint", fingerprint)
			.param("createdAt", OffsetDateTime.ofInstant(clock.instant(), ZoneOffset.UTC))
			.update();

		if (inserted == 1) {
			// Spring's transaction rolls back the claimed row if the handler throws, so the same
			// id can be retried.
			T answer = record.get();
			jdbc.sql("UPDATE client_request SET answer = :answer WHERE id = :id")
				.param("answer", json.writeValueAsString(answer))
				.param("id", requestId)
				.update();
			return answer;
		}

		Kept kept = jdbc.sql("SELECT user_id, fingerprint, answer FROM client_request WHERE id = :id")
			.param("id", requestId)
			.query((rs, row) -> new Kept(rs.getObject("user_id", UUID.class), rs.getString("fingerprint"), rs.getString("answer")))
			.single();

		// Kind and body are checked through the hash, and the user is compared on its own; a
		// missing user only matches another missing user.
		if (!kept.fingerprint().equals(fingerprint) || !Objects.equals(kept.userId(), userId)) {
			throw BusinessException.conflict("REQUEST_CHANGED",
					"Request " + requestId + " was already recorded as it was first sent; another request needs another id");
		}
		return json.readValue(kept.answer(), answerType);
	}

	private String fingerprint(String kind, Object request) {
		try {
			// Putting the kind first makes the same body sent under two kinds hash differently.
			byte[] asked = (kind + "\n" + json.writeValueAsString(request)).getBytes(StandardCharsets.UTF_8);
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(asked));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private record Kept(UUID userId, String fingerprint, String answer) {
	}

}
