-- Trade: purchase invoices, supplier returns, used devices bought, sales with their payments
-- and returns, and offline sales that were discarded.
-- Money keeps up to 4 decimals (a currency has at most 4), quantities 3, unit costs and
-- exchange rates 6. Serial numbers take the 60 characters a request may send.

CREATE TABLE purchase_invoice (
    id                      uuid          PRIMARY KEY,
    version                 bigint        NOT NULL,
    created_at              timestamptz   NOT NULL,
    number                  varchar(30)   UNIQUE,
    supplier_id             uuid          NOT NULL,
    supplier_invoice_number varchar(50),
    invoice_date            date          NOT NULL,
    currency                varchar(3)    NOT NULL,
    exchange_rate           numeric(19,6),
    status                  varchar(10)   NOT NULL,
    total                   numeric(19,4) NOT NULL,
    total_base              numeric(19,4),
    paid_amount             numeric(19,4) NOT NULL,
    payment_method          varchar(20),
    note                    varchar(300),
    posted_at               timestamptz,
    posted_by               uuid,
    corrected_at            timestamptz,
    corrected_by            uuid
);

CREATE INDEX purchase_invoice_date_idx ON purchase_invoice (invoice_date);
CREATE INDEX purchase_invoice_supplier_idx ON purchase_invoice (supplier_id, status);

CREATE TABLE purchase_invoice_line (
    id               uuid          PRIMARY KEY,
    version          bigint        NOT NULL,
    created_at       timestamptz   NOT NULL,
    invoice_id       uuid          NOT NULL REFERENCES purchase_invoice (id),
    line_no          integer       NOT NULL,
    product_id       uuid          NOT NULL,
    product_name     varchar(260)  NOT NULL,
    unit_id          uuid          NOT NULL,
    unit_name        varchar(50)   NOT NULL,
    unit_factor      bigint        NOT NULL,
    quantity         numeric(19,3) NOT NULL,
    bonus_quantity   numeric(19,3) NOT NULL,
    unit_price       numeric(19,6) NOT NULL,
    discount_percent numeric(7,4)  NOT NULL,
    line_total       numeric(19,4) NOT NULL,
    batch_number     varchar(50),
    expiry_date      date,
    batch_id         uuid,
    unit_cost_base   numeric(19,6),
    serial_number    varchar(60)
);

CREATE INDEX purchase_invoice_line_invoice_idx ON purchase_invoice_line (invoice_id);
CREATE INDEX purchase_invoice_line_product_idx ON purchase_invoice_line (product_id);
CREATE INDEX purchase_invoice_line_batch_idx ON purchase_invoice_line (batch_id);

CREATE TABLE supplier_return (
    id          uuid          PRIMARY KEY,
    version     bigint        NOT NULL,
    created_at  timestamptz   NOT NULL,
    number      varchar(30)   NOT NULL UNIQUE,
    supplier_id uuid          NOT NULL,
    returned_at timestamptz   NOT NULL,
    user_id     uuid,
    reason      varchar(300),
    total_base  numeric(19,4) NOT NULL
);

CREATE INDEX supplier_return_returned_idx ON supplier_return (returned_at);

CREATE TABLE supplier_return_line (
    id                 uuid          PRIMARY KEY,
    version            bigint        NOT NULL,
    created_at         timestamptz   NOT NULL,
    supplier_return_id uuid          NOT NULL REFERENCES supplier_return (id),
    batch_id           uuid          NOT NULL,
    product_id         uuid          NOT NULL,
    base_quantity      bigint        NOT NULL,
    unit_cost          numeric(19,6) NOT NULL,
    line_value         numeric(19,4) NOT NULL
);

CREATE INDEX supplier_return_line_return_idx ON supplier_return_line (supplier_return_id);

-- The second-hand register: a used device bought by its serial number, and who sold it.
CREATE TABLE used_purchase (
    id                 uuid          PRIMARY KEY,
    version            bigint        NOT NULL,
    created_at         timestamptz   NOT NULL,
    number             varchar(30)   NOT NULL,
    bought_at          timestamptz   NOT NULL,
    product_id         uuid          NOT NULL,
    product_name       varchar(260)  NOT NULL,
    serial_number      varchar(60)   NOT NULL,
    batch_id           uuid          NOT NULL,
    price              numeric(19,4) NOT NULL,
    payment_method     varchar(20)   NOT NULL,
    condition_note     varchar(300),
    seller_name        varchar(200)  NOT NULL,
    search_text        varchar(500)  NOT NULL,
    seller_id_type     varchar(20)   NOT NULL,
    seller_id_number   varchar(50)   NOT NULL,
    seller_phone       varchar(50),
    shift_id           uuid,
    bought_by_id       uuid          NOT NULL,
    bought_by_username varchar(50)   NOT NULL
);

