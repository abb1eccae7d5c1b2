/*
 * Generates one Spring REST controller source file per introspected table as a MyBatis Generator
 * plugin, built from plugin properties and per-table overrides. validate reads the plugin-wide
 * settings into fields: which actions to emit, their operation remarks, the request binding style,
 * paging, and the column sets to skip or stamp with the current date. initialized then resolves
 * the target project and the service and controller packages for each table.
 * contextGenerateAdditionalJavaFiles derives the model, service and controller names into fields
 * and builds the class through generateController. The generated file is handed back only if the
 * table does not opt out and the target can be written. All of this state lives in instance
 * fields, so generation depends on validate and initialized having run first.
 */
package net.belvotra.mgp.v1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.belvotra.mgp.PluginUtil;

import org.apache.commons.lang3.StringUtils;
import org.mybatis.generator.api.GeneratedJavaFile;
import org.mybatis.generator.api.IntrospectedColumn;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.api.dom.java.Field;
import org.mybatis.generator.api.dom.java.FullyQualifiedJavaType;
import org.mybatis.generator.api.dom.java.JavaVisibility;
import org.mybatis.generator.api.dom.java.Method;
import org.mybatis.generator.api.dom.java.Parameter;
import org.mybatis.generator.api.dom.java.TopLevelClass;
import org.mybatis.generator.internal.util.StringUtility;
import org.mybatis.generator.internal.util.messages.Messages;
import org.mybatis.generator.logging.Log;
import org.mybatis.generator.logging.LogFactory;

/**
 * 自动生成Controller
 */
@SuppressWarnings({"Duplicates", "unused"})
public class ControllerPlugin extends PluginAdapter {

    // Source folder for the generated file; it defaults to src/main/java and can be replaced per
    // table by controllerProject in initialized.
    private String targetProject;
    private String servicePackage;
    private String controllerPackage;
    // Prefix and suffix wrapped around the model name to form the service class name, for example
    // "" + "User" + "Service".
    private String servicePrefix;
    private String serviceSuffix;
    // When set, the generated controller gets an overriding getter that returns the injected
    // service typed as this interface.
    private String superServiceInterface;
    /**
     * controller功能
     */
    private String superController;
    // recordType, modelName, model, serviceName and controllerName are overwritten for each table
    // in generateAdditionalJavaFiles before generateController reads them.
    private String recordType;
    private String modelName;
    // Action flags are only ever set to true from the actions property, never reset, so they apply
    // to every table.
    private boolean actionAdd;
    private boolean actionInfo;
    private boolean actionEdit;
    private boolean actionDel;
    private boolean actionList;
    // String.format patterns filled with the table remarks to build each @ApiOperation text.
    private String actionRemarkAdd;
    private String actionRemarkInfo;
    private String actionRemarkEdit;
    private String actionRemarkDel;
    private String actionRemarkList;
    private FullyQualifiedJavaType model;
    private String serviceName;
    private String controllerName;
    private String resultInfoName;
    private String resultListName;
    // Exactly one of these three flags is true after validate; query mode is the fallback for any
    // other or missing requestModel value.
    private boolean isRequestBody;
    private boolean isRequestModel;
    private boolean isRequestQuery;
    /**
     * 额外配置
     */
    private boolean pageHelperDisabled = false;
    // Sets of actual database column names taken from comma-separated properties without trimming,
    // so an entry with a leading space does not match.
    private Set<String> ignoreFieldsToAddSet = new HashSet<>();
    private Set<String> ignoreFieldsToEditSet = new HashSet<>();
    private Set<String> setDateFieldsToAddSet = new HashSet<>();
    private Set<String> setDateFieldsToEditSet = new HashSet<>();
    private Log log;

