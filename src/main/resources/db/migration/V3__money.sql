-- Money: the chart of accounts and the journal, cash-drawer shifts, expenses, customers and
-- suppliers with their payments, and repair tickets.
-- Amounts are kept to 4 decimals (the most a base currency may have), rates to 6.

CREATE TABLE account (
    code    varchar(10)  PRIMARY KEY,
    name_ar varchar(100) NOT NULL,
    name_en varchar(100) NOT NULL,
    type    varchar(10)  NOT NULL,
    active  boolean      NOT NULL DEFAULT TRUE
);

INSERT INTO account (code, name_ar, name_en, type) VALUES
    ('1000', 'الصندوق', 'Cash', 'ASSET'),
    ('1100', 'البنك', 'Bank', 'ASSET'),
    ('1200', 'الذمم المدينة', 'Receivables', 'ASSET'),
    ('1300', 'المخزون', 'Inventory', 'ASSET'),
    ('2000', 'الذمم الدائنة', 'Payables', 'LIABILITY'),
    ('2300', 'ضريبة القيمة المضافة المستحقة', 'VAT payable', 'LIABILITY'),
    ('3000', 'رأس المال', 'Owner capital', 'EQUITY'),
    ('3100', 'أرصدة افتتاحية', 'Opening balances', 'EQUITY'),
    ('3200', 'مسحوبات المالك', 'Owner drawings', 'EQUITY'),
    ('4000', 'المبيعات', 'Sales', 'REVENUE'),
    ('4100', 'مردودات المبيعات', 'Sales returns', 'REVENUE'),
    ('5000', 'تكلفة البضاعة المباعة', 'Cost of goods sold', 'EXPENSE'),
    ('5100', 'شطب المخزون', 'Inventory write-offs', 'EXPENSE'),
    ('5210', 'الإيجار', 'Rent', 'EXPENSE'),
    ('5220', 'الكهرباء', 'Electricity', 'EXPENSE'),
    ('5230', 'الرواتب', 'Salaries', 'EXPENSE'),
    ('5240', 'الاتصالات', 'Communication', 'EXPENSE'),
    ('5250', 'الصيانة', 'Maintenance', 'EXPENSE'),
    ('5260', 'الضرائب والرسوم', 'Taxes and fees', 'EXPENSE'),
    ('5270', 'العمولات', 'Commissions', 'EXPENSE'),
    ('5290', 'مصاريف أخرى', 'Other expenses', 'EXPENSE'),
    ('5300', 'فروقات الصندوق', 'Cash over/short', 'EXPENSE'),
    ('5400', 'فروقات أسعار الصرف', 'Exchange differences', 'EXPENSE');

CREATE TABLE journal_entry (
    id              uuid          PRIMARY KEY,
    version         bigint        NOT NULL,
    created_at      timestamptz   NOT NULL,
    number          varchar(30)   NOT NULL UNIQUE,
    entry_date      date          NOT NULL,
    description     varchar(1000) NOT NULL,
    source_type     varchar(30),
    source_id       uuid,
    user_id         uuid,
    reversal_of     uuid          REFERENCES journal_entry (id),
    reversal_reason varchar(300)
);

CREATE INDEX journal_entry_source ON journal_entry (source_type, source_id);
CREATE INDEX journal_entry_date ON journal_entry (entry_date, created_at);
-- An entry is undone once at most.
CREATE UNIQUE INDEX journal_entry_reversal_of ON journal_entry (reversal_of) WHERE reversal_of IS NOT NULL;

CREATE TABLE journal_line (
    id              uuid          PRIMARY KEY,
    version         bigint        NOT NULL,
    created_at      timestamptz   NOT NULL,
    entry_id        uuid          NOT NULL REFERENCES journal_entry (id),
    line_no         integer       NOT NULL,
    account_code    varchar(10)   NOT NULL REFERENCES account (code),
    debit           numeric(19,4) NOT NULL,
    credit          numeric(19,4) NOT NULL,
    party_type      varchar(10),
    party_id        uuid,
    currency        varchar(3),
    currency_amount numeric(19,4),
    UNIQUE (entry_id, line_no)
);

CREATE INDEX journal_line_account ON journal_line (account_code, party_type, party_id);

CREATE TABLE shift (
    id               uuid          PRIMARY KEY,
    version          bigint        NOT NULL,
    created_at       timestamptz   NOT NULL,
    cashier_id       uuid          NOT NULL,
    cashier_username varchar(50)   NOT NULL,
    status           varchar(10)   NOT NULL,
    opened_at        timestamptz   NOT NULL,
    closed_at        timestamptz,
    closing_note     varchar(300),
    difference_base  numeric(19,4),
    opening_note     varchar(300)
);

-- One open drawer per cashier.
CREATE UNIQUE INDEX shift_one_open ON shift (cashier_id) WHERE status = 'OPEN';
CREATE INDEX shift_opened_at ON shift (opened_at);
CREATE INDEX shift_cashier_closed ON shift (cashier_id, status, closed_at);

