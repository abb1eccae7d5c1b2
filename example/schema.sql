-- Example business tables for example/generatorConfig.xml and example/GenExample.java.
CREATE TABLE IF NOT EXISTS member_score (
    id          BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY COMMENT 'Id',
    member_name VARCHAR(64) NOT NULL DEFAULT 'guest' COMMENT 'Member name',
    score       INT COMMENT 'Score',
    create_time DATETIME COMMENT 'Created at',
    KEY idx_member_name (member_name)
) COMMENT 'Member score';

CREATE TABLE IF NOT EXISTS shop_order (
    shop_id  BIGINT NOT NULL COMMENT 'Shop',
    order_no VARCHAR(32) NOT NULL COMMENT 'Order number',
    amount   DECIMAL(10, 2) COMMENT 'Amount',
    PRIMARY KEY (shop_id, order_no)
) COMMENT 'Shop order';
