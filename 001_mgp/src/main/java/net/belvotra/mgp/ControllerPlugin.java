/*
 * Generates a Spring REST controller source file for each introspected table as a MyBatis
 * Generator plugin. validate runs once and loads plugin-wide settings: result wrapper types,
 * request binding mode, enabled actions, operation remarks, paging and the field lists.
 * initialized then resolves per-table settings (target project, packages, model and service names,
 * optional DTO classes), and a table property overrides the plugin property.
 * contextGenerateAdditionalJavaFiles calls generateController, which builds a class with an
 * autowired service field and one handler per enabled action. Each handler delegates to the
 * service and wraps the result with R or L. The fields set by the two callbacks are the only state
 * they share, so generation relies on both having run first.
 */
package net.belvotra.mgp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
 * MyBatis controller generator plugin
 *
 */
public class ControllerPlugin extends PluginAdapter {
  /** Target project */
  private String targetProject;
  /** Service package route */
  private String servicePackage;
  /** Controller package route */
  private String controllerPackage;
  /** Service prefix */
  private String servicePrefix;
  /** Service suffix */
  private String serviceSuffix;
  /** Super service interface */
  private String superServiceInterface;
  /** Super controller class*/
  private String superController;
  /** Pojo class */
  private String recordType;
  /** Pojo name */
  private String modelName;
  /** Action configuration */
  private boolean actionAdd;
  /**
   * Like actionAdd, each flag is set only by validate from the actions list and decides whether
   * the matching handler is generated.
   */
  private boolean actionInfo;
  private boolean actionEdit;
  private boolean actionDel;
  private boolean actionList;
  /** Action annotation */
  private String actionRemarkAdd;
  /**
   * These are format templates with one %s that receives the table remarks. validate fills all
   * five, either from its defaults or from a five-entry actionRemarks property.
   */
  private String actionRemarkInfo;
  private String actionRemarkEdit;
  private String actionRemarkDel;
  private String actionRemarkList;

  /** Pagination plugin enable or disable */
  private boolean pageHelperDisabled = false;
  /** 添加参数,忽略掉的字段 */
  private Set<String> ignoreFieldsToAddSet = new HashSet<>();
  /** 修改参数,忽略掉的字段 */
  private Set<String> ignoreFieldsToEditSet = new HashSet<>();
  /** 添加参数,需要自动设置时间的字段 */
  private Set<String> setDateFieldsToAddSet = new HashSet<>();
  /** 修改参数,需要自动设置时间的字段 */
  private Set<String> setDateFieldsToEditSet = new HashSet<>();

  /**
   * Assigned in initialized, so generateAdditionalJavaFiles can log only after initialized has run
   * for the table.
   */
  private Log log;

  /**
   * 加载updateBody使用配置:默认不使用
   */
  private String loadUpdateBodyUse(IntrospectedTable introspectedTable) {
    // Returns no unless the table or plugin sets updateBodyUse. The edit handler calls updateBody
    // only when the value is yes, in any letter case.
    return this.loadConfig(introspectedTable, "updateBodyUse", "no");
  }

  /**
   * 加载配置：优先读取Table级配置
   */
  private String loadConfig(IntrospectedTable introspectedTable, String name, String defaultValue) {
    // A non-blank table property always wins. A blank one (empty or whitespace) falls through to
    // the plugin property and then to defaultValue.
    String value = introspectedTable.getTableConfiguration().getProperty(name);
    if (StringUtils.isBlank(value)) {
      value = this.properties.getProperty(name, defaultValue);
    }
    return value;
  }