CREATE INDEX used_purchase_bought_idx ON used_purchase (bought_at);

CREATE TABLE sale (
    id                     uuid          PRIMARY KEY,
    version                bigint        NOT NULL,
    created_at             timestamptz   NOT NULL,
    number                 varchar(30)   NOT NULL UNIQUE,
    shift_id               uuid          NOT NULL,
    cashier_id             uuid          NOT NULL,
    cashier_username       varchar(50)   NOT NULL,
    customer_id            uuid,
    sold_at                timestamptz   NOT NULL,
    currency               varchar(3)    NOT NULL,
    subtotal               numeric(19,4) NOT NULL,
    discount_total         numeric(19,4) NOT NULL,
    total                  numeric(19,4) NOT NULL,
    cost_total             numeric(19,4) NOT NULL,
    paid_total             numeric(19,4) NOT NULL,
    change_amount          numeric(19,4) NOT NULL,
    on_account_amount      numeric(19,4) NOT NULL,
    prescription_number    varchar(50),
    doctor_name            varchar(150),
    patient_name           varchar(150),
    note                   varchar(300),
    client_request_id      uuid          UNIQUE,
    sent_by_id             uuid,
    sent_by_username       varchar(50),
    kept_offline           boolean       NOT NULL,
    offline_sold_at        timestamptz,
    total_at_server_prices numeric(19,4),
    vat_percent            numeric(7,4),
    vat_amount             numeric(19,4) NOT NULL,
    repair_number          varchar(30)
);

CREATE INDEX sale_sold_idx ON sale (sold_at);
CREATE INDEX sale_cashier_idx ON sale (cashier_id, sold_at);
CREATE INDEX sale_customer_idx ON sale (customer_id, sold_at);

CREATE TABLE sale_line (
    id                 uuid          PRIMARY KEY,
    version            bigint        NOT NULL,
    created_at         timestamptz   NOT NULL,
    sale_id            uuid          NOT NULL REFERENCES sale (id),
    line_no            integer       NOT NULL,
    product_id         uuid          NOT NULL,
    product_name       varchar(260)  NOT NULL,
    unit_id            uuid          NOT NULL,
    unit_name          varchar(50)   NOT NULL,
    unit_factor        bigint        NOT NULL,
    quantity           numeric(19,3) NOT NULL,
    base_quantity      bigint        NOT NULL,
    unit_price         numeric(19,4) NOT NULL,
    discount_percent   numeric(7,4)  NOT NULL,
    discount_amount    numeric(19,4) NOT NULL,
    line_total         numeric(19,4) NOT NULL,
    cost_total         numeric(19,4) NOT NULL,
    returned_quantity  numeric(19,3) NOT NULL,
    refunded_amount    numeric(19,4) NOT NULL,
    vat_amount         numeric(19,4) NOT NULL,
    serial_number      varchar(60),
    warranty_until     date,
    team_member_id     uuid,
    team_member_name   varchar(100),
    commission_percent numeric(7,4)
);

CREATE INDEX sale_line_sale_idx ON sale_line (sale_id);
CREATE INDEX sale_line_product_idx ON sale_line (product_id);
CREATE INDEX sale_line_serial_idx ON sale_line (serial_number) WHERE serial_number IS NOT NULL;

-- Which batches a sale line took its stock from, at which unit cost.
CREATE TABLE sale_line_allocation (
    id                     uuid          PRIMARY KEY,
    version                bigint        NOT NULL,
    created_at             timestamptz   NOT NULL,
    sale_line_id           uuid          NOT NULL REFERENCES sale_line (id),
    seq                    integer       NOT NULL,
    batch_id               uuid          NOT NULL,
    base_quantity          bigint        NOT NULL,
    unit_cost              numeric(19,6) NOT NULL,
    returned_base_quantity bigint        NOT NULL
);

CREATE INDEX sale_line_allocation_line_idx ON sale_line_allocation (sale_line_id);

CREATE TABLE sale_payment (
    id            uuid          PRIMARY KEY,
    version       bigint        NOT NULL,
    created_at    timestamptz   NOT NULL,
    sale_id       uuid          NOT NULL REFERENCES sale (id),
    method        varchar(20)   NOT NULL,
    currency      varchar(3)    NOT NULL,
    amount        numeric(19,4) NOT NULL,
    exchange_rate numeric(19,6) NOT NULL,
    base_amount   numeric(19,4) NOT NULL
);

