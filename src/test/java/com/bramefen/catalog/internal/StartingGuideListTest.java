/*
 * Imports a shipped starting list and checks how a code in a later list takes over an existing
 * entry. The take helper sends the text through StartingGuideList.parse, and
 * GuideService.importList receives the parsed source and rows. The test first imports two codes.
 * It then imports one row that gives code A the name first used by code B, and finds the original
 * A entry under that name.
 */
package com.bramefen.catalog.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.bramefen.ApiTestBase;
import com.bramefen.catalog.internal.GuideDtos.GuideImportResult;
import com.bramefen.catalog.internal.GuideDtos.GuideItemResponse;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** A shipped list taken in as the starting list is: read, then imported by its codes. */
class StartingGuideListTest extends ApiTestBase {

    /**
     * A header line starting with "#" comes first, then the tab-separated column names. Every row
     * below fills the same four columns in that order.
     */
    private static final String HEADER = "# Test list\ncode\tnameEn\tstrength\tprice\n";

    @Autowired
    GuideService guide;

    @Test
    void aCodeTakesOverTheEntryItsRowNowDescribes() throws Exception {
        ownerToken();
        String name = unique();
        // The first import creates two entries with the same strength and prices 1000 and 1500.
        // Code A carries the "Old" name and code B the "Holder" name.
        take(HEADER + "A-" + name + "\tOld " + name + "\t5 mg\t1000\nB-" + name + "\tHolder " + name + "\t5 mg\t1500\n");
        // Searching by A's old name finds its entry, and the first hit's id is kept for the check
        // below.
        UUID entry = guide.search("Old " + name, 0, 10).content().get(0).id();

        // Neither entry has an Arabic name, a barcode or a pack.
        GuideImportResult result = take(HEADER + "A-" + name + "\tHolder " + name + "\t5 mg\t1200\n");
        // The re-import has one row: code A, now with B's name and price 1200. The result must
        // count it as a single updated row.
        assertThat(result.updated()).isEqualTo(1);
        // containsExactly requires one hit under B's name, and it must be the entry first created
        // for code A.
        assertThat(guide.search("Holder " + name, 0, 10).content())
                .extracting(GuideItemResponse::id).containsExactly(entry);
    }

    private GuideImportResult take(String list) {
        StartingGuideList.Parsed parsed = StartingGuideList.parse(list);
        return guide.importList(parsed.source(), parsed.rows());
    }
}
