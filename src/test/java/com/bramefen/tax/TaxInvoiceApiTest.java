package com.bramefen.tax;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.verify;

import com.bramefen.sales.TradeTestBase;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

import tools.jackson.databind.JsonNode;

/** A completed sale goes to the tax authority gateway as a tax invoice, with its VAT. */
class TaxInvoiceApiTest extends TradeTestBase {

    @MockitoSpyBean
    TaxAuthorityGateway gateway;

    @Autowired
    JdbcClient jdbc;

    @Test
    void aSaleWithVatIsHandedToTheGateway() throws Exception {
        String token = ownerToken();
        JsonNode product = product("NONE", 1050);
        stock(2, product);
        JsonNode sale;
        vat(new BigDecimal("5"));
        try {
            sale = call(HttpMethod.POST, "/api/sales", token, Map.of("lines", List.of(Map.of(
                    "productId", product.get("id").asString(), "unitId", unitOf(product), "quantity", 2)),
                    "payments", List.of(Map.of("method", "CASH", "amount", 2100))), 201);
        } finally {
            vat(null);
        }
        JsonNode receipt = call(HttpMethod.GET, "/api/sales/" + sale.get("id").asString() + "/receipt", token,
                null, 200);
        assertThat(receipt.get("vatPercent").decimalValue()).isEqualByComparingTo("5");
        assertThat(receipt.get("vatAmount").decimalValue()).isEqualByComparingTo("100");

        ArgumentCaptor<TaxInvoice> sent = ArgumentCaptor.forClass(TaxInvoice.class);
        verify(gateway).submit(sent.capture());
        TaxInvoice invoice = sent.getValue();
        assertThat(invoice.invoiceNumber()).isEqualTo(sale.get("number").asString());
        assertThat(invoice.vatAmount()).isEqualByComparingTo("100");
        assertThat(invoice.lines()).singleElement().satisfies(line -> {
            assertThat(line.position()).isEqualTo(1);
            assertThat(line.vat()).isEqualByComparingTo("100");
        });
        assertThat(invoice.payments()).extracting(TaxInvoice.Payment::method).containsExactly("CASH");
    }

    /** Puts a VAT rate in force from now; null for none. No endpoint sets it. */
    private void vat(BigDecimal percent) {
        jdbc.sql("INSERT INTO vat_rate (id, version, created_at, percent, effective_at, clock_behind) "
                        + "VALUES (gen_random_uuid(), 0, now(), :percent, clock_timestamp(), false)")
                .param("percent", percent, java.sql.Types.NUMERIC)
                .update();
    }
}
