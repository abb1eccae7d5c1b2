/*
 * A MyBatis Generator plugin that, for each introspected table, renders one FreeMarker template
 * (the plugin's "name" property) from a view directory into a file under "target", at a path built
 * from the table name. initialized delegates to doInitialized, which checks in order that the
 * target directory exists, that the table's "view" setting allows this template, that an existing
 * output may be overwritten, and that the template exists, before rendering. The template sees
 * four entries: view (model, table and path names), table and plugin (their properties) and
 * columns (one ViewEntity per column). validate rejects configurations missing "target" or "name".
 */
package net.belvotra.mgp.v1;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.belvotra.mgp.ViewEntity;

import lombok.SneakyThrows;
import org.codehaus.plexus.util.FileUtils;
import org.mybatis.generator.api.IntrospectedColumn;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.internal.util.StringUtility;
import org.mybatis.generator.internal.util.messages.Messages;
import org.mybatis.generator.logging.Log;
import org.mybatis.generator.logging.LogFactory;

public class ViewPlugin extends PluginAdapter {

    /**
     * Assigned at the start of initialized before any use; debug and info print to System.out
     * instead.
     */
    private Log log;

    @Override
    @SneakyThrows
    public void initialized(IntrospectedTable introspectedTable) {

        log = LogFactory.getLog(getClass());

        try {
            doInitialized(introspectedTable);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Rethrows after logging; @SneakyThrows lets the checked TemplateException or
            // IOException escape without a throws clause.
            throw e;
        }

    }

    private void doInitialized(IntrospectedTable introspectedTable) throws TemplateException, IOException {

        String name = properties.getProperty("name");                       //视图名
        String target = properties.getProperty("target");                   //输出目录
        String pPackage = properties.getProperty("package", "");  //package路径
        String pSuffix = properties.getProperty("suffix", "");              //生成文件后缀
        String pExtension = properties.getProperty("extension", "");        //生成文件扩展名

        // One trailing slash and one trailing backslash are each stripped at most once, so "tpl/"
        // becomes "tpl" and pView + "/" + name does not double the separator.
        String pView = properties.getProperty("view", "src/main/resources/mgp"); //视图所在目录
        pView = pView.trim();
        if (pView.endsWith("/"))
            pView = pView.substring(0, pView.length() - 1);
        if (pView.endsWith("\\"))
            pView = pView.substring(0, pView.length() - 1);

        String recordType = introspectedTable.getBaseRecordType();          //实体类全名
        // Takes the simple name, e.g. "com.x.User" gives "User"; with no dot lastIndexOf returns
        // -1 and the whole string is kept.
        String modelName = recordType.substring(recordType.lastIndexOf(".") + 1); //实体名
        String tableName = introspectedTable.getAliasedFullyQualifiedTableNameAtRuntime(); //表名
        // Each underscore becomes a directory level, e.g. "sys_user" gives "sys/user", so output
        // lands at target/sys/user/name.
        String tablePath = tableName.replace("_", "/");
        String outputPath = Paths.get(target, tablePath, name).toString();  //输出文件全名
        File viewFile = new File(pView + "/" + name);

        debug("tableName: " + tableName);
        debug("tablePath: " + tablePath);
        debug("recordType: " + recordType);
        debug("modelName: " + modelName);
        debug("outputPath: " + outputPath);

        // The target root is never created here; only directories beneath it are made later.
        File targetPath = Paths.get(target).toFile();
        if (!targetPath.exists()) {
            log.warn("skip create because no exist target path: " + targetPath.getCanonicalPath());
            return;
        }

        debug("view: " + introspectedTable.getTableConfiguration().getProperty("view"));
        // Table property "view": absent means render, "no" means skip, otherwise a comma list that
        // must contain this name exactly, since entries are not trimmed.
        if (introspectedTable.getTableConfiguration().getProperty("view") != null) {
            if ("no".equals(introspectedTable.getTableConfiguration().getProperty("view"))) {
                log.warn(viewFile.getCanonicalPath() + " skip create because plugin configured view is no");
                return;
            }
            String[] views = introspectedTable.getTableConfiguration().getProperty("view").split(",");
            Set<String> viewSet = new HashSet<>();
            viewSet.addAll(Arrays.asList(views));
            if (!viewSet.contains(name)) {
                log.warn(viewFile.getCanonicalPath() + " skip create because table configured view is no");
                return;
            }
        }

        // Table "viewOverride" takes precedence over the plugin "override": "all" always
        // overwrites, any other value is a comma list of names; the plugin flag only enables
        // overwriting when it is exactly "yes".
        if (new File(outputPath).exists()) {
            //覆盖

            boolean isOverride = false;
            if (introspectedTable.getTableConfiguration().getProperty("viewOverride") == null) {
                isOverride = "yes".equals(properties.getProperty("override", "no"));
            } else if ("all".equals(introspectedTable.getTableConfiguration().getProperty("viewOverride"))) {
                isOverride = true;
            } else {
                String[] viewOverrides = introspectedTable.getTableConfiguration().getProperty("viewOverride").split(",");
                Set<String> viewOverridesSet = new HashSet<>();
                viewOverridesSet.addAll(Arrays.asList(viewOverrides));
                isOverride = viewOverridesSet.contains(name);
            }

            if (!isOverride) {
                log.warn(Paths.get(outputPath).toFile().getCanonicalPath() + " is exists, skip create, you can delete it and regenerate");
                return;
            }
        }

        debug("view: " + viewFile.getCanonicalPath());
        // Checked after the skip rules, so a missing template is reported only for tables that
        // would otherwise be rendered.
        if (!viewFile.exists()) {
            log.error("view " + viewFile.getCanonicalPath() + " is not exists, skip create");
            return;
        }

        debug("tableMap");
        Map<String, Object> tableMap = new HashMap<>();
        Properties tableProperties = introspectedTable.getTableConfiguration().getProperties();
        // Keys are cast to String, so a non-String key would throw ClassCastException.
        tableProperties.forEach((key, value) -> {
            tableMap.put((String) key, value);
        });

        debug("pluginMap");
        Map<String, Object> pluginMap = new HashMap<>();
        properties.forEach((key, value) -> {
            pluginMap.put((String) key, value);
        });

        debug("viewMap");
        Map<String, Object> viewMap = new HashMap<>();
        viewMap.put("modelName", modelName);
        viewMap.put("recordType", recordType);
        viewMap.put("tableName", tableName);
        viewMap.put("tablePath", tablePath);
        viewMap.put("outputPath", outputPath);

        debug("entity");
        List<ViewEntity> entities = new ArrayList<>();
        List<IntrospectedColumn> allColumns = introspectedTable.getAllColumns();
        // Starts at -1 and is incremented first, so the first column gets index 0.
        int index = -1;
        for (IntrospectedColumn column : allColumns) {
            index++;

            ViewEntity entity = new ViewEntity();
            entity.setIndex(index);
            entity.setName(column.getActualColumnName());
            entity.setCamelName(column.getJavaProperty());
            // Upper-cases only the first character, e.g. "userName" gives "getUserName".
            entity.setGetter("get" + String.valueOf(column.getJavaProperty().charAt(0)).toUpperCase() + column.getJavaProperty().substring(1));

            entity.setDataType(column.getJdbcTypeName());
            // The remark falls back to the actual column name when remarks are null or blank.
            if (column.getRemarks() == null) {
                entity.setRemark(column.getActualColumnName());
            } else if (column.getRemarks().trim().equals("")) {
                entity.setRemark(column.getActualColumnName());
            } else {
                entity.setRemark(column.getRemarks().trim());
            }

            // Only string columns are quoted: a default of abc becomes "'abc'" and a null default
            // becomes "''"; other columns keep the raw default, which may be null.
            if (column.getFullyQualifiedJavaType().isPrimitive()) {
                entity.setValue(column.getDefaultValue());
            } else if (column.isStringColumn()) {
                if (column.getDefaultValue() == null) {
                    entity.setValue("''");
                } else {
                    entity.setValue("'" + column.getDefaultValue() + "'");
                }
            } else {
                entity.setValue(column.getDefaultValue());
            }

            entities.add(entity);
        }

        debug("view data");
        Map<String, Object> data = new HashMap<>();
        data.put("view", viewMap);
        data.put("table", tableMap);
        data.put("plugin", pluginMap);
        data.put("columns", entities);

        // Loading from the template's own directory lets getTemplate resolve it by file name
        // alone, and includes resolve relative to that directory.
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_23);
        cfg.setDirectoryForTemplateLoading(viewFile.getParentFile());
        cfg.setDefaultEncoding("UTF-8");