  /**
   * Initialized properties
   */
  @Override
  public void initialized(IntrospectedTable introspectedTable) {
    log = LogFactory.getLog(this.getClass());

    // The add, del and info handlers read primary key columns, and del and info index the first
    // one, so a table without a key is rejected here.
    if (!introspectedTable.hasPrimaryKeyColumns()) {
      throw new RuntimeException("Generator table must include primary key");
    }
    // The plugin value or its default comes first, then the table's controllerProject overrides
    // it. The two packages below use the same two-step pattern.
    this.targetProject = properties.getProperty("targetProject", "src/main/java");

    // 获取table指定项目生成目录
    String controllerProject = introspectedTable.getTableConfiguration().getProperty("controllerProject");
    if (StringUtils.isNotBlank(controllerProject)) {
      this.targetProject = controllerProject;
    }

    this.servicePackage = properties.getProperty("servicePackage", "system.service");
    // 获取table指定service package
    String sp = introspectedTable.getTableConfiguration().getProperty("servicePackage");
    if (StringUtils.isNotBlank(sp)) {
      this.servicePackage = sp;
    }

    this.controllerPackage = properties.getProperty("controllerPackage", "web.controller");
    // 获取table指定controller package
    String cp = introspectedTable.getTableConfiguration().getProperty("controllerPackage");
    if (StringUtils.isNotBlank(cp)) {
      this.controllerPackage = cp;
    }

    // A missing servicePrefix becomes an empty string. serviceSuffix defaults to Service only when
    // absent; an empty configured value stays empty, which makes the super service getter plain
    // get.
    this.servicePrefix = properties.getProperty("servicePrefix");
    this.servicePrefix = StringUtility.stringHasValue(this.servicePrefix) ? this.servicePrefix : "";
    this.serviceSuffix = properties.getProperty("serviceSuffix", "Service");
    this.serviceSuffix = StringUtility.stringHasValue(this.serviceSuffix) ? this.serviceSuffix : "";
    this.superServiceInterface = properties.getProperty("superServiceInterface");
    this.superController = properties.getProperty("superController");

    this.recordType = introspectedTable.getBaseRecordType();
    // This is the simple class name after the last dot: com.acme.model.User gives User. It is used
    // in generated type names and as the {model} placeholder.
    this.modelName = this.recordType.substring(this.recordType.lastIndexOf(".") + 1);
    this.model = new FullyQualifiedJavaType(this.recordType);

    // PluginUtil derives both class names from the table. serviceName later supplies both the
    // imported service type and the field name.
    this.serviceName = PluginUtil.serviceName(introspectedTable, this.servicePackage, this.servicePrefix,
        this.serviceSuffix);
    this.controllerName = PluginUtil.controllerName(introspectedTable, this.controllerPackage);

    // 获取是否生成DTO,默认生成
    boolean dtoEnabled = true;
    // Only the exact value no disables DTOs for the table. Any other value, or none, keeps them
    // enabled.
    if ("no".equals(introspectedTable.getTableConfiguration().getProperty("dto"))) {
      dtoEnabled = false;
    }

    String dtoPackage = properties.getProperty("dtoPackage");
    String dtoMethod = properties.getProperty("dtoMethod");
    // Cleared for each table, so a table without DTOs does not use an earlier table's classes.
    this.modelMethods = null;

    // 如果DTO启用,并且dto package,dto method都有值得时候
    if (dtoEnabled && StringUtils.isNotBlank(dtoPackage) && StringUtils.isNotBlank(dtoMethod)) {

      // Exactly four comma-separated names are required, in the order add, edit, query, result.
      // For model User, {model}Add,{model}Edit,{model}Query,{model}Vo yields UserAdd, UserEdit,
      // UserQuery and UserVo before PluginUtil.packageName combines each with dtoPackage.
      String[] items = dtoMethod.split(",");
      if (items.length != 4) {
        throw new RuntimeException("dtoMethod and dtoPackage property configuration invalid");
      }

      this.modelMethods = new String[4];
      this.modelMethods[0] = items[0].replace("{model}", this.modelName);
      this.modelMethods[1] = items[1].replace("{model}", this.modelName);
      this.modelMethods[2] = items[2].replace("{model}", this.modelName);
      this.modelMethods[3] = items[3].replace("{model}", this.modelName);

      this.modelMethods[0] = PluginUtil.packageName(introspectedTable, dtoPackage, this.modelMethods[0]);
      this.modelMethods[1] = PluginUtil.packageName(introspectedTable, dtoPackage, this.modelMethods[1]);
      this.modelMethods[2] = PluginUtil.packageName(introspectedTable, dtoPackage, this.modelMethods[2]);
      this.modelMethods[3] = PluginUtil.packageName(introspectedTable, dtoPackage, this.modelMethods[3]);

      // The resolved names are also stored as attributes on the table under these four keys.
      introspectedTable.setAttribute("dtoMethodAdd", this.modelMethods[0]);
      introspectedTable.setAttribute("dtoMethodEdit", this.modelMethods[1]);
      introspectedTable.setAttribute("dtoMethodQuery", this.modelMethods[2]);
      introspectedTable.setAttribute("dtoMethodResult", this.modelMethods[3]);
    }
  }

