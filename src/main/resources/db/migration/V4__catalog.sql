-- Catalogue and stock: categories, products with their units, photos and price history,
-- saved column matchings, the drug guide and its starting lists, batches, the stock ledger
-- and stock adjustments.
-- Prices and amounts keep the decimals of their currency, so their numeric has no fixed scale;
-- unit costs keep 6 decimals (Amounts.COST_SCALE).

-- name_key is the name as TextNormalizer.normalize writes it, so a name is there once.
CREATE TABLE category (
    id         uuid         PRIMARY KEY,
    version    bigint       NOT NULL,
    created_at timestamptz  NOT NULL,
    name       varchar(100) NOT NULL,
    name_key   varchar(100) NOT NULL UNIQUE
);

CREATE TABLE product (
    id                    uuid          PRIMARY KEY,
    version               bigint        NOT NULL,
    created_at            timestamptz   NOT NULL,
    name_ar               varchar(200)  NOT NULL,
    name_en               varchar(200),
    active_ingredient     varchar(200),
    strength              varchar(50),
    dosage_form           varchar(30)   NOT NULL,
    manufacturer          varchar(150),
    category_id           uuid          REFERENCES category (id),
    prescription_required boolean       NOT NULL,
    controlled_substance  boolean       NOT NULL,
    price_currency        varchar(3)    NOT NULL,
    reorder_level         bigint        NOT NULL,
    active                boolean       NOT NULL DEFAULT true,
    service               boolean       NOT NULL,
    serial_tracking       varchar(10)   NOT NULL,
    warranty_period       varchar(10),
    sold_by_weight        boolean       NOT NULL,
    item_code             varchar(5)    UNIQUE,
    picture               varchar(20),
    photo_version         varchar(16),
    notes                 varchar(500),
    location              varchar(50),
    color                 varchar(50),
    material              varchar(100),
    season                varchar(50),
    made_in               varchar(100),
    model_number          varchar(50),
    search_text           varchar(1000) NOT NULL
);

CREATE INDEX product_category_idx ON product (category_id);
CREATE INDEX product_name_ar_idx ON product (name_ar);

-- A barcode may be shared by several products, so it is not unique.
CREATE TABLE product_unit (
    id               uuid        PRIMARY KEY,
    version          bigint      NOT NULL,
    created_at       timestamptz NOT NULL,
    product_id       uuid        NOT NULL REFERENCES product (id),
    name             varchar(50) NOT NULL,
    factor           bigint      NOT NULL,
    barcode          varchar(64),
    sell_price       numeric     NOT NULL,
    default_for_sale boolean     NOT NULL
);

CREATE INDEX product_unit_product_idx ON product_unit (product_id);
CREATE INDEX product_unit_barcode_idx ON product_unit (barcode);

CREATE TABLE product_photo (
    id           uuid        PRIMARY KEY,
    version      bigint      NOT NULL,
    created_at   timestamptz NOT NULL,
    product_id   uuid        NOT NULL UNIQUE REFERENCES product (id),
    image        bytea       NOT NULL,
    content_type varchar(20) NOT NULL,
    updated_at   timestamptz NOT NULL
);

-- Every sell price a unit has carried, in its product's currency, written by the triggers
-- below: an offline till's price is checked against it. A new price never takes effect
-- before the unit's latest one; clock_behind marks one set while the clock stood more than
-- a second behind it, as for exchange rates.
CREATE TABLE unit_price_history (
    id           bigint      GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    unit_id      uuid        NOT NULL,
    sell_price   numeric     NOT NULL,
    currency     varchar(3)  NOT NULL,
    effective_at timestamptz NOT NULL,
    clock_behind boolean     NOT NULL
);

CREATE INDEX unit_price_history_unit_idx ON unit_price_history (unit_id, effective_at);

CREATE FUNCTION record_unit_price(unit uuid, price numeric, price_currency varchar) RETURNS void AS $$
DECLARE
    at     timestamptz := date_trunc('microseconds', clock_timestamp());
    latest timestamptz;
BEGIN
    SELECT max(effective_at) INTO latest FROM unit_price_history WHERE unit_id = unit;
    INSERT INTO unit_price_history (unit_id, sell_price, currency, effective_at, clock_behind)
    VALUES (unit, price, price_currency,
            CASE WHEN latest IS NOT NULL AND latest >= at THEN latest + interval '1 microsecond' ELSE at END,
            latest IS NOT NULL AND at < latest - interval '1 second');
END
$$ LANGUAGE plpgsql;

-- A unit added, or its sell price changed.
CREATE FUNCTION product_unit_price_changed() RETURNS trigger AS $$
BEGIN
    IF TG_OP = 'INSERT' OR OLD.sell_price IS DISTINCT FROM NEW.sell_price THEN
        PERFORM record_unit_price(NEW.id, NEW.sell_price,
                                  (SELECT price_currency FROM product WHERE id = NEW.product_id));
    END IF;
    RETURN NEW;
