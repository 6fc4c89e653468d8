CREATE TABLE category (
    id   uuid PRIMARY KEY,
    name text NOT NULL UNIQUE
);

CREATE TABLE item (
    id          uuid PRIMARY KEY,
    name        text,
    price       numeric(12, 2),
    photo       bytea,
    category_id uuid REFERENCES category (id)
);

CREATE TABLE item_extra_category (
    item_id     uuid NOT NULL REFERENCES item (id),
    category_id uuid NOT NULL REFERENCES category (id),
    PRIMARY KEY (item_id, category_id)
);