    // Called per table, so table-level controllerProject, servicePackage and controllerPackage
    // properties take precedence over the plugin-wide values only for that table; blank overrides
    // are ignored.
    public void initialized(IntrospectedTable introspectedTable) {
        log = LogFactory.getLog(this.getClass());

        // 基础配置 //////////////////////////////////////////////////////////////
        targetProject = properties.getProperty("targetProject", "src/main/java");
        String controllerProject = introspectedTable.getTableConfiguration().getProperty("controllerProject");
        if (StringUtils.isNotBlank(controllerProject)) {
            targetProject = controllerProject;
        }
        servicePackage = properties.getProperty("servicePackage", "system.service");
        String sp = introspectedTable.getTableConfiguration().getProperty("servicePackage");
        if (StringUtils.isNotBlank(sp)) {
            servicePackage = sp;
        }

        // Controller生成 ///////////////////////////////////////////////////////
        controllerPackage = properties.getProperty("controllerPackage", "web.controller");
        String cp = introspectedTable.getTableConfiguration().getProperty("controllerPackage");
        if (StringUtils.isNotBlank(cp)) {
            controllerPackage = cp;
        }
    }

    /**
     * 此方法的调用为本插件被加载之后，所有参数已经拿到，可以对其做一些有用的操作或者校验
     */
    public boolean validate(List<String> warnings) {
        // valid collects missing required properties as warnings, while a malformed actionRemarks
        // aborts at once with false.
        boolean valid = true;

        // 基础配置 //////////////////////////////////////////////////////////////
        // 目标project
        if (!StringUtility.stringHasValue(properties.getProperty("targetProject"))) {
            warnings.add(Messages.getString("ValidationError.18", "MapperConfigPlugin", "targetProject"));
            valid = false;
        }

        // Controller生成 ////////////////////////////////////////////////
        // 必选配置
        if (!StringUtility.stringHasValue(properties.getProperty("controllerPackage"))) {
            warnings.add(Messages.getString("ValidationError.18", "MapperConfigPlugin", "controllerPackage"));
            valid = false;
        }
        // 可选配置
        servicePrefix = properties.getProperty("servicePrefix");
        // Blank or missing values become empty strings so the service name concatenation never
        // inserts "null".
        servicePrefix = StringUtility.stringHasValue(servicePrefix) ? servicePrefix : "";
        serviceSuffix = properties.getProperty("serviceSuffix", "Service");
        serviceSuffix = StringUtility.stringHasValue(serviceSuffix) ? serviceSuffix : "";
        superServiceInterface = properties.getProperty("superServiceInterface");
        superController = properties.getProperty("superController");
        resultInfoName = properties.getProperty("resultInfo", "framework.vo.ResultInfo");
        resultListName = properties.getProperty("resultList", "framework.vo.ResultList");
        // Matching is case-insensitive, so "requestbody" also selects body binding; any other
        // value, including none, selects query parameters.
        String requestModel = properties.getProperty("requestModel");
        isRequestBody = "RequestBody".equalsIgnoreCase(requestModel);
        isRequestModel = "ModelAttribute".equalsIgnoreCase(requestModel);
        isRequestQuery = !(isRequestBody || isRequestModel);
        //方法生成
        String _actions = properties.getProperty("actions");
        // Each comma-separated token must match exactly; unknown or padded tokens such as " info"
        // are ignored silently.
        if (!StringUtils.isEmpty(_actions)) {
            for (String n : _actions.split(",")) {
                if ("add".equals(n)) {
                    actionAdd = true;
                }
                if ("info".equals(n)) {
                    actionInfo = true;
                }
                if ("edit".equals(n)) {
                    actionEdit = true;
                }
                if ("del".equals(n)) {
                    actionDel = true;
                }
                if ("list".equals(n)) {
                    actionList = true;
                }
            }
        }
        // Without actionRemarks the English defaults apply; with it, exactly five entries are
        // required in the order add, info, edit, del, list, matching the assignments below.
        String _remarks = properties.getProperty("actionRemarks");
        if (StringUtils.isEmpty(_remarks)) {
            actionRemarkAdd = "Add %s";
            actionRemarkInfo = "View %s";
            actionRemarkEdit = "Update %s";
            actionRemarkDel = "Delete %s";
            actionRemarkList = "List %s";
        } else {
            String[] remarks = _remarks.split(",");
            if (remarks.length != 5) {
                warnings.add("Error: actionRemarks member must equal 5,order add,info,edit,del,list");
                return false;
            }
            actionRemarkAdd = remarks[0];
            actionRemarkInfo = remarks[1];
            actionRemarkEdit = remarks[2];
            actionRemarkDel = remarks[3];
            actionRemarkList = remarks[4];
        }
        // 分页
        pageHelperDisabled = "0".equals(properties.getProperty("pageHelperEnable"));
        // 额外配置
        String ignoreFieldsToAdd = properties.getProperty("ignoreFieldsToAdd", "");
        String ignoreFieldsToEdit = properties.getProperty("ignoreFieldsToEdit", "");
        String setDateFieldsToAdd = properties.getProperty("setDateFieldsToAdd", "");
        String setDateFieldsToEdit = properties.getProperty("setDateFieldsToEdit", "");
        // addAll accumulates into the existing sets, so calling validate again keeps earlier
        // entries.
        ignoreFieldsToAddSet.addAll(Arrays.asList(ignoreFieldsToAdd.split(",")));
        ignoreFieldsToEditSet.addAll(Arrays.asList(ignoreFieldsToEdit.split(",")));
        setDateFieldsToAddSet.addAll(Arrays.asList(setDateFieldsToAdd.split(",")));
        setDateFieldsToEditSet.addAll(Arrays.asList(setDateFieldsToEdit.split(",")));

        return valid;
    }