  /**
   * Validate properties
   */
  @Override
  public boolean validate(List<String> warnings) {
    // Called once for the plugin, before any table. It both checks the configuration and loads the
    // plugin-wide settings that generateController reads.
    boolean valid = true;

    // A missing targetProject adds a warning and makes the result false, but parsing continues so
    // that later settings are still loaded.
    if (!StringUtility.stringHasValue(properties.getProperty("targetProject"))) {
      warnings.add(Messages.getString("ValidationError.18", "MapperConfigPlugin", "targetProject"));
      valid = false;
    }
    // These are fully qualified response wrapper names. Generated code uses the simple names
    // ResultInfo, ResultList, R and L, so a replacement must keep those simple names.
    this.resultInfoName = properties.getProperty("resultInfo", "framework.vo.ResultInfo");
    this.resultListName = properties.getProperty("resultList", "framework.vo.ResultList");
    this.resultR = properties.getProperty("resultR", "framework.vo.R");
    this.resultL = properties.getProperty("resultL", "framework.vo.L");

    String requestModel = properties.getProperty("requestModel");
    // Exactly one mode holds. RequestBody or ModelAttribute, in any case, selects annotated
    // binding; anything else, including an absent property, selects query mode, where add and edit
    // take one request parameter per column.
    this.isRequestBody = "RequestBody".equalsIgnoreCase(requestModel);
    this.isRequestModel = "ModelAttribute".equalsIgnoreCase(requestModel);
    this.isRequestQuery = !(this.isRequestBody || this.isRequestModel);

    // Actions to generate
    String actions = properties.getProperty("actions");
    // Entries are matched exactly, case-sensitively and without trimming, so add, info with a
    // space enables only add. Unknown entries are ignored.
    if (!StringUtils.isEmpty(actions)) {
      for (String action : actions.split(",")) {
        if ("add".equals(action)) {
          this.actionAdd = true;
        }
        if ("info".equals(action)) {
          this.actionInfo = true;
        }
        if ("edit".equals(action)) {
          this.actionEdit = true;
        }
        if ("del".equals(action)) {
          this.actionDel = true;
        }
        if ("list".equals(action)) {
          this.actionList = true;
        }
      }
    }

    String actionRemarks = properties.getProperty("actionRemarks");
    if (StringUtils.isEmpty(actionRemarks)) {
      this.actionRemarkAdd = "Add %s";
      this.actionRemarkInfo = "View %s";
      this.actionRemarkEdit = "Update %s";
      this.actionRemarkDel = "Delete %s";
      this.actionRemarkList = "List %s";
    } else {
      // Exactly five entries are required, in the order add, info, edit, del, list. Any other
      // count returns false at once and leaves paging and the field sets unparsed.
      String[] remarks = actionRemarks.split(",");
      if (remarks.length != 5) {
        warnings.add("Error: actionRemarks member must equal 5,order add,info,edit,del,list");
        return false;
      }
      this.actionRemarkAdd = remarks[0];
      this.actionRemarkInfo = remarks[1];
      this.actionRemarkEdit = remarks[2];
      this.actionRemarkDel = remarks[3];
      this.actionRemarkList = remarks[4];
    }

    // Only the exact value 0 disables paging. An absent or any other value keeps the list handler.
    this.pageHelperDisabled = "0".equals(properties.getProperty("pageHelperEnable"));

    String ignoreFieldsToAdd = properties.getProperty("ignoreFieldsToAdd", "");
    String ignoreFieldsToEdit = properties.getProperty("ignoreFieldsToEdit", "");
    String setDateFieldsToAdd = properties.getProperty("setDateFieldsToAdd", "");
    String setDateFieldsToEdit = properties.getProperty("setDateFieldsToEdit", "");

    // The sets hold database column names, since they are compared with getActualColumnName, not
    // Java property names. An empty property splits into a single empty-string entry.
    this.ignoreFieldsToAddSet.addAll(Arrays.asList(ignoreFieldsToAdd.split(",")));
    this.ignoreFieldsToEditSet.addAll(Arrays.asList(ignoreFieldsToEdit.split(",")));
    this.setDateFieldsToAddSet.addAll(Arrays.asList(setDateFieldsToAdd.split(",")));
    this.setDateFieldsToEditSet.addAll(Arrays.asList(setDateFieldsToEdit.split(",")));

    return valid;
  }

