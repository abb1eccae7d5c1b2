/*
 * Inserts permission rows for each generated table into a permission table, using the generator's
 * own JDBC connection settings. validate fills the label formats and table name from plugin
 * properties. initialized relies on those values and calls addPermission for each table not marked
 * permission=no. addPermission adds a top-level row named after the record class and child rows
 * for Create, Delete, Update and Read. Any id that already exists is skipped, so a rerun adds only
 * the missing rows.
 */
package net.belvotra.mgp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.mybatis.generator.api.ConnectionFactory;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.config.JDBCConnectionConfiguration;
import org.mybatis.generator.internal.JDBCConnectionFactory;
import org.mybatis.generator.internal.ObjectFactory;
import org.mybatis.generator.logging.Log;
import org.mybatis.generator.logging.LogFactory;

public class PermissionPlugin extends PluginAdapter {

    /**
     * Label formats for create, read, update and delete. Each gets the permission name through
     * String.format, so "Add %s" gives "Add User". The defaults have no placeholder and give the
     * plain word.
     */
    private String c,r,u,d;

    /**
     * Table name, placed directly into each SQL string; it defaults to sys_permission when absent
     * or blank.
     */
    private String permissionTable;

    private Log log;

    @Override
    public boolean validate(List<String> list) {
        //读取配置文件中的配置信息
        //分别取出配置中的参数值
        c = properties.getProperty("C");
        r = properties.getProperty("R");
        u = properties.getProperty("U");
        d = properties.getProperty("D");
        permissionTable = properties.getProperty("permissionTable");
        // Only an absent property falls back to the default, so an empty C stays empty.
        if (c == null) {
            c = "Add";
        }
        if (r == null) {
            r = "View";
        }
        if (u == null) {
            u = "Update";
        }
        if (d == null) {
            d = "Delete";
        }
        if (permissionTable == null || permissionTable.trim().length() == 0) {
            permissionTable = "sys_permission";
        }
        //返回true
        return true;
    }

