/*
 * Configures the generated OpenAPI document. The class annotations set its title and description,
 * and a bearer-token HTTP security scheme that the document requires as a whole. A springdoc
 * operation customizer bean then adds to each operation's description a line built from its
 * handler method by AccessDescriptions.
 */
package com.bramefen.apidocs.internal;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

import org.springdoc.core.customizers.OperationCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Describes the API as a whole: the document's title, its authentication, and for every operation
 * who may call it.
 */
@Configuration(proxyBeanMethods = false)
@OpenAPIDefinition(
        info = @Info(
                title = "Pharmacy POS API",
                version = "1",
                description = """
                        REST API of the point-of-sale backend: catalogue, stock, till, customers, \
                        suppliers, purchasing, expenses, reports and the books.

                        **Getting started:** run `POST /api/setup` once on a new installation, log in \
                        with `POST /api/auth/login`, click **Authorize** and paste the token.

                        **Errors** come back as JSON with the HTTP status and a stable `code`, for \
                        example `PRESCRIPTION_REQUIRED` or `DISCOUNT_NOT_ALLOWED`, which the frontend \
                        can translate."""),
        security = @SecurityRequirement(name = ApiDocsConfiguration.BEARER_TOKEN)
)
@SecurityScheme(
        name = ApiDocsConfiguration.BEARER_TOKEN,
        type = SecuritySchemeType.HTTP,
        scheme = "bearer",
        description = "The token returned by POST /api/auth/login.")
class ApiDocsConfiguration {

    /**
     * Name that links the document-wide security requirement to the scheme declaration. Both
     * annotations must use this same string.
     */
    static final String BEARER_TOKEN = "bearerToken";

    /**
     * springdoc calls this customizer for each operation while it builds the document.
     */
    @Bean
    OperationCustomizer accessRulesInDescriptions() {
        return (operation, handlerMethod) -> {
            String access = AccessDescriptions.of(handlerMethod);
            // A null or blank description is replaced by the access line alone. A description such
            // as "Lists sales" becomes that text, a blank line, then the access line.
            String description = operation.getDescription();

            // The access line is appended after any existing description.
            operation.setDescription(description == null || description.isBlank()
                    ? access
                    : description + "\n\n" + access);

            // The same operation object is returned, changed in place.
            return operation;
        };
    }
}
