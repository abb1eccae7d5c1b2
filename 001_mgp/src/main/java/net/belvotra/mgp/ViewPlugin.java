/*
 * MyBatis Generator plugin that renders one FreeMarker template per introspected table into a file
 * under a target directory. When the generator calls initialized for a table, the plugin reads its
 * properties. It decides from the group and override settings whether this table gets the view,
 * and gathers table, plugin and column data, including which columns belong to database indexes.
 * It then writes the processed template as UTF-8. Tables that are skipped are only logged as
 * warnings. Errors during rendering are logged and rethrown. validate only requires the target and
 * name properties.
 */
package net.belvotra.mgp;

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

import lombok.SneakyThrows;
import org.codehaus.plexus.util.FileUtils;
import org.codehaus.plexus.util.StringUtils;
import org.mybatis.generator.api.IntrospectedColumn;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.internal.util.StringUtility;
import org.mybatis.generator.internal.util.messages.Messages;
import org.mybatis.generator.logging.Log;
import org.mybatis.generator.logging.LogFactory;

public class ViewPlugin extends PluginAdapter {

	/**
	 * Assigned at the start of each initialized call, so it is null until the first table is
	 * handled.
	 */
	private Log log;

	@Override
	@SneakyThrows
	public void initialized(IntrospectedTable introspectedTable) {
		this.log = LogFactory.getLog(getClass());

		try {
			doInitialized(introspectedTable);
		} catch (Exception e) {
			// @SneakyThrows lets the checked TemplateException or IOException be rethrown without
			// a declaration.
			log.error(e.getMessage(), e);
			throw e;
		}
	}

