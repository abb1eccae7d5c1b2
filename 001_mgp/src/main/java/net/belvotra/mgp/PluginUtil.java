/*
 * Static helpers for MyBatis Generator plugins: case and separator conversion of snake_case names,
 * existence checks and canonical paths for generated files, and builders for package and fully
 * qualified class names. The name builders share one rule through the table's "category" property.
 * A blank category adds the table name's part before its first underscore, if there is one. "no"
 * adds nothing. Any other value is added as a sub-package. getIndexColumns opens its own JDBC
 * connection from the context's configuration; every other method works only on its arguments.
 */
package net.belvotra.mgp;

import java.io.File;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.mybatis.generator.api.GeneratedFile;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.internal.JDBCConnectionFactory;

public class PluginUtil {
	
	/**
	 * 首字母转小写
	 */
	public static String firstCharToLowCase(String s) {
		// The string must be non-empty, since charAt(0) is read first. Example: "UserInfo" becomes
		// "userInfo".
		char[] c = new char[1];
		c[0] = s.charAt(0);
		String firstChar = new String(c);
		// Only ASCII A–Z is lowered; replaceFirst takes a regex, but a single uppercase letter has
		// no special meaning, and its first match is position 0.
		if (c[0] >= 'A' && c[0] <= 'Z') {
			return s.replaceFirst(firstChar, firstChar.toLowerCase());
		}
		return s;
	}

	/**
	 * Every underscore-separated segment must be non-empty, because substring(0, 1) is taken from
	 * each; split drops trailing empty segments, so a trailing underscore is allowed. Example:
	 * "USER_ROLE" becomes "UserRole".
	 */
	public static String snakeToPascal(String str) {
		StringBuilder sb = new StringBuilder();
		String[] arr = str.split("_");
		for (String s : arr) {
			sb.append(s.substring(0, 1).toUpperCase());
			sb.append(s.substring(1).toLowerCase());
		}
		return sb.toString();
	}

	public static String snakeToCamel(String str) {
		StringBuilder sb = new StringBuilder();
		String[] arr = str.split("_");
		// i only marks the first segment, which is lowered instead of capitalised. Example:
		// "USER_ROLE_ID" becomes "userRoleId".
		int i = 0;
		for (String s : arr) {
			if (i == 0) {
				sb.append(s.substring(0, 1).toLowerCase());
				i++;
			} else {
				sb.append(s.substring(0, 1).toUpperCase());
			}
			sb.append(s.substring(1).toLowerCase());
		}
		return sb.toString();
	}

	public static String modelToPath(String s) {
		// Example: "Member_Score" becomes "member/score".
		s = s.toLowerCase();
		s = s.replace("_", "/");
		return s;
	}

	public static String modelToName(String s) {
		// Example: "Member_Score" becomes "member.score".
		s = s.toLowerCase();
		s = s.replace("_", ".");
		return s;
	}

	public static boolean canWrite(GeneratedFile gf) {
		boolean canWrite = canWrite(gf.getTargetProject(), gf.getTargetPackage(), gf.getFileName());
		return canWrite;
	}

	public static boolean canWrite(String targetProject, String targetPackage,
			String fileName) {
		// The package becomes directories, e.g. "src/main/java", "a.b", "X.java" gives
		// src/main/java/a/b/X.java; the result is true only when nothing exists there.
		String fp = Paths.get(targetProject, targetPackage.replace(".", "/"), fileName).toString();
		if (new File(fp).exists()) {
			return false;
		}
		return true;
	}

	public static String canonicalPath(GeneratedFile gf) {
		return canonicalPath(gf.getTargetProject(), gf.getTargetPackage(), gf.getFileName());
	}

	@SneakyThrows
	public static String canonicalPath(String targetProject, String targetPackage, String fileName) {
		String fp = Paths.get(targetProject, targetPackage.replace(".", "/"), fileName).toString();
		String canonicalPath = new File(fp).getCanonicalPath();
		return canonicalPath;
	}

	public static String packageName(IntrospectedTable introspectedTable, String _package) {
		return packageName(introspectedTable, _package, null);
	}

	public static String packageName(IntrospectedTable introspectedTable, String _package, String className) {
		// Example: package "com.x.service" and table "member_score" with no category give
		// "com.x.service.member", and className "Foo" then adds ".Foo"; category "no" keeps
		// "com.x.service".
		String category = introspectedTable.getTableConfiguration().getProperty("category");
		if (StringUtils.isBlank(category)) {
			String f = firstWord(introspectedTable);
			if (f != null) {
				_package += "." + f;
			}
		} else if (!"no".equals(category)){
			_package += "." + category;
		}

		if (StringUtils.isNotBlank(className)) {
			return _package + "." + className;
		}
		return _package;
	}

