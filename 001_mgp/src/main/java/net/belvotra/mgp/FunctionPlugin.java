/*
 * Registers five menu and permission rows (list, add, edit, delete, info) in a database table for
 * each table that MyBatis Generator introspects. validate reads and normalizes the plugin
 * properties into the fields before any table is handled. initialized then calls addFunction for
 * each table unless that table's property function is "no". addFunction opens its own JDBC
 * connection from the generator context and skips the table if a row with its list path already
 * exists. Otherwise it inserts the list row under functionPid, then the other four rows under the
 * list row's id.
 */
package net.belvotra.mgp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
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

/*
 * 数据库操作部分使用Connection，不优雅，需改进
 */
public class FunctionPlugin extends PluginAdapter {

    /**
     * One icon per row, in the order list, add, edit, delete, info; validate requires exactly five
     * entries, so icons[i] in addFunction stays in range.
     */
    private String[] icons;

    /**
     * Name patterns that each receive the table remarks through String.format: c for the add row,
     * r for info, u for edit, d for delete and f for the list row.
     */
    private String c;
    private String r;
    private String u;
    private String d;
    private String f;

    /**
     * Parent id of each table's list row; defaults to "-".
     */
    private String functionPid;

    //auth数据表
    private String functionTable;

    /**
     * Prefix of every fun_path; validate makes it start and end with "/".
     */
    private String contextPath;

    /**
     * Prefix of every fun_view, normalized the same way as contextPath.
     */
    private String viewPath;

    private Log log = LogFactory.getLog(getClass());

    @Override
    public boolean validate(List<String> warnings) {
        functionTable = properties.getProperty("functionTable");

        contextPath = properties.getProperty("contextPath", "/");
        viewPath = properties.getProperty("viewPath", "/");
        functionPid = properties.getProperty("functionPid", "-");

        // An explicitly empty property still becomes "-", because the getProperty default covers
        // only an absent key.
        if (StringUtils.isEmpty(functionPid)) functionPid = "-";
        if (functionTable == null || functionTable.trim().length() == 0) functionTable = "sys_func";
        // Order matters: a blank value first becomes "/" and only then are slashes added, so
        // "admin" becomes "/admin/" while "/" stays "/".
        if (contextPath.trim().length() == 0) contextPath = "/";
        if (!contextPath.endsWith("/")) contextPath = contextPath + "/";
        if (!contextPath.startsWith("/")) contextPath = "/" + contextPath;
        if (viewPath.trim().length() == 0) viewPath = "/";
        if (!viewPath.endsWith("/")) viewPath = viewPath + "/";
        if (!viewPath.startsWith("/")) viewPath = "/" + viewPath;

        c = properties.getProperty("C");
        r = properties.getProperty("R");
        u = properties.getProperty("U");
        d = properties.getProperty("D");
        f = properties.getProperty("F");

        // Defaults for absent or empty patterns; each has one %s for the remarks, so remarks
        // "User" gives "Add User".
        if (StringUtils.isEmpty(c)) c = "Add %s";
        if (StringUtils.isEmpty(r)) r = "View %s";
        if (StringUtils.isEmpty(u)) u = "%s Update";
        if (StringUtils.isEmpty(d)) d = "Delete %s";
        if (StringUtils.isEmpty(f)) f = "%s";

        String icons = properties.getProperty("icons", "el-icon-orange,el-icon-circle-plus,el-icon-edit," +
                "el-icon-remove,el-icon-view");
        // An empty property yields five empty icons; otherwise the comma list must split into
        // exactly five parts, so "a,b,c" adds a warning and validate returns false.
        if (icons.equals("")) this.icons = new String[]{"", "", "", "", ""};
        else this.icons = icons.split(",");
        if (this.icons.length != 5) {
            warnings.add("icons must exactly five elements");
            log.error("icons must exactly five elements");
            return false;
        }

        return true;
    }