	private void doInitialized(IntrospectedTable introspectedTable) throws TemplateException, IOException {
		// name is the template file in the view directory; nameAs optionally renames the output,
		// with {model} replaced by the model name; ignoreFields is a comma list of actual column
		// names.
		String name = properties.getProperty("name");
		String nameAs = properties.getProperty("nameAs", "");
		String target = properties.getProperty("target");
		String _package = properties.getProperty("package", "");
		String ignoreFields = properties.getProperty("ignoreFields", "");
		String viewBase = properties.getProperty("view", "src/main/resources/mgp");
		viewBase = viewBase.trim();
		// One trailing separator is dropped because the template path is later built as viewBase +
		// "/" + name.
		if (viewBase.endsWith("/")) {
			viewBase = viewBase.substring(0, viewBase.length()-1);
		}
		if (viewBase.endsWith("\\")) {
			viewBase = viewBase.substring(0, viewBase.length()-1);
		}
		if (StringUtils.isBlank(name)) {
			log.warn("please set name property to ViewPlugin");
			return;
		}

		String group = properties.getProperty("group", "");
		if (StringUtils.isBlank(group)) {
			log.warn("please set group property to ViewPlugin " + name);
			return;
		}

		Set<String> ignoreFieldsSet = new HashSet<>();
		// Entries match actual column names exactly; the default "" adds only an empty entry.
		for (String field : ignoreFields.split(",")) {
			ignoreFieldsSet.add(field);
		}

		String recordType = introspectedTable.getBaseRecordType();
		String modelName = recordType.substring(recordType.lastIndexOf(".") + 1);
		String tableName = introspectedTable.getAliasedFullyQualifiedTableNameAtRuntime();
		// Example: "member_score" gives "member/score".
		String tablePath = tableName.replace("_", "/");
		// With a package, the category rule picks the directory: package "admin" and table
		// "member_score" give admin/member; without a package, tablePath is used.
		if (StringUtils.isNotBlank(_package)) {
			_package = PluginUtil.packageName(introspectedTable, _package);
		}
		String middlePath = "";
		if (StringUtils.isNotBlank(_package)) {
			middlePath = _package.replace(".", "/");
		} else {
			middlePath = tablePath;
		}
		String outputPath = Paths.get(target, middlePath, name).toString();
		// Example: nameAs "{model}.html" with model MemberScore writes MemberScore.html in the
		// same directory.
		if (StringUtils.isNotBlank(nameAs)) {
			if (nameAs.indexOf("{model}") > -1) {
				outputPath = Paths.get(target, middlePath, nameAs.replace("{model}", modelName)).toString();
			} else {
				outputPath = Paths.get(target, middlePath, nameAs).toString();
			}
		}
		File viewFile = new File(viewBase + "/" + name);
		debug("tableName: " + tableName);
		debug("tablePath: " + tablePath);
		debug("recordType: " + recordType);
		debug("modelName: " + modelName);
		debug("outputPath: " + outputPath);
		// The target directory itself is never created; only the output's parent directories below
		// it are.
		File targetFile = Paths.get(target).toFile();
		if (!targetFile.exists()) {
			log.warn("skip create because no exist target path: " + targetFile.getCanonicalPath());
			return;
		}

		debug(group + ": " + introspectedTable.getTableConfiguration().getProperty(group));
		// A table property of "yes" or "no" decides. An unset table property follows the global
		// setting, where only "no" skips. Any other table value is a comma list of view names that
		// must include name.
		if (introspectedTable.getTableConfiguration().getProperty(group) == null && !"no".equals(context.getProperty(group))
				|| "yes".equals(introspectedTable.getTableConfiguration().getProperty(group))) {
			// pass
		} else if (introspectedTable.getTableConfiguration().getProperty(group) == null) {
			log.warn(introspectedTable.getAliasedFullyQualifiedTableNameAtRuntime() + " " + group + " " + name + " skip create because global configured no");
			return;
		} else if ("no".equals(introspectedTable.getTableConfiguration().getProperty(group))) {
			log.warn(introspectedTable.getAliasedFullyQualifiedTableNameAtRuntime() + " " + group + " " + name + " skip create because table configured no");
			return;
		} else {
			// Entries are not trimmed, so "list, edit" lists " edit" and does not match "edit".
			String[] views = introspectedTable.getTableConfiguration().getProperty(group).split(",");
			Set<String> viewSet = new HashSet<>();
			viewSet.addAll(Arrays.asList(views));
			if (!viewSet.contains(name)) {
				log.warn(introspectedTable.getAliasedFullyQualifiedTableNameAtRuntime() + " " + group + " " + name + " skip create because table configured is no");
				return;
			}
		}
		if (new File(outputPath).exists()) {
			// Only an existing output consults override: an unset table "viewOverride" defers to
			// the plugin's "override" being "yes", "all" always overwrites, and any other value is
			// a comma list of view names.
			boolean isOverride = false;
			if (introspectedTable.getTableConfiguration().getProperty("viewOverride") == null) {
				isOverride = "yes".equals(properties.getProperty("override", "no"));
			} else if ("all".equals(introspectedTable.getTableConfiguration().getProperty("viewOverride"))) {
				isOverride = true;
			} else {
				String[] overrides = introspectedTable.getTableConfiguration().getProperty("viewOverride").split(",");
				Set<String> overrideSet = new HashSet<>();
				overrideSet.addAll(Arrays.asList(overrides));
				isOverride = overrideSet.contains(name);
			}
			if (!isOverride) {
				log.warn(Paths.get(outputPath).toFile().getCanonicalPath() + " is exists, skip create, you can delete it and regenerate");
				return;
			}
		}
		debug("view: " + viewFile.getCanonicalPath());

		// The template's existence is checked only after every skip rule has passed.
		if (!viewFile.exists()) {
			log.error("view " + viewFile.getCanonicalPath() + " is not exists, skip create");
			return;
		}

		debug("tableMap");
		Map<String, Object> tableMap = new HashMap<>();
		Properties tableProperties = introspectedTable.getTableConfiguration().getProperties();
		// Table and plugin properties are copied whole and exposed to the template as "table" and
		// "plugin".
		tableProperties.forEach((k, v) -> tableMap.put((String) k, v));
		debug("pluginMap");
		Map<String, Object> pluginMap = new HashMap<>();
		this.properties.forEach((k, v) -> pluginMap.put((String) k, v));
		debug("viewMap");
		// The set is put in the map before it is filled, which works because the map holds the
		// reference; buildEntity later adds the fully qualified names of explicitly imported
		// column types.
		Set<String> javaSet = new HashSet<>();
		Map<String, Object> viewMap = new HashMap<>();
		viewMap.put("nameAs", nameAs);
		viewMap.put("modelName", modelName);
		viewMap.put("recordType", recordType);
		viewMap.put("tableName", tableName);
		viewMap.put("tablePath", tablePath);
		viewMap.put("outputPath", outputPath);
		viewMap.put("javaTypes", javaSet);
		viewMap.put("packageName", _package);
		debug("entity");
		List<ViewEntity> entities = new ArrayList<>();
		List<ViewEntity> indexEntities = new ArrayList<>();
		Set<String> indexColumns = PluginUtil.getIndexColumns(introspectedTable);
		List<IntrospectedColumn> allColumns = introspectedTable.getAllColumns();

		// index counts ignored columns too, so entities keep their original positions. Example:
		// columns id, name, created with name ignored get 0 and 2.
		int index = -1;
		for (IntrospectedColumn column : allColumns) {
			index += 1;
			if (ignoreFieldsSet.contains(column.getActualColumnName())) {
				continue;
			}
			ViewEntity entity = this.buildEntity(index, column, javaSet);
			entities.add(entity);
			if (indexColumns.contains(column.getActualColumnName())) {
				// The index list holds the same entity objects as the column list.
				indexEntities.add(entity);
			}
		}

		debug("view data");
		Map<String, Object> data = new HashMap<>();
		data.put("table", tableMap);
		data.put("remark", introspectedTable.getRemarks());
		data.put("plugin", pluginMap);
		data.put("columns", entities);
		data.put("indexs", indexEntities);
		data.putAll(viewMap);
		List<IntrospectedColumn> primaryKeyColumns = introspectedTable.getPrimaryKeyColumns();
		// only the first primary key column is exposed as "key"
		for (IntrospectedColumn column : primaryKeyColumns) {
			// The key entity always gets index 0 whatever its column position; a table without a
			// primary key gets no "key" entry.
			ViewEntity entity = this.buildEntity(0, column, javaSet);
			data.put("key", entity);
			break;
		}

		// 生成代码
		Configuration cfg = new Configuration(Configuration.VERSION_2_3_23);
		// Templates load from the template's own directory, so includes resolve relative to it.
		cfg.setDirectoryForTemplateLoading(viewFile.getParentFile());
		cfg.setDefaultEncoding("UTF-8");
		try {
			debug("parent");
			File parentFile = new File(outputPath).getParentFile();
			if (!parentFile.exists()) {
				info("mkdirs: " + parentFile.getCanonicalPath());
				parentFile.mkdirs();
			}
			info("View " + viewFile.getCanonicalPath());
			Template template = cfg.getTemplate(viewFile.getName());
			// Rendering goes to memory first, so a failing template leaves an existing output file
			// untouched.
			try (StringWriter out = new StringWriter()) {
				template.process(data, out);
				out.flush();
				FileUtils.fileWrite(new File(outputPath), "UTF-8", out.getBuffer().toString());
			}
		} catch (Exception error) {
			// The error is logged here and again by initialized before it leaves.
			this.log.error(error.toString());
			throw error;
		}
		info("Store " + new File(outputPath).getCanonicalPath());
	}