	/**
	 * 生成service完整类名
	 */
	public static String serviceName(IntrospectedTable introspectedTable,
			String servicePackage, String servicePrefix, String serviceSuffix) {
		String category = introspectedTable.getTableConfiguration().getProperty("category");
		if (StringUtils.isBlank(category)) {
			String f = firstWord(introspectedTable);
			if (f != null) {
				servicePackage += "." + f;
			}
		} else if (!"no".equals(category)){
			servicePackage += "." + category;
		}
		// The model name is the simple name of the base record type. Example:
		// "com.x.model.MemberScore" with prefix "I" and suffix "Service" gives
		// "...IMemberScoreService".
		String recordType = introspectedTable.getBaseRecordType();
		String modelName = recordType.substring(recordType.lastIndexOf(".") + 1);
		String serviceName = servicePackage + "." + servicePrefix + modelName + serviceSuffix;
		return serviceName;
	}

	/**
	 * 生成serviceImpl完整类名,分包名插入到结尾的.Impl或.impl之前
	 */
	public static String serviceImplName(IntrospectedTable introspectedTable,
			String serviceImplPackage, String servicePrefix, String serviceSuffix) {
		String category = introspectedTable.getTableConfiguration().getProperty("category");
		if (StringUtils.isBlank(category)) {
			String f = firstWord(introspectedTable);
			if (f != null) {
				// ".Impl" and ".impl" are both five characters, so the sub-package goes in front
				// of them. Example: "com.x.service.impl" with table "member_score" gives
				// "com.x.service.member.impl".
				if (serviceImplPackage.endsWith(".Impl")) {
					serviceImplPackage = serviceImplPackage.substring(0, serviceImplPackage.length() - 5) + "." + f + ".Impl";
				} else if (serviceImplPackage.endsWith(".impl")) {
					serviceImplPackage = serviceImplPackage.substring(0, serviceImplPackage.length() - 5) + "." + f + ".impl";
				} else {
					serviceImplPackage += "." + f;
				}
			}
		} else if (!"no".equals(category)) {
			if (serviceImplPackage.endsWith(".Impl")) {
				serviceImplPackage = serviceImplPackage.substring(0, serviceImplPackage.length() - 5) + "." + category + ".Impl";
			} else if (serviceImplPackage.endsWith(".impl")) {
				serviceImplPackage = serviceImplPackage.substring(0, serviceImplPackage.length() - 5) + "." + category + ".impl";
			} else {
				serviceImplPackage += "." + category;
			}
		}
		String recordType = introspectedTable.getBaseRecordType();
		String modelName = recordType.substring(recordType.lastIndexOf(".") + 1);
		// "Impl" follows the suffix, e.g. "MemberScoreServiceImpl".
		String serviceImplName = serviceImplPackage + "." + servicePrefix + modelName + serviceSuffix + "Impl";
		return serviceImplName;
	}

	public static String controllerName(IntrospectedTable introspectedTable, String controllerPackage) {
		String category = introspectedTable.getTableConfiguration().getProperty("category");
		if (StringUtils.isBlank(category)) {
			String f = firstWord(introspectedTable);
			if (f != null) {
				controllerPackage += "." + f;
			}
		} else if (!"no".equals(category)){
			controllerPackage += "." + category;
		}
		String recordType = introspectedTable.getBaseRecordType();
		String modelName = recordType.substring(recordType.lastIndexOf(".") + 1);
		// Example: "com.x.web" with table "member_score" and model MemberScore gives
		// "com.x.web.member.MemberScoreController".
		String controllerName = controllerPackage.concat(".").concat(modelName).concat("Controller");
		return controllerName;
	}

	/**
	 * 获取表名第一个下划线前的部分,例如member_score则返回member,没有下划线则返回null
	 */
	private static String firstWord(IntrospectedTable introspectedTable) {
		// Uses the configured table name, not the runtime alias.
		String tableName = introspectedTable.getTableConfiguration().getTableName();
		String[] items = tableName.split("_");
		if (items.length > 1) {
			return items[0];
		}
		return null;
	}

	@SneakyThrows
	public static Set<String> getIndexColumns(IntrospectedTable introspectedTable) {
		Set<String> nameSet = new HashSet<>();
		// A new connection is opened and closed on every call.
		JDBCConnectionFactory jdbcConn = new JDBCConnectionFactory(introspectedTable.getContext().getJdbcConnectionConfiguration());
		try (Connection connection = jdbcConn.getConnection()) {
			DatabaseMetaData metaData = connection.getMetaData();
			String tableName = introspectedTable.getTableConfiguration().getTableName();
			// Null catalog and schema leave the lookup unnarrowed; unique=false returns columns of
			// non-unique indexes too, and the set keeps each column once even if it appears in
			// several indexes.
			try (ResultSet resultSet = metaData.getIndexInfo(null, null, tableName, false, false)) {
				while (resultSet.next()) {
					String columnName = resultSet.getString("COLUMN_NAME");
					nameSet.add(columnName);
				}
			}
		}
		return nameSet;
	}

	public static String nullDefault(String value, String _default) {
		// Only null is replaced; an empty string is returned unchanged.
		if (value == null) {
			return _default;
		}
		return value;
	}

	/**
	 * Remark text for a generated string literal: double quotes are removed, and backslashes and
	 * line breaks escaped.
	 */
	public static String literalText(String remarks) {
		// The order matters: backslashes are doubled before \r and \n are turned into escapes, so
		// the backslashes those escapes add are not doubled again. Example: a"b\ followed by a
		// newline becomes ab\\\n.
		return remarks.replace("\"", "").replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
	}

}
