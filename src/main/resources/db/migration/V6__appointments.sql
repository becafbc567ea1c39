-- Appointments: the diary of a barber shop, the services booked, and the reminders emailed to
-- the customers.

CREATE TABLE appointment (
    id                 uuid         PRIMARY KEY,
    version            bigint       NOT NULL,
    created_at         timestamptz  NOT NULL,
    team_member_id     uuid         NOT NULL REFERENCES team_member (id),
    starts_at          timestamptz  NOT NULL,
    ends_at            timestamptz  NOT NULL,
    customer_name      varchar(100) NOT NULL,
    customer_phone     varchar(50),
    customer_email     varchar(254),
    customer_id        uuid         REFERENCES customer (id),
    search_text        varchar(200) NOT NULL,
    note               varchar(200),
    status             varchar(20)  NOT NULL,
    booked_by_username varchar(50)  NOT NULL,
    closed_at          timestamptz,
    closed_by_username varchar(50),
    -- The paying sale; set in the sale's own transaction.
    sale_id            uuid,
    sale_number        varchar(30),
    reminder_sent_at   timestamptz,
    reminder_tries     smallint     NOT NULL DEFAULT 0,
    reminder_tried_at  timestamptz,
    reminder_error     varchar(300)
);

CREATE INDEX appointment_starts_at_idx ON appointment (starts_at);
CREATE INDEX appointment_member_idx ON appointment (team_member_id, starts_at);
-- The reminder poll.
CREATE INDEX appointment_reminder_idx ON appointment (status, reminder_sent_at, starts_at)
    WHERE customer_email IS NOT NULL;

CREATE TABLE appointment_item (
    id             uuid         PRIMARY KEY,
    version        bigint       NOT NULL,
    created_at     timestamptz  NOT NULL,
    appointment_id uuid         NOT NULL REFERENCES appointment (id),
    seq            integer      NOT NULL,
    product_id     uuid         NOT NULL REFERENCES product (id),
    product_name   varchar(200) NOT NULL
);

-- Not unique: a change inserts the new items before it deletes the old.
CREATE INDEX appointment_item_appointment_idx ON appointment_item (appointment_id, seq);
CREATE INDEX appointment_item_product_idx ON appointment_item (product_id);

-- One row: when and how the reminders go out. The password is kept as given, since the email
-- server asks for it in clear.
CREATE TABLE appointment_reminder_settings (
    id            uuid         PRIMARY KEY,
    version       bigint       NOT NULL,
    created_at    timestamptz  NOT NULL,
    send_before   varchar(20)  NOT NULL,
    language      varchar(2)   NOT NULL,
    smtp_host     varchar(255),
    smtp_port     integer,
    smtp_security varchar(20)  NOT NULL,
    smtp_username varchar(254),
    smtp_password varchar(255),
    from_address  varchar(254),
    from_name     varchar(100),
    last_error    varchar(300),
    last_error_at timestamptz
);