END
$$ LANGUAGE plpgsql;

CREATE TRIGGER product_unit_price_history
    AFTER INSERT OR UPDATE OF sell_price ON product_unit
    FOR EACH ROW EXECUTE FUNCTION product_unit_price_changed();

-- A product's price currency changed: its units' prices now mean another amount.
CREATE FUNCTION product_price_currency_changed() RETURNS trigger AS $$
DECLARE
    unit record;
BEGIN
    IF OLD.price_currency IS DISTINCT FROM NEW.price_currency THEN
        FOR unit IN SELECT id, sell_price FROM product_unit WHERE product_id = NEW.id LOOP
            PERFORM record_unit_price(unit.id, unit.sell_price, NEW.price_currency);
        END LOOP;
    END IF;
    RETURN NEW;
END
$$ LANGUAGE plpgsql;

CREATE TRIGGER product_price_currency_history
    AFTER UPDATE OF price_currency ON product
    FOR EACH ROW EXECUTE FUNCTION product_price_currency_changed();

CREATE TABLE import_mapping (
    id         uuid          PRIMARY KEY,
    version    bigint        NOT NULL,
    created_at timestamptz   NOT NULL,
    target     varchar(20)   NOT NULL,
    signature  varchar(64)   NOT NULL,
    mapping    varchar(4000) NOT NULL,
    updated_at timestamptz   NOT NULL,
    UNIQUE (target, signature)
);

-- An entry is found by its match key or by its code in a shipped list, and leads to one
-- product at most.
CREATE TABLE guide_item (
    id                uuid          PRIMARY KEY,
    version           bigint        NOT NULL,
    created_at        timestamptz   NOT NULL,
    match_key         varchar(800)  NOT NULL UNIQUE,
    list_code         varchar(50)   UNIQUE,
    product_id        uuid          UNIQUE REFERENCES product (id),
    name_ar           varchar(200),
    name_en           varchar(200),
    active_ingredient varchar(300),
    strength          varchar(100),
    dosage_form       varchar(30),
    manufacturer      varchar(150),
    pack              varchar(200),
    pack_size         bigint,
    price             numeric,
    barcode           varchar(64),
    category          varchar(100),
    service           boolean,
    source            varchar(150),
    price_from_list   boolean       NOT NULL,
    search_text       varchar(1000) NOT NULL,
    updated_at        timestamptz   NOT NULL
);

CREATE INDEX guide_item_barcode_idx ON guide_item (barcode);
CREATE INDEX guide_item_updated_idx ON guide_item (updated_at);

-- The shipped starting lists already taken in, by the SHA-256 of their content.
CREATE TABLE starting_guide_list (
    version  varchar(64) PRIMARY KEY,
    taken_at timestamptz NOT NULL,
    added    integer     NOT NULL,
    updated  integer     NOT NULL
);

CREATE TABLE batch (
    id            uuid           PRIMARY KEY,
    version       bigint         NOT NULL,
    created_at    timestamptz    NOT NULL,
    product_id    uuid           NOT NULL REFERENCES product (id),
    batch_number  varchar(50),
    expiry_date   date,
    unit_cost     numeric(19, 6) NOT NULL,
    received_at   timestamptz    NOT NULL,
    supplier_id   uuid,
    source_type   varchar(30)    NOT NULL,
    source_id     uuid,
    serial_number varchar(50)
);

CREATE INDEX batch_product_idx ON batch (product_id);
CREATE INDEX batch_expiry_idx ON batch (expiry_date);
CREATE INDEX batch_serial_idx ON batch (serial_number);

-- Quantities in base units: positive coming in, negative going out.
CREATE TABLE stock_movement (
    id             uuid           PRIMARY KEY,
    version        bigint         NOT NULL,
    created_at     timestamptz    NOT NULL,
    product_id     uuid           NOT NULL REFERENCES product (id),
    batch_id       uuid           NOT NULL REFERENCES batch (id),
    quantity       bigint         NOT NULL,
    movement_type  varchar(30)    NOT NULL,
    unit_cost      numeric(19, 6) NOT NULL,
    reference_type varchar(30),
    reference_id   uuid,
    user_id        uuid,
    note           varchar(400),
    occurred_at    timestamptz    NOT NULL
);

CREATE INDEX stock_movement_batch_idx ON stock_movement (batch_id);
CREATE INDEX stock_movement_product_idx ON stock_movement (product_id, occurred_at);

CREATE TABLE stock_adjustment (
    id          uuid         PRIMARY KEY,
    version     bigint       NOT NULL,
    created_at  timestamptz  NOT NULL,
    number      varchar(30)  NOT NULL UNIQUE,
    kind        varchar(30)  NOT NULL,
    reason      varchar(30),
    note        varchar(300),
    user_id     uuid,
    value_delta numeric      NOT NULL
);

CREATE INDEX stock_adjustment_created_idx ON stock_adjustment (created_at);