	private ViewEntity buildEntity(int index, IntrospectedColumn column, Set<String> javaSet) {
		ViewEntity entity = new ViewEntity();
		entity.setIndex(index);
		entity.setName(column.getActualColumnName());
		entity.setCamelName(column.getJavaProperty());
		// Example: property "memberId" gives "getMemberId".
		entity.setGetter("get" + String.valueOf(column.getJavaProperty().charAt(0)).toUpperCase() + column.getJavaProperty().substring(1));
		entity.setDataType(column.getJdbcTypeName());
		// A null or blank remark falls back to the actual column name; other remarks are trimmed.
		if (column.getRemarks() == null) {
			entity.setRemark(column.getActualColumnName());
		} else if (column.getRemarks().trim().equals("")) {
			entity.setRemark(column.getActualColumnName());
		} else {
			entity.setRemark(column.getRemarks().trim());
		}
		entity.setType(column.getFullyQualifiedJavaType().getShortName());
		if (column.getFullyQualifiedJavaType().isExplicitlyImported()) {
			javaSet.add(column.getFullyQualifiedJavaType().getFullyQualifiedName());
		}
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
		// isTime is set only for java.util.Date; other date and time types are not flagged.
		if (column.getFullyQualifiedJavaType().getFullyQualifiedName().equals("java.util.Date")) {
			entity.setIsTime(1);
		}
		entity.setIsIncrement(column.isAutoIncrement() ? 1 : 0);

		return entity;
	}

    @Override
    public boolean validate(List<String> warnings) {
    	boolean valid = true;

    	// Adds the generator's standard missing-property message for each absent property, so both
    	// can be reported in one run.
    	if (!StringUtility.stringHasValue(properties.getProperty("target"))) {
    		warnings.add(Messages.getString("ValidationError.18", this.getClass().getTypeName(), "target")); //$NON-NLS-1$
    		valid = false;
    	}

    	if (!StringUtility.stringHasValue(properties.getProperty("name"))) {
    		warnings.add(Messages.getString("ValidationError.18", this.getClass().getTypeName(), "name")); //$NON-NLS-1$
    		valid = false;
    	}

        return valid;
    }

    /**
     * 调试信息开关
     */
    private void debug(String msg) {
        // Debug output is enabled by the plugin property debug="yes" and goes to standard output,
        // not to the generator log.
        if ("yes".equals(properties.getProperty("debug", "no"))) {
            System.out.println("[DEBUG] " + msg);
        }
    }

	private void info(String msg) {
		System.out.println("[INFO] ViewPlugin " + msg);
	}

}
