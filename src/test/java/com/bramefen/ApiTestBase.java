package com.bramefen;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * The program's whole context on the test database, driven through its HTTP API. All
 * tests share one shop, set up once by the owner {@link #OWNER}.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class ApiTestBase {

    protected static final String OWNER = "owner";
    protected static final String OWNER_PASSWORD = "owner-secret-1";

    /**
     * Static, so the owner signs in only once per JVM. Every test class sharing the context then
     * reuses the same token.
     */
    private static String ownerToken;

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ObjectMapper json;

    /** The owner's token; the shop is set up first when it is not yet. */
    protected String ownerToken() throws Exception {
        if (ownerToken == null) {
            JsonNode status = read(mvc.perform(get("/api/setup/status")).andExpect(status().isOk()));
            // The shared test database may already hold a shop set up by an earlier test class. A
            // second setup call would not answer 201.
            if (status.get("setupRequired").asBoolean()) {
                mvc.perform(post("/api/setup").contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(
                        Map.of("pharmacyName", "Test Pharmacy", "baseCurrency", "SYP", "ownerUsername", OWNER,
                                "ownerPassword", OWNER_PASSWORD, "ownerFullName", "The Owner"))))
                        .andExpect(status().isCreated());
            }
            // Cached only after a successful login, so a failed setup or login is tried again on
            // the next call.
            ownerToken = tokenFor(OWNER, OWNER_PASSWORD);
        }
        return ownerToken;
    }

    /** Signs a user in and answers the bearer token. */
    protected String tokenFor(String username, String password) throws Exception {
        return read(send(HttpMethod.POST, "/api/auth/login", null,
                Map.of("username", username, "password", password)).andExpect(status().isOk()))
                .get("token").asString();
    }

    /** Creates a user with {@code role} (as the owner) and answers their token. */
    protected String newUserToken(String role) throws Exception {
        // The role in lower case plus a random suffix, so repeated calls don't collide on the
        // shared database.
        String username = role.toLowerCase() + "-" + unique();
        // Going through ownerToken makes sure the shop is set up before the user is created.
        send(HttpMethod.POST, "/api/users", ownerToken(), Map.of("username", username, "password", "secret-pass-1",
                "fullName", "User " + username, "role", role)).andExpect(status().isCreated());
        return tokenFor(username, "secret-pass-1");
    }

    /** A request with the bearer {@code token} (none when null) and {@code body} as JSON (none when null). */
    protected ResultActions send(HttpMethod method, String path, String token, Object body) throws Exception {
        MockHttpServletRequestBuilder request = MockMvcRequestBuilders.request(method, path);
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body));
        }
        return mvc.perform(request);
    }

    protected JsonNode read(ResultActions result) throws Exception {
        // Reads the body whatever the status; chain status expectations before calling this.
        return json.readTree(result.andReturn().getResponse().getContentAsString());
    }

    /** A short text that no other test uses, for names that must be unique. */
    protected static String unique() {
        // Eight hex characters of a random UUID: a clash is unlikely, not impossible.
        return UUID.randomUUID().toString().substring(0, 8);
    }
}
