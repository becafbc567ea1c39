/*
 * Checks that a sale made while VAT is set is submitted to the tax authority gateway. It spies on
 * the real gateway bean and captures the invoice passed to submit. VAT is set only around the sale
 * and is restored in a finally block.
 */
package com.bramefen.tax;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.verify;

import com.bramefen.sales.TradeTestBase;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

import tools.jackson.databind.JsonNode;

/** A completed sale goes to the tax authority gateway as a tax invoice, with its VAT. */
class TaxInvoiceApiTest extends TradeTestBase {

    /**
     * The spy keeps the real gateway working while it records the calls made to it.
     */
    @MockitoSpyBean
    TaxAuthorityGateway gateway;

    @Test
    void aSaleWithVatIsHandedToTheGateway() throws Exception {
        String token = ownerToken();
        JsonNode product = product("NONE", 1050);
        stock(2, product);
        JsonNode sale;
        Map<String, Object> before = changeSettings(Map.of("vatPercent", 5));
        try {
            sale = call(HttpMethod.POST, "/api/sales", token, Map.of("lines", List.of(Map.of(
                    "productId", product.get("id").asString(), "unitId", unitOf(product), "quantity", 2)),
                    "payments", List.of(Map.of("method", "CASH", "amount", 2100))), 201);
        } finally {
            changeSettings(before);
        }

        ArgumentCaptor<TaxInvoice> sent = ArgumentCaptor.forClass(TaxInvoice.class);
        // verify defaults to a single call, so the sale must submit exactly one invoice.
        verify(gateway).submit(sent.capture());
        TaxInvoice invoice = sent.getValue();
        assertThat(invoice.invoiceNumber()).isEqualTo(sale.get("number").asString());
        // Two boxes at 1050 make 2100 including 5% VAT: 2100 × 5 / 105 = 100. All of it sits on
        // the single line, which is numbered from 1.
        assertThat(invoice.vatAmount()).isEqualByComparingTo("100");
        assertThat(invoice.lines()).singleElement().satisfies(line -> {
            assertThat(line.position()).isEqualTo(1);
            assertThat(line.vat()).isEqualByComparingTo("100");
        });
        assertThat(invoice.payments()).extracting(TaxInvoice.Payment::method).containsExactly("CASH");
    }
}
