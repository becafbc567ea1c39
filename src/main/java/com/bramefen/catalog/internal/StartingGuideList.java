package com.bramefen.catalog.internal;

import com.bramefen.settings.BusinessKind;
import com.bramefen.settings.Country;
import com.bramefen.settings.SettingsApi;
import com.bramefen.settings.ShopSetUp;
import com.bramefen.settings.ShopSettingsView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Puts the shipped starting list into the guide once the shopkeeper has named the shop.
 *
 * <p>Each list is taken in once per content change: its SHA-256 fingerprint is recorded in
 * {@code starting_guide_list}, and a list whose fingerprint is already there is skipped. The
 * {@link GuideDtos.GuideImportResult} keeps the account of what was added, updated and rejected.
 *
 * <p>The list is decided by the shop's {@linkplain BusinessKind kind} (and, for a pharmacy, its
 * country). A shop with no list takes in nothing and counts as done.
 */
@Component
class StartingGuideList {

    private static final Logger log = LoggerFactory.getLogger(StartingGuideList.class);

    /** The value of the {@code service} column that marks a row as a service. */
    static final String SERVICE = "yes";

    private final Resource medicines;
    private final Resource looseItems;
    private final Resource sweets;
    private final Resource roastery;
    private final Resource stationery;
    private final Resource barber;
    private final boolean enabled;
    private final GuideService guide;
    private final SettingsApi settings;
    private final JdbcClient jdbc;
    private final Clock clock;
    private final TaskScheduler scheduler;
    /** This component through its proxy, so that {@link #takeInIfNew()} runs in its transaction. */
    private final StartingGuideList self;
    /**
     * Checked and set only by check(), which runs on scheduler threads; once true, later passes
     * return at once and a changed list is not looked at again until restart.
     */
    private volatile boolean upToDate;