    // The exception is printed and then rethrown, so the generator still sees the failure after
    // the trace is logged.
    public List<GeneratedJavaFile> contextGenerateAdditionalJavaFiles(IntrospectedTable introspectedTable) {
        List<GeneratedJavaFile> answer = new ArrayList<>();
        try {
            this.generateAdditionalJavaFiles(introspectedTable, answer);
            return answer;
        } catch (Exception exception) {
            exception.printStackTrace();
            throw exception;
        }
    }

    private void generateAdditionalJavaFiles(IntrospectedTable introspectedTable, List<GeneratedJavaFile> answer) {
        recordType = introspectedTable.getBaseRecordType();
        // Takes the simple name after the last dot; for "com.example.model.User" this gives
        // "User", and a name with no dot is kept whole because lastIndexOf returns -1.
        modelName = recordType.substring(recordType.lastIndexOf(".") + 1);
        model = new FullyQualifiedJavaType(recordType);

        // With the defaults and model User this yields "system.service.UserService"; the
        // controller becomes "web.controller.UserController".
        serviceName = servicePackage + "." + servicePrefix + modelName + serviceSuffix;
        // Controller路径
        controllerName = controllerPackage.concat(".").concat(modelName).concat("Controller");
        // The file is built before the opt-out check so its path can appear in the skip warnings.
        GeneratedJavaFile controllerFile = generateController(introspectedTable);
        String controller = introspectedTable.getTableConfigurationProperty("controller");
        // A table property controller=no skips the file; otherwise PluginUtil.canWrite decides,
        // and a rejected file is left untouched with a warning saying it already exists.
        if ("no".equals(controller)) {
            log.warn(PluginUtil.canonicalPath(controllerFile) + " skip create because controller configured to no");
        } else if (PluginUtil.canWrite(controllerFile)) {
            answer.add(controllerFile);
        } else {
            log.warn(PluginUtil.canonicalPath(controllerFile) + " is exists, skip create, you can delete it and regenerate");
        }
    }

