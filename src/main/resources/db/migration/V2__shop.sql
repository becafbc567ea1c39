-- The shop: its settings, VAT history and logo, the currencies it takes with their rates,
-- and the team members who do the work.

-- One row, written at setup; before it exists the defaults apply.
CREATE TABLE shop_settings (
    id                              uuid          PRIMARY KEY,
    version                         bigint        NOT NULL,
    created_at                      timestamptz   NOT NULL,
    pharmacy_name                   varchar(200),
    address                         varchar(300),
    phone                           varchar(50),
    tax_number                      varchar(50),
    license_number                  varchar(50),
    receipt_footer                  varchar(500),
    business_kind                   varchar(20)   NOT NULL,
    country                         varchar(2)    NOT NULL,
    max_cashier_discount_percent    numeric(5,2)  NOT NULL,
    expiry_warning_days             integer       NOT NULL,
    show_legacy_currency_on_receipt boolean       NOT NULL,
    legacy_currency_factor          numeric(19,6) NOT NULL
);

-- The latest row is the VAT in force; percent is empty when no VAT is charged.
CREATE TABLE vat_rate (
    id           uuid         PRIMARY KEY,
    version      bigint       NOT NULL,
    created_at   timestamptz  NOT NULL,
    percent      numeric(5,2),
    effective_at timestamptz  NOT NULL,
    clock_behind boolean      NOT NULL
);

CREATE INDEX vat_rate_effective_idx ON vat_rate (effective_at, id);

CREATE TABLE shop_logo (
    id           uuid        PRIMARY KEY,
    version      bigint      NOT NULL,
    created_at   timestamptz NOT NULL,
    content_type varchar(20) NOT NULL,
    image        bytea       NOT NULL
);

CREATE TABLE supported_currency (
    code     varchar(3)   PRIMARY KEY,
    name_ar  varchar(100) NOT NULL,
    name_en  varchar(100) NOT NULL,
    symbol   varchar(10)  NOT NULL,
    decimals integer      NOT NULL,
    base     boolean      NOT NULL,
    active   boolean      NOT NULL
);

-- At most one base currency.
CREATE UNIQUE INDEX supported_currency_one_base ON supported_currency (base) WHERE base;

-- The Syrian pound is the base until setup picks one; the country's currencies are known from the start.
INSERT INTO supported_currency (code, name_ar, name_en, symbol, decimals, base, active) VALUES
    ('SYP', 'ليرة سورية', 'Syrian pound', 'ل.س', 2, TRUE, TRUE),
    ('USD', 'دولار أمريكي', 'US dollar', '$', 2, FALSE, TRUE);

-- How many base-currency units one unit of the currency is worth, from effective_at on.
CREATE TABLE exchange_rate (
    id            uuid          PRIMARY KEY,
    version       bigint        NOT NULL,
    created_at    timestamptz   NOT NULL,
    currency_code varchar(3)    NOT NULL REFERENCES supported_currency (code),
    rate          numeric(19,6) NOT NULL,
    effective_at  timestamptz   NOT NULL,
    created_by    uuid          REFERENCES app_user (id),
    clock_behind  boolean       NOT NULL
);

CREATE INDEX exchange_rate_currency_idx ON exchange_rate (currency_code, effective_at, id);

-- name_key is the name's comparison key: two members may not share it.
CREATE TABLE team_member (
    id                         uuid         PRIMARY KEY,
    version                    bigint       NOT NULL,
    created_at                 timestamptz  NOT NULL,
    name                       varchar(100) NOT NULL,
    name_key                   varchar(100) NOT NULL UNIQUE,
    phone                      varchar(50),
    service_commission_percent numeric(5,2) NOT NULL,
    goods_commission_percent   numeric(5,2) NOT NULL,
    active                     boolean      NOT NULL
);