        try {
            debug("parent");
            // Missing intermediate directories, such as sys/user, are created before writing.
            File outputParent = new File(outputPath).getParentFile();
            if (!outputParent.exists()) {
                info("mkdirs: " + outputParent.getCanonicalPath());
                outputParent.mkdirs();
            }

            info("View " + viewFile.getCanonicalPath());
            Template template = cfg.getTemplate(viewFile.getName());
            // Rendering goes to memory first, so a template error throws before fileWrite and
            // leaves any existing output untouched.
            try (StringWriter out = new StringWriter()) {
                template.process(data, out);
                out.flush();
                FileUtils.fileWrite(new File(outputPath), "UTF-8", out.getBuffer().toString());
            }
        } catch (Exception e) {
            // Rethrown to initialized, which logs the exception again with its stack trace.
            log.error(e.toString());
            throw e;
        }

        info("Store " + new File(outputPath).getCanonicalPath());
    }

    @Override
    public boolean validate(List<String> warnings) {

        boolean valid = true;

        // Both properties are checked so that every missing one adds its own warning before false
        // is returned.
        if (!StringUtility.stringHasValue(properties.getProperty("target"))) {
            warnings.add(Messages.getString("ValidationError.18", this.getClass().getTypeName(), "target"));
            valid = false;
        }

        if (!StringUtility.stringHasValue(properties.getProperty("name"))) {
            warnings.add(Messages.getString("ValidationError.18", this.getClass().getTypeName(), "name"));
            valid = false;
        }

        return valid;
    }

    private void debug(String msg) {
        // Debug output appears only when the plugin property "debug" is exactly "yes".
        if ("yes".equals(properties.getProperty("debug", "no"))) {
            System.out.println("[DEBUG] " + msg);
        }
    }

    private void info(String msg) {
        System.out.println("[INFO] ViewPlugin " + msg);
    }

}