    // Builds the whole controller class: imports and class annotations first, then the injected
    // service field, the optional service getter, and each enabled action in the order add, del,
    // edit, info, list.
    private GeneratedJavaFile generateController(IntrospectedTable introspectedTable) {
        FullyQualifiedJavaType controller = new FullyQualifiedJavaType(controllerName);
        TopLevelClass clazz = new TopLevelClass(controller);
        clazz.setVisibility(JavaVisibility.PUBLIC);
        // Quotes are removed because the table remarks are placed inside string literals.
        String remarks = StringUtils.remove(introspectedTable.getRemarks(), '"');

        // 导入包
        clazz.addImportedType(model);
        clazz.addImportedType(new FullyQualifiedJavaType("org.springframework.web.bind.annotation.*"));
        clazz.addAnnotation("@RestController");
        // The base request path is derived from the aliased runtime table name through
        // PluginUtil.modelToPath.
        clazz.addAnnotation("@RequestMapping(\"/" + PluginUtil.modelToPath(introspectedTable.getAliasedFullyQualifiedTableNameAtRuntime()) + "\")");
        clazz.addImportedType(new FullyQualifiedJavaType("io.swagger.annotations.*"));
        clazz.addImportedType(new FullyQualifiedJavaType(resultInfoName));
        clazz.addImportedType(new FullyQualifiedJavaType(resultListName));
        if (!pageHelperDisabled) {
            clazz.addImportedType(new FullyQualifiedJavaType("com.github.pagehelper.PageInfo"));
            clazz.addImportedType(new FullyQualifiedJavaType("java.util.List"));
        }

        // The @Api tag uses the quote-stripped table remarks, falling back to the model simple
        // name when the table has no remarks.
        if (!StringUtils.isEmpty(introspectedTable.getRemarks())) {
            clazz.addAnnotation("@Api(tags = \"" + remarks + "\")");
        } else {
            clazz.addAnnotation("@Api(tags = \"" + modelName + "\")");
        }


        // superController is added as a super interface parameterized with the model simple name,
        // e.g. "BaseController<User>", along with an import of the record type.
        if (StringUtility.stringHasValue(superController)) {
            clazz.addImportedType(new FullyQualifiedJavaType(superController));
            clazz.addImportedType(new FullyQualifiedJavaType(recordType));
            FullyQualifiedJavaType superInterface = new FullyQualifiedJavaType(superController + "<" + modelName + ">");
            clazz.addSuperInterface(superInterface);
        }

        // 注入service
        FullyQualifiedJavaType service = new FullyQualifiedJavaType(serviceName);
        clazz.addImportedType(service);
        // The field name is PluginUtil.firstCharToLowCase applied to the service simple name, such
        // as UserService; every generated body calls the service through this name.
        String serviceFieldName = PluginUtil.firstCharToLowCase(serviceName.substring(serviceName.lastIndexOf(".") + 1));
        Field serviceField = new Field(serviceFieldName, new FullyQualifiedJavaType(serviceName));
        clazz.addImportedType(new FullyQualifiedJavaType(serviceName));
        clazz.addImportedType(new FullyQualifiedJavaType("org.springframework.beans.factory.annotation.Autowired"));
        serviceField.addAnnotation("@Autowired");
        serviceField.setVisibility(JavaVisibility.PRIVATE);
        clazz.addField(serviceField);

        // service方法
        if (StringUtility.stringHasValue(superServiceInterface)) {
            // The getter is named "get" plus the service suffix, e.g. getService, and returns the
            // super service simple name typed with the model, e.g. BaseService<User>, so
            // superServiceInterface must be a fully qualified name for the import to resolve.
            Method method = new Method("get" + serviceSuffix);
            method.addAnnotation("@Override");
            String simpleSuperServiceName = superServiceInterface.substring(superServiceInterface.lastIndexOf(".") + 1);
            FullyQualifiedJavaType methodReturnType = new FullyQualifiedJavaType(simpleSuperServiceName + "<" + modelName + ">");
            method.setReturnType(methodReturnType);
            method.addBodyLine("return " + serviceFieldName + ";");
            method.setVisibility(JavaVisibility.PUBLIC);
            clazz.addImportedType(new FullyQualifiedJavaType(superServiceInterface));
            clazz.addMethod(method);
        }

        // 请求参数表示
        String requestModel = "";
        if (isRequestModel) {
            requestModel = "ModelAttribute";
        }
        if (isRequestBody) {
            requestModel = "RequestBody";
        }

        if (actionAdd) {
            Method method = new Method("add");
            // Each @ApiOperation is emitted only when both the remark pattern and the table
            // remarks are non-empty; with pattern "Add %s" and remarks "User" the text is "Add
            // User".
            if (!StringUtils.isEmpty(actionRemarkAdd) && !StringUtils.isEmpty(introspectedTable.getRemarks())) {
                method.addAnnotation("@ApiOperation(\"" + String.format(actionRemarkAdd, remarks) + "\")");
            }
            method.addAnnotation("@PostMapping(\"/add\")");
            method.setVisibility(JavaVisibility.PUBLIC);

            String keyName = null;
            IntrospectedColumn keyColumn = null;
            // Only a single-column primary key is handled; keyName then becomes a getter
            // expression such as "param.getId()" for property id, while composite or missing keys
            // leave keyColumn and keyName null.
            if (introspectedTable.getPrimaryKeyColumns().size() == 1) {
                // 有一个主键才进行处理，联合主键需要手动处理
                keyColumn = introspectedTable.getPrimaryKeyColumns().get(0);
                String kn = String.valueOf(keyColumn.getJavaProperty().charAt(0)).toUpperCase() + keyColumn.getJavaProperty().substring(1);
                keyName = "param.get" + kn + "()";
            }
            // In query mode every column not listed in ignoreFieldsToAdd becomes an optional
            // @RequestParam of the column's Java type, copied into a new model through its setter;
            // for property userName the body line is "param.setUserName(userName);".
            if (isRequestQuery) {
                method.addBodyLine(modelName + " param = new " + modelName + "();");
                for (IntrospectedColumn column : introspectedTable.getAllColumns()) {
                    if (this.ignoreFieldsToAddSet.contains(column.getActualColumnName())) {
                        continue;
                    }
                    String field = column.getJavaProperty();
                    Parameter parameter = new Parameter(column.getFullyQualifiedJavaType(), field);
                    parameter.addAnnotation("@ApiParam(name = \"" + field + "\", value = \"" + columnRemark(column) + "\", required = false)");
                    parameter.addAnnotation("@RequestParam(value = \"" + field + "\", required = false)");
                    method.addParameter(parameter);

                    String property = String.valueOf(field.charAt(0)).toUpperCase() + field.substring(1);
                    method.addBodyLine("param.set" + property + "(" + field + ");");
                }
            } else {
                if (introspectedTable.getPrimaryKeyColumns().size() == 1) {
                    method.addParameter(new Parameter(new FullyQualifiedJavaType(modelName), "param", "@" + requestModel));
                } else {
                    method.addParameter(new Parameter(new FullyQualifiedJavaType(modelName), "param", "@" + requestModel));
                }
            }

            // Columns listed in setDateFieldsToAdd get their setter called with the shared now
            // value, after any request values have been copied, so the date overrides them.
            for (IntrospectedColumn column : introspectedTable.getAllColumns()) {
                if (this.setDateFieldsToAddSet.contains(column.getActualColumnName())) {
                    String field = column.getJavaProperty();
                    String property = String.valueOf(field.charAt(0)).toUpperCase() + field.substring(1);
                    method.addBodyLine("param.set" + property + "(now);");
                }
            }
            // Inserted at index 0 so that now is declared before any setter uses it; the check
            // looks at the set size, not at matched columns, so the declaration is emitted
            // whenever the set has any entry.
            if (setDateFieldsToAddSet.size() > 0) {
                method.addBodyLine(0, "java.util.Date now = new java.util.Date();");
            }

            // With a single key the response carries the key value read from param after the
            // service add call; otherwise it carries the add count returned by the service.
            if (introspectedTable.getPrimaryKeyColumns().size() == 1) {
                method.setReturnType(new FullyQualifiedJavaType("ResultInfo<" + keyColumn.getFullyQualifiedJavaType().getShortName() + ">"));
                method.addBodyLine(new FullyQualifiedJavaType("Integer") + " added = " + serviceFieldName + ".add(param);");
                method.addBodyLine(new FullyQualifiedJavaType("ResultInfo<" + keyColumn.getFullyQualifiedJavaType().getShortName() + ">") + " info = new ResultInfo<>(" + keyName + ");");
            } else {
                method.setReturnType(new FullyQualifiedJavaType("ResultInfo<Integer>"));
                method.addBodyLine(new FullyQualifiedJavaType("Integer") + " added = " + serviceFieldName + ".add(param);");
                method.addBodyLine(new FullyQualifiedJavaType("ResultInfo<Integer>") + " info = new ResultInfo<>(added);");
            }
            method.addBodyLine("return info;");
            clazz.addMethod(method);
        }

        if (actionDel) {
            Method method = new Method("del");
            if (!StringUtils.isEmpty(actionRemarkDel) && !StringUtils.isEmpty(introspectedTable.getRemarks())) {
                method.addAnnotation("@ApiOperation(\"" + String.format(actionRemarkDel, remarks) + "\")");
            }
            method.addAnnotation("@PostMapping(\"/del\")");
            method.setVisibility(JavaVisibility.PUBLIC);

            method.setReturnType(new FullyQualifiedJavaType("ResultInfo<Integer>"));
            clazz.addImportedType(new FullyQualifiedJavaType("java.util.List"));
            // The ids list is typed by the first primary key column, so a table without primary
            // key columns makes get(0) throw IndexOutOfBoundsException during generation.
            method.addParameter(new Parameter(new FullyQualifiedJavaType("List<" + introspectedTable.getPrimaryKeyColumns().get(0).getFullyQualifiedJavaType().getShortName() + ">"), "ids", "@RequestParam(\"ids\")"));
            method.addBodyLine(new FullyQualifiedJavaType("Integer") + " deleted = " + serviceFieldName + ".deleteByIds(ids);");
            method.addBodyLine(new FullyQualifiedJavaType("ResultInfo<Integer>") + " info = new ResultInfo<>(deleted);");
            method.addBodyLine("return info;");

            clazz.addMethod(method);
        }

        // Edit mirrors add: query mode copies every column not in ignoreFieldsToEdit, date columns
        // come from setDateFieldsToEdit, and the response holds the count returned by
        // service.update.
        if (actionEdit) {
            Method method = new Method("edit");
            if (!StringUtils.isEmpty(actionRemarkEdit) && !StringUtils.isEmpty(introspectedTable.getRemarks())) {
                method.addAnnotation("@ApiOperation(\"" + String.format(actionRemarkEdit, remarks) + "\")");
            }
            method.addAnnotation("@PostMapping(\"/edit\")");
            method.setVisibility(JavaVisibility.PUBLIC);

            method.setReturnType(new FullyQualifiedJavaType("ResultInfo<Integer>"));
            if (isRequestQuery) {
                method.addBodyLine(modelName + " param = new " + modelName + "();");
                for (IntrospectedColumn column : introspectedTable.getAllColumns()) {
                    if (this.ignoreFieldsToEditSet.contains(column.getActualColumnName())) {
                        continue;
                    }
                    String field = column.getJavaProperty();
                    Parameter parameter = new Parameter(column.getFullyQualifiedJavaType(), field);
                    parameter.addAnnotation("@ApiParam(name=\"" + field + "\", value=\"" + columnRemark(column) + "\", required = false)");
                    parameter.addAnnotation("@RequestParam(value = \"" + field + "\", required = false)");
                    method.addParameter(parameter);

                    String property = String.valueOf(field.charAt(0)).toUpperCase() + field.substring(1);
                    method.addBodyLine("param.set" + property + "(" + field + ");");
                }
            } else {
                method.addParameter(new Parameter(new FullyQualifiedJavaType(modelName), "param", "@" + requestModel));
            }

            // The current date is written after request values, so these columns always carry the
            // server time on edit.
            for (IntrospectedColumn column : introspectedTable.getAllColumns()) {
                if (this.setDateFieldsToEditSet.contains(column.getActualColumnName())) {
                    String field = column.getJavaProperty();
                    String property = String.valueOf(field.charAt(0)).toUpperCase() + field.substring(1);
                    method.addBodyLine("param.set" + property + "(now);");
                }
            }
            if (setDateFieldsToEditSet.size() > 0) {
                method.addBodyLine(0, "java.util.Date now = new java.util.Date();");
            }

            method.addBodyLine(new FullyQualifiedJavaType("Integer") + " updated = " + serviceFieldName + ".update(param);");
            method.addBodyLine(new FullyQualifiedJavaType("ResultInfo<Integer>") + " info = new ResultInfo<>(updated);");
            method.addBodyLine("return info;");
            clazz.addMethod(method);
        }

        if (actionInfo) {
            Method method = new Method("info");
            if (!StringUtils.isEmpty(actionRemarkInfo) && !StringUtils.isEmpty(introspectedTable.getRemarks())) {
                method.addAnnotation("@ApiOperation(\"" + String.format(actionRemarkInfo, remarks) + "\")");
            }
            method.addAnnotation("@GetMapping(\"/info\")");
            method.setVisibility(JavaVisibility.PUBLIC);

            method.setReturnType(new FullyQualifiedJavaType("ResultInfo<" + model.getFullyQualifiedName() + ">"));
            // The id parameter takes the first primary key column's type and, like del, needs at
            // least one key column.
            method.addParameter(new Parameter(introspectedTable.getPrimaryKeyColumns().get(0).getFullyQualifiedJavaType(), "id", "@RequestParam(\"id\")"));
            method.addBodyLine(new FullyQualifiedJavaType(modelName) + " info = " + serviceFieldName + ".loadById(id);");
            method.addBodyLine("return new ResultInfo<>(info);");
            clazz.addMethod(method);
        }

        // Listing exists only with paging enabled, because its body depends on the PageInfo import
        // added earlier.
        if (!pageHelperDisabled) {
            if (actionList) {
                Method method = new Method("list");
                if (!StringUtils.isEmpty(actionRemarkList) && !StringUtils.isEmpty(introspectedTable.getRemarks())) {
                    method.addAnnotation("@ApiOperation(\"" + String.format(actionRemarkList, remarks) + "\")");
                }
                method.addAnnotation("@GetMapping(\"/list\")");
                method.setVisibility(JavaVisibility.PUBLIC);

                method.setReturnType(new FullyQualifiedJavaType("ResultList<" + modelName + ">"));
                // The model parameter has no annotation, so the generated code leaves its binding
                // to Spring's default; pageIndex and pageSize default to 1 and 10 and are passed
                // straight to the service list call.
                method.addParameter(new Parameter(new FullyQualifiedJavaType(modelName), "param"));
                method.addParameter(new Parameter(new FullyQualifiedJavaType("Integer"), "pageIndex", "@RequestParam(value = \"pageIndex\", defaultValue = \"1\")"));
                method.addParameter(new Parameter(new FullyQualifiedJavaType("Integer"), "pageSize", "@RequestParam(value = \"pageSize\", defaultValue = \"10\")"));
                method.addBodyLine(new FullyQualifiedJavaType("PageInfo<" + modelName + ">") + " info = " + serviceFieldName + ".list(param, pageIndex, pageSize);");
                method.addBodyLine("return new ResultList<>(info);");

                clazz.addMethod(method);
            }
        }

        // The file targets the resolved project folder and uses the context's Java formatter, so
        // its output path follows targetProject and the controller package.
        GeneratedJavaFile gjf = new GeneratedJavaFile(clazz, targetProject, context.getJavaFormatter());
        return gjf;
    }

    // Falls back to the property name when the column has no remarks. Double quotes are removed,
    // and backslashes and line breaks escaped, because the text is placed inside an annotation
    // string literal.
    private String columnRemark(IntrospectedColumn column) {
        String remarks = column.getRemarks();
        // An empty remark falls back to the Java property name so every @ApiParam still has a
        // value.
        if (StringUtils.isEmpty(remarks)) {
            return column.getJavaProperty();
        }
        remarks = PluginUtil.literalText(remarks);
        return remarks;
    }
}