    StartingGuideList(@Value("${pharmacy.guide.starting-list.location:classpath:/guide/starting-list.tsv}") String location,
                      @Value("${pharmacy.guide.starting-list.supermarket-location:classpath:/guide/supermarket-list.tsv}") String supermarketLocation,
                      @Value("${pharmacy.guide.starting-list.sweets-location:classpath:/guide/sweets-list.tsv}") String sweetsLocation,
                      @Value("${pharmacy.guide.starting-list.roastery-location:classpath:/guide/roastery-list.tsv}") String roasteryLocation,
                      @Value("${pharmacy.guide.starting-list.stationery-location:classpath:/guide/stationery-list.tsv}") String stationeryLocation,
                      @Value("${pharmacy.guide.starting-list.barber-location:classpath:/guide/barber-list.tsv}") String barberLocation,
                      @Value("${pharmacy.guide.starting-list.enabled:true}") boolean enabled,
                      ResourceLoader resources, GuideService guide, SettingsApi settings,
                      JdbcClient jdbc, Clock clock, TaskScheduler scheduler, @Lazy StartingGuideList self) {
        this.medicines = resources.getResource(location);
        this.looseItems = resources.getResource(supermarketLocation);
        this.sweets = resources.getResource(sweetsLocation);
        this.roastery = resources.getResource(roasteryLocation);
        this.stationery = resources.getResource(stationeryLocation);
        this.barber = resources.getResource(barberLocation);
        this.enabled = enabled;
        this.guide = guide;
        this.settings = settings;
        this.jdbc = jdbc;
        this.clock = clock;
        this.scheduler = scheduler;
        this.self = self;
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void onSetUp(ShopSetUp shop) {
        // Once the setup has committed, the check runs right away on the scheduler
        // instead of waiting for the next periodic pass.
        if (enabled) {
            scheduler.schedule(this::check, clock.instant());
        }
    }

    /** Runs every minute until the list is taken in, so a failure is retried. */
    @Scheduled(initialDelayString = "PT30S", fixedDelayString = "PT1M")
    void check() {
        if (!enabled || upToDate) {
            return;
        }
        try {
            // Called through the proxy so the import and the fingerprint row commit or roll back
            // together; a plain this-call would skip the transaction.
            upToDate = self.takeInIfNew();
        } catch (IOException | RuntimeException e) {
            // The fingerprint was not recorded, so the next pass tries again.
            log.warn("The starting guide was not taken in, tried again in a minute: {}", e.toString());
        }
    }

    /** @return false while the shop is not yet named, true once there is nothing left to take in. */
    @Transactional
    boolean takeInIfNew() throws IOException {
        // Returning false leaves upToDate unset, so the check repeats every minute until the shop
        // is named.
        if (settings.shopName().isEmpty()) {
            return false; // onboarding is still ahead of the shopkeeper
        }
        ShopSettingsView shop = settings.current();
        Resource list = listFor(shop.businessKind(), shop.country());
        // A missing file counts as done, like a kind with no list.
        if (list == null || !list.exists()) {
            // Nothing to take in for this shop.
            return true;
        }
        byte[] content;
        try (InputStream in = list.getInputStream()) {
            content = in.readAllBytes();
        }
        // The fingerprint covers the raw bytes, so any byte change, even whitespace or line
        // endings, counts as a new list and is imported again.
        String version = sha256(content);
        boolean taken = jdbc.sql("SELECT count(*) FROM starting_guide_list WHERE version = :version")
                .param("version", version).query(Long.class).single() > 0;
        if (taken) {
            return true; // this list was taken in before
        }
        // Parsing comes after the fingerprint check, so a list already taken in is never parsed.
        Parsed parsed = parse(new String(content, StandardCharsets.UTF_8));
        GuideDtos.GuideImportResult result = guide.importList(parsed.source(), parsed.rows());
        // Written after importList in the same transaction; if the import throws, no row is kept
        // and the next pass retries the whole list.
        jdbc.sql("INSERT INTO starting_guide_list (version, taken_at, added, updated) VALUES (:version, :at, :added, :updated)")
                .param("version", version).param("at", Timestamp.from(clock.instant()))
                .param("added", result.added()).param("updated", result.updated()).update();
        log.info("The starting guide ({}) was taken in: {} added, {} updated, {} unchanged, {} not read{}",
                parsed.source(), result.added(), result.updated(), result.unchanged(), result.rejected(),
                result.problems().isEmpty() ? "" : " " + result.problems());
        return true;
    }

    /** The list this kind of shop starts with, or null when there is none. */
    private Resource listFor(BusinessKind kind, Country country) {
        // The switch has no default, so a new BusinessKind constant fails to compile until it is
        // given a list or null here.
        return switch (kind) {
            // A pharmacy outside SY gets no list, so takeInIfNew returns true and the passes stop.
            case PHARMACY -> country == Country.SY ? medicines : null; // no list for other countries
            case SUPERMARKET -> looseItems;
            case SWEETS -> sweets;
            case ROASTERY -> roastery;
            case STATIONERY -> stationery;
            case BARBER -> barber;
            case ELECTRONICS, CLOTHES -> null; // no list
        };
    }

    /** What was in the file: the source named on its first line, if any, and the rows. */
    record Parsed(String source, List<GuideService.ListedRow> rows) {
    }

    /**
     * Reads the file: an optional {@code #} line naming the source, a header line, then one row per
     * line. A column is found by its name and never by its place, so a column moved or added cannot
     * put a price into the wrong cell; an unknown column and a blank cell both read as nothing.
     */
    static Parsed parse(String text) {
        // Accepts both LF and CRLF; split drops trailing empty strings, so blank lines at the end
        // add no rows.
        String[] lines = text.split("\r?\n");
        int at = 0;
        String source = null;
        if (lines.length > 0 && lines[0].startsWith("#")) {
            source = lines[0].substring(1).strip();
            at = 1;
        }
        if (lines.length <= at) {
            return new Parsed(source, List.of());
        }
        // The limit of -1 keeps trailing empty cells, so a header ending in tabs still counts
        // every column.
        String[] columns = lines[at].split("\t", -1);
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < columns.length; i++) {
            // the first column with a name claims it; a later duplicate is ignored
            index.putIfAbsent(columns[i].strip(), i);
        }
        List<GuideService.ListedRow> rows = new ArrayList<>();
        for (int i = at + 1; i < lines.length; i++) {
            if (lines[i].isBlank()) {
                continue;
            }
            String[] cells = lines[i].split("\t", -1);
            Function<String, String> cell = column -> {
                Integer position = index.get(column);
                // A row shorter than the header reads as nothing in the missing columns instead of
                // throwing.
                return position != null && position < cells.length && !cells[position].isBlank()
                        ? cells[position].strip() : null;
            };
            rows.add(new GuideService.ListedRow(
                    cell.apply("code"),
                    cell.apply("source"),
                    cell.apply("category"),
                    SERVICE.equalsIgnoreCase(cell.apply("service")),
                    new GuideDtos.GuideRow(i + 1, cell.apply("nameAr"), cell.apply("nameEn"),
                            cell.apply("activeIngredient"), cell.apply("strength"), cell.apply("dosageForm"),
                            cell.apply("manufacturer"), cell.apply("pack"), cell.apply("packSize"),
                            cell.apply("price"), cell.apply("barcode"))));
        }
        return new Parsed(source, rows);
    }

    private static String sha256(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
