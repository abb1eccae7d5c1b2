-- Tables that FunctionPlugin (sys_func) and PermissionPlugin (sys_permission) write to.
CREATE TABLE IF NOT EXISTS sys_func (
    id            VARCHAR(255) NOT NULL PRIMARY KEY,
    pid           VARCHAR(255),
    name          VARCHAR(255),
    order_num     INT,
    fun_path      VARCHAR(255),
    fun_type      INT,
    permission_id VARCHAR(255),
    create_time   DATETIME,
    update_time   DATETIME,
    fun_view      VARCHAR(255),
    icon          VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS sys_permission (
    id          VARCHAR(255) NOT NULL PRIMARY KEY,
    name        VARCHAR(255),
    pid         VARCHAR(255),
    order_num   INT,
    is_disabled INT
);