    /**
     * SneakyThrows lets the SQLException from addPermission leave this method, which declares
     * none. The exception is printed and then rethrown to the caller.
     */
    @SneakyThrows
    @Override
    public void initialized(IntrospectedTable introspectedTable){
        log = LogFactory.getLog(getClass());

        // Only the exact value no skips the table; any other value, or none, adds permissions.
        String noPermission = introspectedTable.getTableConfigurationProperty("permission");
        if ("no".equals(noPermission)) {
            log.warn(introspectedTable.getFullyQualifiedTableNameAtRuntime()+" permission skip create because permission configured to no");
            return;
        }

        try {
            addPermission(introspectedTable);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }


    /**
     * Uses the context's JDBC settings when present, otherwise the configured connection factory.
     * Each call yields a connection that the caller closes.
     */
    private Connection getConnection() throws SQLException {
        JDBCConnectionConfiguration jdbcConnectionConfiguration = context.getJdbcConnectionConfiguration();
        ConnectionFactory connectionFactory = null;
        if (jdbcConnectionConfiguration != null) {
            connectionFactory = new JDBCConnectionFactory(jdbcConnectionConfiguration);
        } else {
            connectionFactory = ObjectFactory.createConnectionFactory(context);
        }
        return connectionFactory.getConnection();
    }

    /**
     * Opens its own connection and returns the highest order_num under this parent. With no rows,
     * max gives SQL NULL, which getInt reads as 0.
     */
    private int queryLastOrderNumber(String pid) throws SQLException {
        int lastOrderNum = 0;
        try(Connection connection = getConnection()) {
            String sql = "SELECT max(order_num) FROM "+permissionTable +" WHERE pid=?";
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setString(1, pid);
            try(ResultSet rs = preparedStatement.executeQuery()){
                if (rs.next()) {
                    lastOrderNum = rs.getInt(1);
                }
            }
        }
        return lastOrderNum;
    }

    private void addPermission(IntrospectedTable introspectedTable) throws SQLException {

        //region 判断主权限
        String baseRecordType = introspectedTable.getBaseRecordType();
        // The permission id is the record class's simple name, so com.x.model.User gives User.
        // Empty table remarks fall back to that name as the display label.
        String permissionName = baseRecordType.substring(baseRecordType.lastIndexOf(".") + 1);
        String remarks = introspectedTable.getRemarks();
        if (StringUtils.isEmpty(remarks)) {
            remarks = permissionName;
        }
        new Date();
        Instant.parse("2021-01-01T00:00:00.00Z");
        //endregion
        try(Connection connection = getConnection()) {
            String permissionLabel = "";
            // The top-level row sorts after the highest existing order under the root parent "-",
            // so a highest value of 4 gives 5.
            int orderNum = queryLastOrderNumber("-");
            orderNum++;

            String sql = "";
            sql += "INSERT INTO "+permissionTable+" ";
            sql += "(id,name,pid,order_num,is_disabled)";
            sql += "VALUES";
            // is_disabled is fixed at 0; the four placeholders are id, name, pid and order_num.
            sql += "(?, ?   ,?  ,?        ,0)";
            PreparedStatement preparedStatement;

            //添加顶层目录
            if (!have(permissionName, connection)) {
                preparedStatement = connection.prepareStatement(sql);
                preparedStatement.setString(1, permissionName);
                preparedStatement.setString(2, remarks);
                preparedStatement.setString(3,"-");
                preparedStatement.setInt(4, orderNum);
                preparedStatement.execute();
                System.out.println(String.format("Add permission %s", permissionName));
            }

            //添加底层目录
            if (!have(permissionName + ".Create", connection)) {
                preparedStatement = connection.prepareStatement(sql);
                preparedStatement.setString(1, permissionName + ".Create");
                permissionLabel = String.format(c,permissionName);
                preparedStatement.setString(2, permissionLabel);
                preparedStatement.setString(3, permissionName);
                preparedStatement.setInt(4, 1);
                preparedStatement.execute();
                System.out.println(String.format("Add permission %s.Create", permissionName));

            }

            if (!have(permissionName + ".Delete", connection)) {
                preparedStatement = connection.prepareStatement(sql);
                preparedStatement.setString(1, permissionName + ".Delete");
                permissionLabel = String.format(d,permissionName);
                preparedStatement.setString(2, permissionLabel);
                preparedStatement.setString(3, permissionName);
                preparedStatement.setInt(4, 2);
                preparedStatement.execute();
                System.out.println(String.format("Add permission %s.Delete", permissionName));
            }

            if (!have(permissionName + ".Update", connection)) {
                preparedStatement = connection.prepareStatement(sql);
                preparedStatement.setString(1, permissionName + ".Update");
                permissionLabel = String.format(u,permissionName);
                preparedStatement.setString(2, permissionLabel);
                preparedStatement.setString(3, permissionName);
                preparedStatement.setInt(4, 3);
                preparedStatement.execute();
                System.out.println(String.format("Add permission %s.Update", permissionName));
            }

            if (!have(permissionName + ".Read", connection)) {
                preparedStatement = connection.prepareStatement(sql);
                preparedStatement.setString(1, permissionName + ".Read");
                // The Read row takes its label from the R format, e.g. the default gives View.
                permissionLabel = String.format(r,permissionName);
                preparedStatement.setString(2, permissionLabel);
                preparedStatement.setString(3, permissionName);
                preparedStatement.setInt(4, 4);
                preparedStatement.execute();
                System.out.println(String.format("Add permission %s.Read", permissionName));
            }
        }
    }

    /**
     * Returns true when at least one row has this id. It runs on the caller's connection, so no
     * extra connection is opened.
     */
    private boolean have(String name, Connection connection) throws SQLException {

        String sql = "SELECT id FROM " + permissionTable + " WHERE id=?";

        boolean have = false;
        try(PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, name);
            try(ResultSet resultSet = preparedStatement.executeQuery()){
                while (resultSet.next()) {
                    have = true;
                }
            }
        }
        return have;
    }
}