CREATE INDEX sale_payment_sale_idx ON sale_payment (sale_id);

CREATE TABLE sale_return (
    id            uuid          PRIMARY KEY,
    version       bigint        NOT NULL,
    created_at    timestamptz   NOT NULL,
    number        varchar(30)   NOT NULL UNIQUE,
    sale_id       uuid          NOT NULL REFERENCES sale (id),
    returned_at   timestamptz   NOT NULL,
    user_id       uuid          NOT NULL,
    username      varchar(50)   NOT NULL,
    shift_id      uuid,
    refund_method varchar(20)   NOT NULL,
    restocked     boolean       NOT NULL,
    refund_total  numeric(19,4) NOT NULL,
    cost_total    numeric(19,4) NOT NULL,
    vat_amount    numeric(19,4) NOT NULL,
    reason        varchar(300)
);

CREATE INDEX sale_return_sale_idx ON sale_return (sale_id);
CREATE INDEX sale_return_returned_idx ON sale_return (returned_at);

CREATE TABLE sale_return_line (
    id             uuid          PRIMARY KEY,
    version        bigint        NOT NULL,
    created_at     timestamptz   NOT NULL,
    sale_return_id uuid          NOT NULL REFERENCES sale_return (id),
    sale_line_id   uuid          NOT NULL REFERENCES sale_line (id),
    product_id     uuid          NOT NULL,
    quantity       numeric(19,3) NOT NULL,
    base_quantity  bigint        NOT NULL,
    refund_amount  numeric(19,4) NOT NULL,
    cost_amount    numeric(19,4) NOT NULL,
    vat_amount     numeric(19,4) NOT NULL
);

CREATE INDEX sale_return_line_return_idx ON sale_return_line (sale_return_id);
CREATE INDEX sale_return_line_line_idx ON sale_return_line (sale_line_id);

-- An offline sale the server refused and a pharmacist or the owner discarded, kept as the till sent it.
CREATE TABLE discarded_offline_sale (
    id                    uuid          PRIMARY KEY,
    version               bigint        NOT NULL,
    created_at            timestamptz   NOT NULL,
    client_request_id     uuid          NOT NULL UNIQUE,
    cashier_id            uuid          NOT NULL,
    cashier_username      varchar(50)   NOT NULL,
    shift_id              uuid,
    customer_id           uuid,
    sold_at               timestamptz   NOT NULL,
    currency              varchar(3)    NOT NULL,
    total                 numeric(19,4) NOT NULL,
    change_amount         numeric(19,4) NOT NULL,
    on_account_amount     numeric(19,4) NOT NULL,
    refusal_code          varchar(60),
    refusal_message       varchar(500),
    reason                varchar(300)  NOT NULL,
    discarded_at          timestamptz   NOT NULL,
    discarded_by_id       uuid          NOT NULL,
    discarded_by_username varchar(50)   NOT NULL
);

CREATE INDEX discarded_offline_sale_discarded_idx ON discarded_offline_sale (discarded_at);
CREATE INDEX discarded_offline_sale_shift_idx ON discarded_offline_sale (shift_id);

CREATE TABLE discarded_offline_sale_line (
    id                uuid          PRIMARY KEY,
    version           bigint        NOT NULL,
    created_at        timestamptz   NOT NULL,
    discarded_sale_id uuid          NOT NULL REFERENCES discarded_offline_sale (id),
    line_no           integer       NOT NULL,
    product_id        uuid          NOT NULL,
    product_name      varchar(260)  NOT NULL,
    unit_name         varchar(50)   NOT NULL,
    quantity          numeric(19,3) NOT NULL,
    line_total        numeric(19,4) NOT NULL
);

CREATE INDEX discarded_offline_sale_line_sale_idx ON discarded_offline_sale_line (discarded_sale_id);

CREATE TABLE discarded_offline_sale_payment (
    id                uuid          PRIMARY KEY,
    version           bigint        NOT NULL,
    created_at        timestamptz   NOT NULL,
    discarded_sale_id uuid          NOT NULL REFERENCES discarded_offline_sale (id),
    line_no           integer       NOT NULL,
    method            varchar(20)   NOT NULL,
    currency          varchar(3)    NOT NULL,
    amount            numeric(19,4) NOT NULL,
    base_amount       numeric(19,4) NOT NULL
);

CREATE INDEX discarded_offline_sale_payment_sale_idx ON discarded_offline_sale_payment (discarded_sale_id);