CREATE TABLE shift_currency_balance (
    id                   uuid          PRIMARY KEY,
    version              bigint        NOT NULL,
    created_at           timestamptz   NOT NULL,
    shift_id             uuid          NOT NULL REFERENCES shift (id),
    currency             varchar(3)    NOT NULL,
    opening_amount       numeric(19,4) NOT NULL,
    expected_amount      numeric(19,4),
    counted_amount       numeric(19,4),
    difference           numeric(19,4),
    taken_out            numeric(19,4),
    left_by_last_closing numeric(19,4),
    UNIQUE (shift_id, currency)
);

CREATE TABLE cash_movement (
    id             uuid          PRIMARY KEY,
    version        bigint        NOT NULL,
    created_at     timestamptz   NOT NULL,
    shift_id       uuid          NOT NULL REFERENCES shift (id),
    currency       varchar(3)    NOT NULL,
    amount         numeric(19,4) NOT NULL,
    type           varchar(20)   NOT NULL,
    reference_type varchar(30),
    reference_id   uuid,
    occurred_at    timestamptz   NOT NULL
);

CREATE INDEX cash_movement_shift ON cash_movement (shift_id);
CREATE INDEX cash_movement_reference ON cash_movement (reference_type, reference_id);

CREATE TABLE expense (
    id            uuid          PRIMARY KEY,
    version       bigint        NOT NULL,
    created_at    timestamptz   NOT NULL,
    number        varchar(30)   NOT NULL UNIQUE,
    category      varchar(20)   NOT NULL,
    expense_date  date          NOT NULL,
    method        varchar(20)   NOT NULL,
    currency      varchar(3)    NOT NULL,
    amount        numeric(19,4) NOT NULL,
    exchange_rate numeric(19,6) NOT NULL,
    base_amount   numeric(19,4) NOT NULL,
    description   varchar(300),
    user_id       uuid          NOT NULL,
    shift_id      uuid          REFERENCES shift (id)
);

CREATE INDEX expense_date ON expense (expense_date, created_at);

CREATE TABLE customer (
    id           uuid          PRIMARY KEY,
    version      bigint        NOT NULL,
    created_at   timestamptz   NOT NULL,
    name         varchar(150)  NOT NULL,
    phone        varchar(50),
    email        varchar(254),
    address      varchar(300),
    credit_limit numeric(19,4),
    notes        varchar(500),
    active       boolean       NOT NULL,
    search_text  varchar(500)  NOT NULL
);

CREATE INDEX customer_name ON customer (name);

CREATE TABLE supplier (
    id          uuid         PRIMARY KEY,
    version     bigint       NOT NULL,
    created_at  timestamptz  NOT NULL,
    name        varchar(150) NOT NULL,
    phone       varchar(50),
    address     varchar(300),
    notes       varchar(500),
    active      boolean      NOT NULL,
    search_text varchar(500) NOT NULL
);

CREATE INDEX supplier_name ON supplier (name);

CREATE TABLE party_payment (
    id            uuid          PRIMARY KEY,
    version       bigint        NOT NULL,
    created_at    timestamptz   NOT NULL,
    number        varchar(30)   NOT NULL UNIQUE,
    party_type    varchar(10)   NOT NULL,
    party_id      uuid          NOT NULL,
    method        varchar(20)   NOT NULL,
    currency      varchar(3)    NOT NULL,
    amount        numeric(19,4) NOT NULL,
    exchange_rate numeric(19,6) NOT NULL,
    base_amount   numeric(19,4) NOT NULL,
    note          varchar(300),
    user_id       uuid          NOT NULL,
    shift_id      uuid          REFERENCES shift (id),
    paid_at       timestamptz   NOT NULL,
    debt_currency varchar(3),
    debt_amount   numeric(19,4)
);

CREATE INDEX party_payment_party ON party_payment (party_type, party_id, paid_at);

CREATE TABLE repair_ticket (
    id                   uuid          PRIMARY KEY,
    version              bigint        NOT NULL,
    created_at           timestamptz   NOT NULL,
    number               varchar(30)   NOT NULL UNIQUE,
    received_at          timestamptz   NOT NULL,
    customer_name        varchar(200)  NOT NULL,
    customer_phone       varchar(50)   NOT NULL,
    device               varchar(200)  NOT NULL,
    serial_number        varchar(60),
    search_text          varchar(500)  NOT NULL,
    problem              varchar(500)  NOT NULL,
    accessories          varchar(300),
    estimate             numeric(19,4),
    promised_on          date,
    status               varchar(20)   NOT NULL,
    received_by_username varchar(50)   NOT NULL,
    ready_at             timestamptz,
    delivered_at         timestamptz,
    sale_id              uuid,
    sale_number          varchar(30)
);

CREATE INDEX repair_ticket_received ON repair_ticket (status, received_at);

CREATE TABLE repair_ticket_event (
    id          uuid         PRIMARY KEY,
    version     bigint       NOT NULL,
    created_at  timestamptz  NOT NULL,
    ticket_id   uuid         NOT NULL REFERENCES repair_ticket (id),
    seq         integer      NOT NULL,
    occurred_at timestamptz  NOT NULL,
    status      varchar(20)  NOT NULL,
    note        varchar(300),
    by_username varchar(50)  NOT NULL,
    UNIQUE (ticket_id, seq)
);