    @Override
    @SneakyThrows
    public void initialized(IntrospectedTable introspectedTable) {
        log = LogFactory.getLog(getClass());

        // Setting the table configuration property function="no" opts that table out of row
        // creation.
        String noFunction = introspectedTable.getTableConfigurationProperty("function");
        if ("no".equals(noFunction)) {
            log.warn(introspectedTable.getFullyQualifiedTableNameAtRuntime() + " function skip create because function " +
                    "configured to no");
            return;
        }

        // Exceptions are printed and rethrown; @SneakyThrows lets the checked SQLException leave
        // this override, which declares none.
        try {
            addFunction(introspectedTable);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Uses the context's JDBC configuration when present, otherwise the connection factory
     * configured in the context; each call opens a new connection, which both callers close with
     * try-with-resources.
     */
    private Connection getConnection() throws SQLException {
        JDBCConnectionConfiguration jdbcConnectionConfiguration = context.getJdbcConnectionConfiguration();
        ConnectionFactory connectionFactory;
        if (jdbcConnectionConfiguration != null) {
            connectionFactory = new JDBCConnectionFactory(jdbcConnectionConfiguration);
        } else {
            connectionFactory = ObjectFactory.createConnectionFactory(context);
        }

        return connectionFactory.getConnection();
    }

    /**
     * Returns the highest order_num among rows with the given pid, or 0 when there are none,
     * because MAX over no rows yields NULL and getInt reads NULL as 0.
     */
    private int queryLastOrderNumber(String pid) throws SQLException {
        int lastOrderNum = 0;

        try (Connection connection = getConnection()) {
            String sql = "SELECT max(order_num) FROM " + functionTable + " WHERE pid=?";

            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setString(1, pid);
            try (ResultSet rs = preparedStatement.executeQuery()) {
                if (rs.next()) {
                    lastOrderNum = rs.getInt(1);
                }
            }
        }

        return lastOrderNum;
    }

    private void addFunction(
            IntrospectedTable introspectedTable
    ) throws SQLException {

        Date now = new Date();
        Instant future = Instant.parse("2021-01-01T00:00:00.00Z");

        try (Connection connection = getConnection()) {
            String recordType = introspectedTable.getBaseRecordType();
            //获取映射实例名称
            String modelName = recordType.substring(recordType.lastIndexOf(".") + 1);

            String remarks = introspectedTable.getRemarks();
            // The remarks feed the name patterns; without them the simple class name of the record
            // type is used, e.g. com.x.User gives User.
            if (StringUtils.isEmpty(remarks)) remarks = modelName;

            // Both the paths and the ids are derived from the aliased table name through
            // PluginUtil.
            String tablePath = PluginUtil.modelToPath(introspectedTable.getAliasedFullyQualifiedTableNameAtRuntime());
            String funId = PluginUtil.modelToName(introspectedTable.getAliasedFullyQualifiedTableNameAtRuntime());

            // The five arrays are parallel, indexed list, add, edit, delete, info; the list and
            // info rows both carry the Read permission.
            String[] permissions = {modelName + ".Read", modelName + ".Create", modelName + ".Update", modelName + ".Delete", modelName + ".Read"};
            String[] functions = {tablePath + "/list", tablePath + "/add", tablePath + "/edit", tablePath + "/del", tablePath + "/info"};
            String[] views = {tablePath + "/list", tablePath + "/add", tablePath + "/edit", tablePath + "/del", tablePath + "/info"};
            String[] ids = {funId + ".list", funId + ".add", funId + ".edit", funId + ".del", funId + ".info"};
            String[] names = {String.format(f, remarks), String.format(c, remarks), String.format(u, remarks),
                    String.format(d, remarks), String.format(r, remarks)};

            // A path becomes contextPath + tablePath + "/list", and a view becomes
            // viewPath + tablePath + "/list".
            for (int i = 0; i < functions.length; i++) {
                functions[i] = contextPath + functions[i];
                views[i] = viewPath + views[i];
            }

            String sql = "";

            //------------------------------------------------------------------------------------------------------------------
            //判断是否添加过
            sql = "SELECT id FROM " + functionTable + " WHERE fun_path=?";
            // Only the list row's fun_path is checked, so a table whose list row already exists
            // gets none of its five rows inserted again.
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setString(1, functions[0]);

            ResultSet rs = preparedStatement.executeQuery();
            if (rs.next()) {
                System.out.println("Add function " + functions[0] + " ignore because have created");
                return;
            }
            //-----------------------------------------------------------------------------------------------------------
            System.out.println("Add function " + tablePath);

            //插入语句
            sql = "";
            sql = sql + "INSERT INTO " + functionTable + " ";
            //1    2    3        4         5        6              7           8   9    10  11
            sql = sql + "(pid,name,order_num,fun_path,fun_type,permission_id,create_time,update_time,fun_view,icon,id)";
            sql = sql + "VALUES";
            sql = sql + "(?,  ?   ,?         ,?       ,?      ,?             ,?          ,? ,?,?, ?)";

            String pid = functionPid;
            // Rows for a new table go after the last sibling under functionPid: if the highest
            // existing order_num is 4, the list row gets 5.
            int orderNum = queryLastOrderNumber(functionPid);

            for (int i = 0; i < permissions.length; i++) {
                String id = ids[i];
                String name = names[i];
                orderNum++;
                String funPath = functions[i];
                String funView = views[i];
                // fun_type is 0 for the list row and 1 for the four rows below it.
                Integer funType = i == 0 ? 0 : 1;
                String permissionId = permissions[i];
                String icon = icons[i];

                addFunction(connection, sql, id, pid, name, orderNum, funPath, funView, funType, permissionId, icon);
                // the first entry is the parent of the remaining ones
                if (i == 0) {
                    // After the list row is inserted, pid switches to its id and numbering
                    // restarts, so add, edit, delete and info get order_num 1 to 4 under it.
                    orderNum = 0;
                    pid = id;
                }
            }

        }
    }

    /**
     * Binds the given values to the eleven placeholders of sql, whose column order must match
     * these indexes, and executes the insert; create_time and update_time get the same current
     * timestamp.
     */
    private void addFunction(Connection connection, String sql,
                             String id, String pid, String name, int orderNum, String funPath, String funView,
                             Integer funType, String permissionId, String icon)
            throws SQLException {

        Date now = new Date();

        PreparedStatement preparedStatement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);

        //1           ,2    3          ,4      ,5        6              7             8   9           ,10  11
        //(pid         ,name  order_num  fun_path fun_type permission_id  create_time  update_time ,fun_view,icon,id)
        //(?,  ?   ,?         ,?       ,?      ,?             ,?          ,? ,?,?, ?)

        preparedStatement.setString(1, pid);
        preparedStatement.setString(2, name);
        preparedStatement.setInt(3, orderNum);
        preparedStatement.setString(4, funPath);
        preparedStatement.setInt(5, funType);
        preparedStatement.setString(6, permissionId);
        preparedStatement.setTimestamp(7, new Timestamp(now.getTime()));
        preparedStatement.setTimestamp(8, new Timestamp(now.getTime()));
        preparedStatement.setString(9, funView);
        preparedStatement.setString(10, icon);
        preparedStatement.setString(11, id);

        preparedStatement.execute();
        ResultSet generatedKeys = preparedStatement.getGeneratedKeys();
        generatedKeys.next();

        System.out.println(String.format("Add function %s, %s", funPath, name));
    }

}