  @Override
  public List<GeneratedJavaFile> contextGenerateAdditionalJavaFiles(IntrospectedTable introspectedTable) {
    // Exceptions are printed and rethrown unchanged. Only unchecked exceptions can arrive here,
    // because generateAdditionalJavaFiles declares none.
    List<GeneratedJavaFile> answer = new ArrayList<GeneratedJavaFile>();
    try {
      generateAdditionalJavaFiles(introspectedTable, answer);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
    return answer;
  }

  /**
   * Generate additional java files (controller)
   */
  private void generateAdditionalJavaFiles(IntrospectedTable introspectedTable, List<GeneratedJavaFile> answer) {
    // The controller is built before the controller property is checked because the skip message
    // needs the file's canonical path.
    GeneratedJavaFile controllerFile = generateController(introspectedTable);

    // 是否生成控制器代码(默认生成)
    String controller = introspectedTable.getTableConfigurationProperty("controller");
    // Only the exact value no skips output. The table property is read directly, without the
    // plugin-level fallback that loadConfig provides.
    if ("no".equals(controller)) {
      log.warn(PluginUtil.canonicalPath(controllerFile) + " skip create because controller configured to no");
      return;
    }

    // The file is returned only when PluginUtil.canWrite accepts it. Otherwise an existing file is
    // left in place and a warning is logged.
    if (PluginUtil.canWrite(controllerFile)) {
      answer.add(controllerFile);
    } else {
      log.warn(PluginUtil.canonicalPath(controllerFile) + " is exists, skip create, you can delete it and regenerate");
    }
  }

  /**
   * Generate controller
   */
  private GeneratedJavaFile generateController(IntrospectedTable introspectedTable) {
    // Builds the class in memory from the fields set by validate and initialized. Handlers are
    // added in the fixed order add, del, edit, info, list, whatever order the actions property
    // uses.
    FullyQualifiedJavaType controller = new FullyQualifiedJavaType(this.controllerName);
    TopLevelClass clazz = new TopLevelClass(controller);
    clazz.setVisibility(JavaVisibility.PUBLIC);
    // Quotes are removed because the table remarks are placed inside string literals.
    String remarks = StringUtils.remove(introspectedTable.getRemarks(), '"');

    // model
    clazz.addImportedType(this.model);
    // All four DTO types are imported whenever DTOs are configured, even if only some actions use
    // them.
    if (this.modelMethods != null) {
      for (String s : this.modelMethods) {
        clazz.addImportedType(new FullyQualifiedJavaType(s));
      }
    }

    // @RestController
    clazz.addImportedType(new FullyQualifiedJavaType("org.springframework.web.bind.annotation.*"));
    clazz.addAnnotation("@RestController");
    // The base path is the aliased runtime table name converted by PluginUtil.modelToPath.
    clazz.addAnnotation(
        "@RequestMapping(\"/" + PluginUtil.modelToPath(introspectedTable.getAliasedFullyQualifiedTableNameAtRuntime())
            + "\")");

    // @Api(tag)
    clazz.addImportedType(new FullyQualifiedJavaType("io.swagger.annotations.*"));

    // Result types
    clazz.addImportedType(new FullyQualifiedJavaType(this.resultInfoName));
    clazz.addImportedType(new FullyQualifiedJavaType(this.resultListName));
    clazz.addImportedType(new FullyQualifiedJavaType(this.resultR));
    clazz.addImportedType(new FullyQualifiedJavaType(this.resultL));

    // PageInfo and List are needed by the list action, which exists only when paging is enabled.
    // The del action imports List itself.
    if (!this.pageHelperDisabled) {
      clazz.addImportedType(new FullyQualifiedJavaType("com.github.pagehelper.PageInfo"));
      clazz.addImportedType(new FullyQualifiedJavaType("java.util.List"));
    }

    // The tag uses the quote-stripped remarks and falls back to the model name when the table has
    // no remarks.
    if (!StringUtils.isEmpty(introspectedTable.getRemarks())) {
      clazz.addAnnotation("@Api(tags = \"" + remarks + "\")");
    } else {
      clazz.addAnnotation("@Api(tags = \"" + this.modelName + "\")");
    }

    // Super controller
    if (StringUtility.stringHasValue(this.superController)) {
      // The super controller is attached as a super interface parameterised with the model's
      // simple name, e.g. BaseController<User>.
      clazz.addImportedType(this.superController);
      clazz.addImportedType(this.recordType);
      FullyQualifiedJavaType superInterface = new FullyQualifiedJavaType(
          this.superController + "<" + this.modelName + ">");
      clazz.addSuperInterface(superInterface);
    }

    // Service
    FullyQualifiedJavaType service = new FullyQualifiedJavaType(this.serviceName);
    clazz.addImportedType(service);
    // The field name is the service's simple name with its first letter lowered: a service named
    // UserService gives userService. Every handler body calls the service through this name.
    String serviceFieldName = PluginUtil
        .firstCharToLowCase(this.serviceName.substring(this.serviceName.lastIndexOf(".") + 1));
    Field serviceField = new Field(serviceFieldName, new FullyQualifiedJavaType(this.serviceName));
    clazz.addImportedType(new FullyQualifiedJavaType(this.serviceName));
    clazz.addImportedType(new FullyQualifiedJavaType("org.springframework.beans.factory.annotation.Autowired"));
    serviceField.addAnnotation("@Autowired");
    serviceField.setVisibility(JavaVisibility.PRIVATE);
    clazz.addField(serviceField);

    // Super service method
    if (StringUtility.stringHasValue(this.superServiceInterface)) {
      // Emits get plus the suffix, e.g. getService, returning the autowired field typed as the
      // super service's simple name with the model, e.g. BaseService<User>. Because of @Override,
      // the generated class compiles only if a supertype declares this method.
      Method method = new Method("get" + this.serviceSuffix);
      method.addAnnotation("@Override");
      String simpleSuperServiceName = this.superServiceInterface
          .substring(this.superServiceInterface.lastIndexOf(".") + 1);
      FullyQualifiedJavaType methodReturnType = new FullyQualifiedJavaType(
          simpleSuperServiceName + "<" + this.modelName + ">");
      method.setReturnType(methodReturnType);
      method.addBodyLine("return " + serviceFieldName + ";");
      method.setVisibility(JavaVisibility.PUBLIC);
      clazz.addImportedType(this.superServiceInterface);
      clazz.addMethod(method);
    }

    // Used as @ plus this name on model or DTO parameters. It stays empty in query mode, where add
    // and edit bind columns individually.
    String requestModel = "";
    if (this.isRequestModel) {
      requestModel = "ModelAttribute";
    }
    if (this.isRequestBody) {
      requestModel = "RequestBody";
    }

    // Methods
    if (this.actionAdd) {
      Method method = new Method("add");
      // @ApiOperation is added only when both the template and the table remarks are non-empty.
      // Template Add %s with remarks Order table gives Add Order table.
      if (!StringUtils.isEmpty(this.actionRemarkAdd) && !StringUtils.isEmpty(introspectedTable.getRemarks())) {
        method.addAnnotation("@ApiOperation(\"" + String.format(this.actionRemarkAdd, remarks)
            + "\")");
      }

      method.addAnnotation("@PostMapping(\"/add\")");
      method.setVisibility(JavaVisibility.PUBLIC);

      String keyName = null;
      IntrospectedColumn keyColumn = null;
      // With a single key column the handler returns that key. For property id, keyName becomes
      // param.getId(), which is read after the service add call. keyColumn stays null otherwise
      // and is used only in the single-key branch.
      if (introspectedTable.getPrimaryKeyColumns().size() == 1) {
        keyColumn = introspectedTable.getPrimaryKeyColumns().get(0);
        String upperName = String.valueOf(keyColumn.getJavaProperty().charAt(0)).toUpperCase()
            + keyColumn.getJavaProperty().substring(1);
        keyName = "param.get" + upperName + "()";
      }

      if (isRequestQuery) {
        method.addBodyLine(this.modelName + " param = new " + this.modelName + "();");
        // Each column not named in ignoreFieldsToAdd becomes an optional request parameter plus a
        // setter call. Property userName yields parameter userName and
        // param.setUserName(userName).
        for (IntrospectedColumn column : introspectedTable.getAllColumns()) {
          if (this.ignoreFieldsToAddSet.contains(column.getActualColumnName())) {// 忽略添加
            continue;
          }
          String field = column.getJavaProperty();
          Parameter parameter = new Parameter(column.getFullyQualifiedJavaType(), field);
          parameter.addAnnotation(
              "@ApiParam(name = \"" + field + "\", value = \"" + columnRemark(column) + "\", required = false)");
          parameter.addAnnotation("@RequestParam(value = \"" + field + "\", required = false)");
          method.addParameter(parameter);

          String property = String.valueOf(field.charAt(0)).toUpperCase() + field.substring(1);
          method.addBodyLine("param.set" + property + "(" + field + ");");
        }
      } else {
        // With DTOs, the request binds to the add DTO and BeanUtils copies matching properties
        // into a new model. Later lines can therefore always use param.
        if (this.modelMethods != null) {
          clazz.addImportedType(new FullyQualifiedJavaType("org.springframework.beans.BeanUtils"));
          method.addParameter(
              new Parameter(new FullyQualifiedJavaType(this.modelMethods[0]), "add", "@" + requestModel));
          method.addBodyLine(this.modelName + " param = new " + this.modelName + "();");
          method.addBodyLine("BeanUtils.copyProperties(add, param);");
        } else {
          // Without DTOs, the model itself is bound as param, and the key count does not change
          // the parameter.
          if (introspectedTable.getPrimaryKeyColumns().size() == 1) {
            method.addParameter(
                new Parameter(new FullyQualifiedJavaType(this.modelName), "param", "@" + requestModel));
          } else {
            method.addParameter(
                new Parameter(new FullyQualifiedJavaType(this.modelName), "param", "@" + requestModel));
          }
        }
      }

      // Columns listed in setDateFieldsToAdd are overwritten with the current time after binding,
      // so client values for them are discarded.
      for (IntrospectedColumn column : introspectedTable.getAllColumns()) {
        if (this.setDateFieldsToAddSet.contains(column.getActualColumnName())) {// 设置日期对象
          String field = column.getJavaProperty();
          String property = String.valueOf(field.charAt(0)).toUpperCase() + field.substring(1);
          method.addBodyLine("param.set" + property + "(now);");
        }
      }

      if (this.setDateFieldsToAddSet.size() > 0) {
        // Inserted at body index 0 so that now is declared before the setter lines that use it.
        method.addBodyLine(0, "java.util.Date now = new java.util.Date();");
      }

      // The return type follows the key. One key column gives ResultInfo of the key's simple type,
      // e.g. ResultInfo<Long>. A composite key returns the Integer result of add.
      if (introspectedTable.getPrimaryKeyColumns().size() == 1) {
        method.setReturnType(
            new FullyQualifiedJavaType("ResultInfo<" + keyColumn.getFullyQualifiedJavaType().getShortName() + ">"));
        method.addBodyLine(serviceFieldName + ".add(param);");
        method.addBodyLine("return R.ok(" + keyName + ");");
      } else {
        method.setReturnType(new FullyQualifiedJavaType("ResultInfo<Integer>"));
        method.addBodyLine(
            new FullyQualifiedJavaType("Integer") + " added = " + serviceFieldName + ".add(param);");
        method.addBodyLine("return R.ok(added);");
      }
      clazz.addMethod(method);
    }

    if (this.actionDel) {
      Method method = new Method("del");
      if (!StringUtils.isEmpty(this.actionRemarkDel) && !StringUtils.isEmpty(introspectedTable.getRemarks())) {
        method.addAnnotation("@ApiOperation(\"" + String.format(this.actionRemarkDel, remarks)
            + "\")");
      }
      method.addAnnotation("@PostMapping(\"/del\")");
      method.setVisibility(JavaVisibility.PUBLIC);
      clazz.addImportedType(new FullyQualifiedJavaType("java.util.List"));
      method.setReturnType(new FullyQualifiedJavaType("ResultInfo<Integer>"));
      // ids is a required request parameter typed only by the first key column, e.g. List<Long>,
      // even when the table has a composite key.
      method.addParameter(
          new Parameter(
              new FullyQualifiedJavaType("List<"+introspectedTable.getPrimaryKeyColumns().get(0).getFullyQualifiedJavaType().getShortName()+">"),
              "ids", "@RequestParam(\"ids\")"));
      method.addBodyLine(new FullyQualifiedJavaType("Integer") + " deleted = " + serviceFieldName + ".deleteByIds(ids);");
      method.addBodyLine("return R.ok(deleted);");
      clazz.addMethod(method);
    }

    if (this.actionEdit) {
      Method method = new Method("edit");
      if (!StringUtils.isEmpty(this.actionRemarkEdit) && !StringUtils.isEmpty(introspectedTable.getRemarks())) {
        method.addAnnotation(
            "@ApiOperation(\"" + String.format(this.actionRemarkEdit, remarks) + "\")");
      }
      method.addAnnotation("@PostMapping(\"/edit\")");
      method.setVisibility(JavaVisibility.PUBLIC);
      method.setReturnType(new FullyQualifiedJavaType("ResultInfo<Integer>"));

      if (isRequestQuery) {
        // Uses the same per-column binding as add, but filtered by ignoreFieldsToEdit instead.
        method.addBodyLine(this.modelName + " param = new " + this.modelName + "();");

        for (IntrospectedColumn column : introspectedTable.getAllColumns()) {
          if (this.ignoreFieldsToEditSet.contains(column.getActualColumnName())) {// 忽略编辑
            continue;
          }
          String field = column.getJavaProperty();
          Parameter parameter = new Parameter(column.getFullyQualifiedJavaType(), field);
          parameter.addAnnotation(
              "@ApiParam(name=\"" + field + "\", value=\"" + columnRemark(column) + "\", required = false)");
          parameter.addAnnotation("@RequestParam(value = \"" + field + "\", required = false)");
          method.addParameter(parameter);

          String property = String.valueOf(field.charAt(0)).toUpperCase() + field.substring(1);
          method.addBodyLine("param.set" + property + "(" + field + ");");
        }
      } else {
        // Uses the edit DTO (second entry) as update and copies it into a fresh model.
        if (this.modelMethods != null) {
          clazz.addImportedType(new FullyQualifiedJavaType("org.springframework.beans.BeanUtils"));
          method.addParameter(
              new Parameter(new FullyQualifiedJavaType(this.modelMethods[1]), "update", "@" + requestModel));
          method.addBodyLine(this.modelName + " param = new " + this.modelName + "();");
          method.addBodyLine("BeanUtils.copyProperties(update, param);");
        } else {
          method.addParameter(
              new Parameter(new FullyQualifiedJavaType(this.modelName), "param", "@" + requestModel));
        }
      }

      for (IntrospectedColumn column : introspectedTable.getAllColumns()) {
        // Columns listed in setDateFieldsToEdit receive the same now value after binding.
        if (this.setDateFieldsToEditSet.contains(column.getActualColumnName())) {// 设置日期对象
          String field = column.getJavaProperty();
          String property = String.valueOf(field.charAt(0)).toUpperCase() + field.substring(1);
          method.addBodyLine("param.set" + property + "(now);");
        }
      }

      if (this.setDateFieldsToEditSet.size() > 0) {
        method.addBodyLine(0, "java.util.Date now = new java.util.Date();");
      }

      // 判断是否使用updateBody方法
      if ("yes".equalsIgnoreCase(this.loadUpdateBodyUse(introspectedTable))) {
        // Chooses between updateBody and update per table through loadUpdateBodyUse. Either result
        // is assigned to an Integer and returned through R.ok.
        method.addBodyLine(new FullyQualifiedJavaType("Integer") + " updated = " + serviceFieldName + ".updateBody(param);");
      } else {
        method.addBodyLine(new FullyQualifiedJavaType("Integer") + " updated = " + serviceFieldName + ".update(param);");
      }

      method.addBodyLine("return R.ok(updated);");
      clazz.addMethod(method);
    }

    if (this.actionInfo) {
      Method method = new Method("info");
      if (!StringUtils.isEmpty(this.actionRemarkInfo) && !StringUtils.isEmpty(introspectedTable.getRemarks())) {
        method.addAnnotation(
            "@ApiOperation(\"" + String.format(this.actionRemarkInfo, remarks) + "\")");
      }
      method.addAnnotation("@GetMapping(\"/info\")");
      method.setVisibility(JavaVisibility.PUBLIC);

      List<IntrospectedColumn> primaryKeyColumns = introspectedTable.getPrimaryKeyColumns();
      // The DTO path uses the query and result DTOs (third and fourth entries). Each key column
      // becomes a required request parameter set on the query, and listQueryOne returns the result
      // DTO.
      if (this.modelMethods != null && primaryKeyColumns.size() > 0) {
        method.setReturnType(
            new FullyQualifiedJavaType("ResultInfo<" + new FullyQualifiedJavaType(this.modelMethods[3]).getShortName() + ">"));
        method.addBodyLine(
            new FullyQualifiedJavaType(this.modelMethods[2]).getShortName() + " query = new " + new FullyQualifiedJavaType(this.modelMethods[2]).getShortName() + "();");
        for (IntrospectedColumn keyColumn : primaryKeyColumns) {
          String field = keyColumn.getJavaProperty();
          method.addParameter(new Parameter(keyColumn.getFullyQualifiedJavaType(), field,
              "@RequestParam(\"" + field + "\")"));

          String property = String.valueOf(field.charAt(0)).toUpperCase() + field.substring(1);
          method.addBodyLine("query.set" + property + "(" + field + ");");
        }

        method.addBodyLine(new FullyQualifiedJavaType(this.modelMethods[3]).getShortName() + " info = " + serviceFieldName + ".listQueryOne(query);");
      } else {
        // Otherwise one required id parameter, typed by the first key column, is passed to
        // loadById and the model is returned.
        method.addParameter(new Parameter(introspectedTable.getPrimaryKeyColumns().get(0).getFullyQualifiedJavaType(), "id", "@RequestParam(\"id\")"));
        method.setReturnType(new FullyQualifiedJavaType("ResultInfo<" + this.model.getShortName() + ">"));
        method.addBodyLine(new FullyQualifiedJavaType(this.modelName) + " info = " + serviceFieldName + ".loadById(id);");
      }
      method.addBodyLine("return R.ok(info);");
      clazz.addMethod(method);
    }

    // The list handler needs PageInfo, so it is generated only when paging is enabled and list is
    // among the actions.
    if (!this.pageHelperDisabled && this.actionList) {
      Method method = new Method("list");
      if (!StringUtils.isEmpty(this.actionRemarkList) && !StringUtils.isEmpty(introspectedTable.getRemarks())) {
        method.addAnnotation(
            "@ApiOperation(\"" + String.format(this.actionRemarkList, remarks) + "\")");
      }
      method.addAnnotation("@GetMapping(\"/list\")");
      method.setVisibility(JavaVisibility.PUBLIC);

      if (this.modelMethods != null) {
        // In query mode the DTO parameter has no annotation, so Spring binds it from request
        // parameters. In the other modes it gets the configured annotation.
        method.addParameter(this.isRequestQuery ? new Parameter(new FullyQualifiedJavaType(this.modelMethods[2]), "param")
            : new Parameter(new FullyQualifiedJavaType(this.modelMethods[2]), "param", "@" + requestModel));
        method.setReturnType(
            new FullyQualifiedJavaType("ResultList<" + new FullyQualifiedJavaType(this.modelMethods[3]).getShortName() + ">"));
        method.addBodyLine(
            new FullyQualifiedJavaType("PageInfo<" + new FullyQualifiedJavaType(this.modelMethods[3]).getShortName() + ">")
                + " info = " + serviceFieldName + ".listQuery(param, pageIndex, pageSize);");
      } else {
        // Without DTOs, the model is an unannotated filter and the service's list method supplies
        // PageInfo of the model.
        method.setReturnType(new FullyQualifiedJavaType("ResultList<" + this.modelName + ">"));
        method.addParameter(new Parameter(new FullyQualifiedJavaType(this.modelName), "param"));
        method.addBodyLine(new FullyQualifiedJavaType("PageInfo<" + this.modelName + ">") + " info = "
            + serviceFieldName + ".list(param, pageIndex, pageSize);");
      }

      // Paging parameters follow the filter. A request without them gets page 1 and size 10.
      method.addParameter(new Parameter(new FullyQualifiedJavaType("Integer"), "pageIndex",
          "@RequestParam(value = \"pageIndex\", defaultValue = \"1\")"));
      method.addParameter(new Parameter(new FullyQualifiedJavaType("Integer"), "pageSize",
          "@RequestParam(value = \"pageSize\", defaultValue = \"10\")"));
      // The PageInfo is returned through L.ok, whereas add, del, edit and info use R.ok.
      method.addBodyLine("return L.ok(info);");
      clazz.addMethod(method);
    }

    // targetProject decides where the file is written, and the formatter comes from the generator
    // context.
    GeneratedJavaFile javaFile = new GeneratedJavaFile(clazz, this.targetProject, context.getJavaFormatter());
    return javaFile;
  }

  /**
   * 获取列注释
   */
  private String columnRemark(IntrospectedColumn column) {
    String remarks = column.getRemarks();
    // Empty remarks fall back to the Java property name so that @ApiParam always receives a value.
    if (StringUtils.isEmpty(remarks)) {
      return column.getJavaProperty();
    }
    // Quotes are removed, and backslashes and line breaks escaped, because the remark is placed
    // inside a string literal of the @ApiParam annotation.
    remarks = PluginUtil.literalText(remarks);
    return remarks;
  }

  /**
   * The type of the table's base record, set in initialized and imported into each controller.
   */
  private FullyQualifiedJavaType model;

  /**
   * Fully qualified service and controller class names, recomputed for each table in initialized.
   */
  private String serviceName;
  private String controllerName;
  /**
   * Response wrapper class names loaded in validate.
   */
  private String resultInfoName;
  private String resultListName;
  private String resultR;
  private String resultL;

  /**
   * Request binding mode set in validate. Exactly one of the three flags is true.
   */
  private boolean isRequestBody;
  private boolean isRequestModel;
  private boolean isRequestQuery;

  // DTO class names in order: add, edit, query, result
  private String[] modelMethods = null;
}
