/*
 * Produces source text from FreeMarker templates, driven by the metadata of one caller-supplied
 * JDBC connection that is never closed here. list enumerates tables and views with their remarks.
 * data builds a GenData model for one table, with names derived from the table name and one
 * ViewEntity per column. generator renders a template from the classpath folder mgp against that
 * model, and zip renders several templates into one ZIP whose folders follow the table path.
 */
package net.belvotra.mgp;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;

public class Gen {

    private Connection connection;

    /**
     * Counter seeded with the current epoch seconds; each data call takes the current value and
     * then increments it, so models built by one Gen get distinct codes.
     */
    private long code = 0;

    public Gen(Connection connection) {
        this.connection = connection;
        code = System.currentTimeMillis() / 1000;
    }

    public List<GenTableInfo> list() throws IOException, SQLException, TemplateException {
        List<GenTableInfo> list = new ArrayList<>();
        DatabaseMetaData metaData = connection.getMetaData();
        //获取库下所有需要映射的表
        try (ResultSet rs = metaData.getTables(null, null, "%", new String[]{"TABLE", "VIEW"})) {

            // Catalog and schema are null, so the tables and views of every catalog and schema the
            // driver reports are listed.
            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                String remarks = rs.getString("REMARKS");
                list.add(new GenTableInfo(tableName, remarks));
            }

        }

        return list;
    }

    public GenData data(String tb) throws IOException, SQLException, TemplateException {

        Date now = new Date();

        GenData data = new GenData();

        String modelName = PluginUtil.snakeToPascal(tb);
        // For table sys_user, tablePath is sys/user and funId is sys.user.
        String tablePath = tb.replace("_", "/");

        data.setTime(now);
        data.setTimeStamp(now.getTime() / 1000);
        data.setModelName(modelName);
        data.setTableName(tb);
        data.setTablePath(tablePath);
        data.setFunId(tablePath.replace("/", "."));
        data.setCode(code++);

        DatabaseMetaData metaData = connection.getMetaData();
        // Only this table of the connection's catalog: "_" and "%" in the name are escaped, so
        // they match themselves.
        String escape = metaData.getSearchStringEscape();
        String pattern = tb.replace("_", escape + "_").replace("%", escape + "%");

        // A blank result falls back to the model name.
        try (ResultSet rs = metaData.getTables(connection.getCatalog(), null, pattern, new String[]{"TABLE", "VIEW"})) {

            // If several rows match, the remarks of the last row are kept.
            while (rs.next()) {
                String remarks = rs.getString("REMARKS");
                data.setDescription(remarks);
            }

        }

        if (StringUtils.isBlank(data.getDescription())) data.setDescription(modelName);

        // Column indexes start at 0, because the counter is incremented before each use, and they
        // follow the order in which getColumns returns the columns.
        int index = -1;


        List<ViewEntity> entities = new ArrayList<>();

        try (ResultSet rs = metaData.getColumns(connection.getCatalog(), null, pattern, "%")) {

            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");
                String columnType = rs.getString("TYPE_NAME");
                String columnRemarks = rs.getString("REMARKS");
                String defValue = rs.getString("COLUMN_DEF");

                String isAutoincrement = rs.getString("IS_AUTOINCREMENT");

                index++;

                ViewEntity entity = new ViewEntity();
                entity.setIndex(index);
                entity.setName(columnName);
                entity.setCamelName(PluginUtil.snakeToCamel(columnName));
                entity.setGetter("get" + PluginUtil.snakeToPascal(columnName));
                entity.setDataType(columnType);
                if (StringUtils.isBlank(columnRemarks)) {
                    entity.setRemark(columnName);
                } else {
                    entity.setRemark(columnRemarks.trim());
                }


                // Auto-increment columns and columns without a non-blank default get a null value;
                // otherwise the raw COLUMN_DEF text is kept.
                if ("YES".equals(isAutoincrement)) {
                    entity.setValue(null);
                } else if (StringUtils.isNotBlank(defValue)) {
                    entity.setValue(defValue);
                } else {
                    entity.setValue(null);
                }

                entities.add(entity);

            }

        }

        data.setColumns(entities);

        return data;
    }

    public void generator(OutputStream outputStream, String tb, String view) throws IOException, SQLException, TemplateException {


        GenData data = data(tb);

        generator(outputStream, data, view);
    }

    private void generator(OutputStream outputStream, GenData data, String view) throws IOException, SQLException, TemplateException {

        //模板引擎加载,代目录结构发生改变后需要更改此处
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_23);
        // Templates are looked up under mgp/ on this class's classpath, so view is a path relative
        // to that folder.
        cfg.setClassLoaderForTemplateLoading(this.getClass().getClassLoader(), "mgp");
        cfg.setDefaultEncoding("UTF-8");

        Template template = cfg.getTemplate(view);

        // The whole output is rendered into memory before any byte is written, so a template error
        // writes nothing to outputStream.
        try (StringWriter out = new StringWriter()) {
            template.process(data, out);
            out.flush();
            outputStream.write(out.getBuffer().toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Builds the whole archive in memory and copies it to outputStream only once the ZIP is
     * complete.
     */
    public void zip(OutputStream outputStream, String table, String[] views) throws IOException, SQLException, TemplateException {

        GenData data = data(table);
        String dirs = "";

        try (ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream(8192)) {

            try (ZipOutputStream zos = new ZipOutputStream(arrayOutputStream)) {


                String tablePath = data.getTablePath();

                String[] paths = tablePath.split("/");

                // One directory entry per path level, e.g. sys/user gives sys/ and sys/user/; each
                // view is then stored under the deepest folder, such as sys/user/ followed by the
                // view name.
                for (int i = 0; i < paths.length; i++) {
                    dirs += paths[i] + "/";
                    zos.putNextEntry(new ZipEntry(dirs));
                }

                for (String view : views) {
                    zos.putNextEntry(new ZipEntry(dirs + view));
                    // The entry stays open while generator writes into zos; the next putNextEntry
                    // or the close of zos ends it.
                    generator(zos, data, view);
                }

                zos.flush();

            }

            // Runs after the inner try has closed zos, which writes the ZIP's central directory
            // into the buffer.
            arrayOutputStream.writeTo(outputStream);
        }
    }
}
