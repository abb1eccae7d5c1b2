/*
 * Extends MyBatis Generator so that, for each introspected table, it also emits a Spring service
 * interface and a matching implementation class. It adds list, listByIds and deleteByIds methods
 * to the generated mapper interface and adds the matching select and delete statements to the
 * mapper XML. validate copies the plugin properties into fields. For each table,
 * generateAdditionalJavaFiles first stores the model and service names in fields that
 * generateServiceInterface and generateServiceImpl then read, so those two must run after it.
 * Key-based methods and statements are added only when the table has a primary key, and the page
 * and first methods only while paging is on.
 */
package net.belvotra.mgp.v1;

import java.util.ArrayList;
import java.util.List;

import net.belvotra.mgp.PluginUtil;

import org.mybatis.generator.api.GeneratedJavaFile;
import org.mybatis.generator.api.IntrospectedColumn;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.api.dom.java.Field;
import org.mybatis.generator.api.dom.java.FullyQualifiedJavaType;
import org.mybatis.generator.api.dom.java.Interface;
import org.mybatis.generator.api.dom.java.JavaVisibility;
import org.mybatis.generator.api.dom.java.Method;
import org.mybatis.generator.api.dom.java.Parameter;
import org.mybatis.generator.api.dom.java.TopLevelClass;
import org.mybatis.generator.api.dom.xml.Attribute;
import org.mybatis.generator.api.dom.xml.Document;
import org.mybatis.generator.api.dom.xml.TextElement;
import org.mybatis.generator.api.dom.xml.XmlElement;
import org.mybatis.generator.codegen.mybatis3.MyBatis3FormattingUtilities;
import org.mybatis.generator.internal.util.StringUtility;
import org.mybatis.generator.internal.util.messages.Messages;

/**
 * @description: Service层插件，可生成Service接口和实现类<br>
 */
public class ServicePlugin extends PluginAdapter {
    /**
     * 生成对应文件的项目路径
     */
    private String targetProject;
    /**
     * 生成的Service接口存放包路径
     */
    private String servicePackage;
    /**
     * 生成的ServiceImpl实现类存放包路径
     */
    private String serviceImplPackage;
    /**
     * 生成的Service接口文件的前缀
     */
    private String servicePrefix;
    /**
     * 生成的Service接口文件,实现类的后缀
     */
    private String serviceSuffix;
    /**
     * 父类接口，泛型带model名称
     */
    private String superServiceInterface;
    /**
     * 父类实现，泛型带model名称
     */
    private String superServiceImpl;
    /**
     * Per-table values, overwritten by each generateAdditionalJavaFiles call and read by the two
     * generate methods; for a model com.x.model.User, recordType holds that full name and
     * modelName holds User.
     */
    private String recordType; // model全名
    private String modelName; // model类名
    private FullyQualifiedJavaType model;
    private String serviceName;
    private String serviceImplName;

    /**
     * True only when the pageHelperEnable property is exactly "0"; any other value, or none,
     * leaves paging on, so the page and first methods and the PageHelper imports are generated.
     */
    private boolean pageHelperDisabled = false;

    /**
     * Adds a warning and clears the result for each of targetProject, servicePackage and
     * serviceImplPackage that is absent or empty, but still copies every property into the fields
     * below regardless of the outcome.
     */
    @Override
    public boolean validate(List<String> warnings) {
        boolean valid = true;
        if (!StringUtility.stringHasValue(properties.getProperty("targetProject"))) {
            warnings.add(Messages.getString("ValidationError.18", "MapperConfigPlugin", "targetProject"));
            valid = false;
        }
        if (!StringUtility.stringHasValue(properties.getProperty("servicePackage"))) {
            warnings.add(Messages.getString("ValidationError.18", "MapperConfigPlugin", "servicePackage"));
            valid = false;
        }
        if (!StringUtility.stringHasValue(properties.getProperty("serviceImplPackage"))) {
            warnings.add(Messages.getString("ValidationError.18", "MapperConfigPlugin", "serviceImplPackage"));
            valid = false;
        }
        this.targetProject = properties.getProperty("targetProject");
        this.servicePackage = properties.getProperty("servicePackage");
        this.serviceImplPackage = properties.getProperty("serviceImplPackage");
        this.servicePrefix = properties.getProperty("servicePrefix");
        // An absent or empty prefix becomes "", so the name concatenation in
        // generateAdditionalJavaFiles does not insert the text null; the suffix is treated the
        // same way, while the two super types stay null when unset and are tested with
        // stringHasValue before use.
        this.servicePrefix = StringUtility.stringHasValue(servicePrefix) ? servicePrefix : "";
        this.serviceSuffix = properties.getProperty("serviceSuffix");
        this.serviceSuffix = StringUtility.stringHasValue(serviceSuffix) ? serviceSuffix : "";
        this.superServiceInterface = properties.getProperty("superServiceInterface");
        this.superServiceImpl = properties.getProperty("superServiceImpl");

        this.pageHelperDisabled = "0".equals(properties.getProperty("pageHelperEnable"));

        return valid;
    }

    /**
     * Called per table; collects the service interface and implementation built by
     * generateAdditionalJavaFiles. A RuntimeException is printed and then rethrown, so generation
     * still fails instead of returning a partial list.
     */
    @Override
    public List<GeneratedJavaFile> contextGenerateAdditionalJavaFiles(IntrospectedTable introspectedTable) {
        List<GeneratedJavaFile> answer = new ArrayList<GeneratedJavaFile>();
        try {
            generateAdditionalJavaFiles(introspectedTable, answer);
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            throw exception;
        }
        return answer;
    }

    // 重写Client方法
    @Override
    public boolean clientGenerated(Interface interfaze, TopLevelClass topLevelClass, IntrospectedTable introspectedTable) {
        // Adds list, listByIds and deleteByIds to the mapper interface only when the default
        // handling returned true; these are the method names the service implementation calls and
        // the statement ids the XML additions use.
        boolean generated = super.clientGenerated(interfaze, topLevelClass, introspectedTable);
        if (generated) {
            String recordType = introspectedTable.getBaseRecordType(); // model全名
            // Simple class name after the last dot, e.g. com.x.model.User gives User; with no dot
            // lastIndexOf returns -1 and the whole string is kept. These locals shadow the fields,
            // so this method does not depend on generateAdditionalJavaFiles having run.
            String modelName = recordType.substring(recordType.lastIndexOf(".") + 1);
            interfaze.addImportedType(new FullyQualifiedJavaType("java.util.List"));
            interfaze.addImportedType(new FullyQualifiedJavaType("org.apache.ibatis.annotations.Param"));
            Method method = null;

            // ============================新增方法===============================
            // list
            method = new Method("list");
            // Types are written with the simple model name, so the generated signature reads
            // List<User> and the parameter is a User used as a filter.
            method.setReturnType(new FullyQualifiedJavaType("List<" + modelName + ">"));
            method.addParameter(new Parameter(new FullyQualifiedJavaType(modelName), "param"));
            interfaze.addMethod(method);

            // Only the first key column is used below, so for a composite key the id list holds
            // values of that first column alone.
            if (introspectedTable.hasPrimaryKeyColumns()) {
                // listByIds
                method = new Method("listByIds");
                method.setReturnType(new FullyQualifiedJavaType("List<" + modelName + ">"));
                // The id element type is the first primary key column's Java type, e.g.
                // List<java.lang.Long>; a table without a key gets neither method.
                Parameter ids = new Parameter(new FullyQualifiedJavaType("List<" + introspectedTable.getPrimaryKeyColumns().get(0).getFullyQualifiedJavaType().getFullyQualifiedName() + ">"), "ids");
                // The name ids must match collection="ids" in the foreach of the listByIds and
                // deleteByIds statements added in sqlMapDocumentGenerated.
                ids.addAnnotation("@Param(\"ids\")");
                method.addParameter(ids);
                interfaze.addMethod(method);

                // deleteByIds
                method = new Method("deleteByIds");
                // deleteByIds returns the affected row count as Integer; its parameter is built
                // again with the same annotation instead of reusing the earlier Parameter object.
                method.setReturnType(new FullyQualifiedJavaType("java.lang.Integer"));
                ids = new Parameter(new FullyQualifiedJavaType("List<" + introspectedTable.getPrimaryKeyColumns().get(0).getFullyQualifiedJavaType().getFullyQualifiedName() + ">"), "ids");
                ids.addAnnotation("@Param(\"ids\")");
                method.addParameter(ids);
                interfaze.addMethod(method);
            }


        }
        return generated;
    }


    /**
     * Must run before the two generate methods because it sets the shared name fields they read;
     * the interface is built first and added to answer ahead of the implementation.
     */
    private void generateAdditionalJavaFiles(IntrospectedTable introspectedTable, List<GeneratedJavaFile> answer) {
        recordType = introspectedTable.getBaseRecordType(); // model全名
        modelName = recordType.substring(recordType.lastIndexOf(".") + 1); // model类名
        model = new FullyQualifiedJavaType(recordType);
        // Example: servicePackage com.x.service, prefix I, model User and suffix Service give
        // com.x.service.IUserService; with serviceImplPackage com.x.service.impl the class becomes
        // com.x.service.impl.UserServiceImpl, since the prefix is not part of the implementation
        // name and Impl is always appended.
        serviceName = servicePackage + "." + servicePrefix + modelName + serviceSuffix;
        serviceImplName = serviceImplPackage + "." + modelName + serviceSuffix + "Impl";
        // 生成服务层接口及实现类文件
        GeneratedJavaFile gjf = generateServiceInterface(introspectedTable);
        GeneratedJavaFile gjf2 = generateServiceImpl(introspectedTable);
        answer.add(gjf);
        answer.add(gjf2);
    }

    /**
     * Builds the public service interface whose signatures mirror the bodies generated in
     * generateServiceImpl; both must declare the same methods with the same parameters, or the
     * implementation will not compile against it.
     */
    private GeneratedJavaFile generateServiceInterface(IntrospectedTable introspectedTable) {
        FullyQualifiedJavaType service = new FullyQualifiedJavaType(serviceName);
        Interface serviceInterface = new Interface(service);
        serviceInterface.setVisibility(JavaVisibility.PUBLIC);
        // 泛型接口扩展
        if (StringUtility.stringHasValue(superServiceInterface)) {
            // The configured super interface is imported by full name and extended by simple name
            // with the model as type argument, e.g. com.x.BaseService becomes BaseService<User>.
            String superServiceInterfaceName = superServiceInterface.substring(superServiceInterface.lastIndexOf(".") + 1);
            serviceInterface.addImportedType(new FullyQualifiedJavaType(superServiceInterface));
            serviceInterface.addImportedType(new FullyQualifiedJavaType(recordType));
            serviceInterface.addSuperInterface(new FullyQualifiedJavaType(superServiceInterfaceName + "<" + modelName + ">"));
        }
        // import 分页
        if (!pageHelperDisabled) {
            // PageInfo is imported only when the page method that returns it is declared below.
            serviceInterface.addImportedType(new FullyQualifiedJavaType("com.github.pagehelper.PageInfo"));
        }
        serviceInterface.addImportedType(model);
        serviceInterface.addImportedType(new FullyQualifiedJavaType("java.util.List"));
        // 方法
        Method method = null;
        // ============================新增方法===============================
        // list
        method = new Method("list");
        method.setReturnType(new FullyQualifiedJavaType("List<" + modelName + ">"));
        method.addParameter(new Parameter(new FullyQualifiedJavaType(modelName), "param"));
        serviceInterface.addMethod(method);

        // page takes the filter object plus page index and size, and first returns a single model
        // for the filter; both exist only while paging is on, matching the implementation.
        if (!pageHelperDisabled) {
            // 分页: page
            // 仅需一条数据: first
            method = new Method("page");
            method.setReturnType(new FullyQualifiedJavaType("PageInfo<" + modelName + ">"));
            method.addParameter(new Parameter(new FullyQualifiedJavaType(modelName), "param"));
            method.addParameter(new Parameter(new FullyQualifiedJavaType("java.lang.Integer"), "pageIndex"));
            method.addParameter(new Parameter(new FullyQualifiedJavaType("java.lang.Integer"), "pageSize"));
            serviceInterface.addMethod(method);
            method = new Method("first");
            method.setReturnType(new FullyQualifiedJavaType(modelName));
            method.addParameter(new Parameter(new FullyQualifiedJavaType(modelName), "param"));
            serviceInterface.addMethod(method);
        }


        // one
        method = new Method("one");
        method.setVisibility(JavaVisibility.PUBLIC);
        method.setReturnType(new FullyQualifiedJavaType(modelName));
        method.addParameter(new Parameter(new FullyQualifiedJavaType(modelName), "param"));
        serviceInterface.addMethod(method);

        // count
        method = new Method("count");
        method.setVisibility(JavaVisibility.PUBLIC);
        method.setReturnType(new FullyQualifiedJavaType("java.lang.Integer"));
        method.addParameter(new Parameter(new FullyQualifiedJavaType(modelName), "param"));
        serviceInterface.addMethod(method);

        // add
        method = new Method("add");
        method.setReturnType(new FullyQualifiedJavaType("java.lang.Integer"));
        method.addParameter(new Parameter(new FullyQualifiedJavaType(modelName), "param"));
        serviceInterface.addMethod(method);

        // update
        method = new Method("update");
        method.setReturnType(new FullyQualifiedJavaType("java.lang.Integer"));
        method.addParameter(new Parameter(new FullyQualifiedJavaType(modelName), "param"));
        serviceInterface.addMethod(method);

        // delete
        method = new Method("delete");
        method.setReturnType(new FullyQualifiedJavaType("java.lang.Integer"));
        method.addParameter(new Parameter(new FullyQualifiedJavaType(modelName), "param"));
        serviceInterface.addMethod(method);

        // ============================原来dao方法=============================
        if (introspectedTable.hasPrimaryKeyColumns()) {
            // The first primary key column supplies the parameter type of deleteById and getById
            // and the element type of both id lists.
            IntrospectedColumn keyColumn = introspectedTable.getPrimaryKeyColumns().get(0);
            // deleteById
            method = new Method("deleteById");
            method.setReturnType(new FullyQualifiedJavaType("java.lang.Integer"));
            // The parameter name comes from the actual column name through
            // PluginUtil.firstCharToLowCase; generateServiceImpl derives it the same way and
            // refers to it by that name in the method body, so both derivations must stay
            // identical.
            method.addParameter(new Parameter(keyColumn.getFullyQualifiedJavaType(), PluginUtil.firstCharToLowCase(keyColumn.getActualColumnName())));
            serviceInterface.addMethod(method);

            // getById
            method = new Method("getById");
            method.setReturnType(new FullyQualifiedJavaType(modelName));
            method.addParameter(new Parameter(keyColumn.getFullyQualifiedJavaType(), PluginUtil.firstCharToLowCase(keyColumn.getActualColumnName())));
            serviceInterface.addMethod(method);

            // listByIds
            method = new Method("listByIds");
            method.setReturnType(new FullyQualifiedJavaType("List<" + modelName + ">"));
            // Only with a primary key, like the mapper methods of the same name.
            method.addParameter(new Parameter(new FullyQualifiedJavaType("List<" + introspectedTable.getPrimaryKeyColumns().get(0).getFullyQualifiedJavaType().getFullyQualifiedName() + ">"), "ids"));
            serviceInterface.addMethod(method);

            // deleteByIds
            method = new Method("deleteByIds");
            method.setReturnType(new FullyQualifiedJavaType("java.lang.Integer"));
            method.addParameter(new Parameter(new FullyQualifiedJavaType("List<" + introspectedTable.getPrimaryKeyColumns().get(0).getFullyQualifiedJavaType().getFullyQualifiedName() + ">"), "ids"));
            serviceInterface.addMethod(method);
        }

        // Written under the configured targetProject with the context's Java formatter; the
        // package comes from the full name in serviceName.
        GeneratedJavaFile gjf = new GeneratedJavaFile(serviceInterface, targetProject, context.getJavaFormatter());
        return gjf;
    }

    private GeneratedJavaFile generateServiceImpl(IntrospectedTable introspectedTable) {
        FullyQualifiedJavaType service = new FullyQualifiedJavaType(serviceName);
        FullyQualifiedJavaType serviceImpl = new FullyQualifiedJavaType(serviceImplName);
        TopLevelClass clazz = new TopLevelClass(serviceImpl);
        clazz.setVisibility(JavaVisibility.PUBLIC);
        clazz.addImportedType(service);
        clazz.addImportedType(model);
        clazz.addImportedType(new FullyQualifiedJavaType("java.util.List"));
        // 实现接口
        clazz.addSuperInterface(service);
        // 泛型父类扩展
        if (StringUtility.stringHasValue(superServiceImpl)) {
            // Example: superServiceImpl com.x.BaseServiceImpl gives the superclass
            // BaseServiceImpl<User>; both that type and the model are imported so the short names
            // resolve.
            String superServiceImplName = superServiceImpl.substring(superServiceImpl.lastIndexOf(".") + 1);
            clazz.addImportedType(new FullyQualifiedJavaType(superServiceImpl));
            clazz.addImportedType(new FullyQualifiedJavaType(recordType));
            clazz.setSuperClass(superServiceImplName + "<" + modelName + ">");
        }

        // spring bean
        clazz.addImportedType(new FullyQualifiedJavaType("org.springframework.stereotype.Service"));

        // pageHepler
        if (!pageHelperDisabled) {
            // PageHelper is used by page and first and PageInfo by page; both imports are skipped
            // together with those methods when paging is off.
            clazz.addImportedType(new FullyQualifiedJavaType("com.github.pagehelper.PageHelper"));
            clazz.addImportedType(new FullyQualifiedJavaType("com.github.pagehelper.PageInfo"));
        }


        // @service
        clazz.addAnnotation("@Service");

        // 自动注入Mapper
        String daoFieldType = introspectedTable.getMyBatis3JavaMapperType();
        // The mapper field name is the mapper's simple name with its first letter lowered, e.g.
        // com.x.mapper.UserMapper gives userMapper; every method body below calls through this
        // name, and Spring fills the field through @Autowired.
        String daoFieldName = PluginUtil.firstCharToLowCase(daoFieldType.substring(daoFieldType.lastIndexOf(".") + 1));
        Field daoField = new Field(daoFieldName, new FullyQualifiedJavaType(daoFieldType));
        clazz.addImportedType(new FullyQualifiedJavaType(daoFieldType));
        clazz.addImportedType(new FullyQualifiedJavaType("org.springframework.beans.factory.annotation.Autowired"));
        daoField.addAnnotation("@Autowired");
        daoField.setVisibility(JavaVisibility.PRIVATE);
        clazz.addField(daoField);

        // 方法
        Method method = null;

        // ============================新增方法===============================
        // list
        method = new Method("list");
        method.setVisibility(JavaVisibility.PUBLIC);
        method.setReturnType(new FullyQualifiedJavaType("List<" + modelName + ">"));
        method.addParameter(new Parameter(new FullyQualifiedJavaType(modelName), "param"));
        // Delegates to the mapper's list method added in clientGenerated, which is backed by the
        // list select built in addListElement.
        method.addBodyLine(new FullyQualifiedJavaType("List<" + modelName + ">") + " list = " + daoFieldName + ".list(param);");
        method.addBodyLine("return list;");
        clazz.addMethod(method);

        if (!pageHelperDisabled) {
            // page
            method = new Method("page");
            method.setVisibility(JavaVisibility.PUBLIC);
            method.setReturnType(new FullyQualifiedJavaType("PageInfo<" + modelName + ">"));
            method.addParameter(new Parameter(new FullyQualifiedJavaType(modelName), "param"));
            method.addParameter(new Parameter(new FullyQualifiedJavaType("java.lang.Integer"), "pageIndex"));
            method.addParameter(new Parameter(new FullyQualifiedJavaType("java.lang.Integer"), "pageSize"));
            // startPage must come directly before the list call, because PageHelper applies the
            // pending page to the next query run on the same thread; PageInfo then wraps the paged
            // result with its totals.
            method.addBodyLine("PageHelper.startPage(pageIndex, pageSize);");
            method.addBodyLine(new FullyQualifiedJavaType("List<" + modelName + ">") + " list = " + daoFieldName + ".list(param);");
            method.addBodyLine("return new PageInfo<>(list);");
            clazz.addMethod(method);
            // first
            method = new Method("first");
            method.setVisibility(JavaVisibility.PUBLIC);
            method.setReturnType(new FullyQualifiedJavaType(modelName));
            method.addParameter(new Parameter(new FullyQualifiedJavaType(modelName), "param"));
            // Limits the next query to page 1 with size 1, and false turns off PageHelper's count
            // query, so selectOne receives at most one row.
            method.addBodyLine("PageHelper.startPage(1, 1, false);");
            method.addBodyLine(method.getReturnType().getShortName() + " result = " + daoFieldName + ".selectOne(param);");
            method.addBodyLine("return result;");
            clazz.addMethod(method);
        }
        // one
        method = new Method("one");
        method.setVisibility(JavaVisibility.PUBLIC);
        method.setReturnType(new FullyQualifiedJavaType(modelName));
        method.addParameter(new Parameter(new FullyQualifiedJavaType(modelName), "param"));
        // one calls selectOne without any paging, so unlike first it does not limit the rows the
        // query fetches.
        method.addBodyLine(method.getReturnType().getShortName() + " result = " + daoFieldName + ".selectOne(param);");
        method.addBodyLine("return result;");
        clazz.addMethod(method);
        // count
        method = new Method("count");
        method.setVisibility(JavaVisibility.PUBLIC);
        method.setReturnType(new FullyQualifiedJavaType("java.lang.Integer"));
        method.addParameter(new Parameter(new FullyQualifiedJavaType(modelName), "param"));
        // count returns the mapper's selectCount result for the same kind of filter object the
        // list methods take.
        method.addBodyLine(method.getReturnType().getShortName() + " result = " + daoFieldName + ".selectCount(param);");
        method.addBodyLine("return result;");
        clazz.addMethod(method);
        // add
        method = new Method("add");
        method.setVisibility(JavaVisibility.PUBLIC);
        method.setReturnType(new FullyQualifiedJavaType("java.lang.Integer"));
        method.addParameter(new Parameter(new FullyQualifiedJavaType(modelName), "param"));
        // The mapper method name is the table's insert-selective statement id, so the call matches
        // the name the generator gave that statement; the result is the count the mapper returns.
        method.addBodyLine(new FullyQualifiedJavaType("java.lang.Integer").getShortName() + " result = " + daoFieldName + "." + introspectedTable.getInsertSelectiveStatementId() + "(param);");
        method.addBodyLine("return result;");
        clazz.addMethod(method);
        // update
        method = new Method("update");
        method.setVisibility(JavaVisibility.PUBLIC);
        method.setReturnType(new FullyQualifiedJavaType("java.lang.Integer"));
        method.addParameter(new Parameter(new FullyQualifiedJavaType(modelName), "param"));
        // Calls the update-by-primary-key-selective statement, so the param object must carry the
        // key value used in its WHERE clause.
        method.addBodyLine(new FullyQualifiedJavaType("java.lang.Integer").getShortName() + " result = " + daoFieldName + "." + introspectedTable.getUpdateByPrimaryKeySelectiveStatementId() + "(param);");
        method.addBodyLine("return result;");
        clazz.addMethod(method);
        // delete
        method = new Method("delete");
        method.setVisibility(JavaVisibility.PUBLIC);
        method.setReturnType(new FullyQualifiedJavaType("java.lang.Integer"));
        method.addParameter(new Parameter(new FullyQualifiedJavaType(modelName), "param"));
        // delete passes the whole filter object to the mapper's delete method and returns its
        // count.
        method.addBodyLine(new FullyQualifiedJavaType("java.lang.Integer").getShortName() + " result = " + daoFieldName + ".delete(param);");
        method.addBodyLine("return result;");
        clazz.addMethod(method);

        // ============================原来dao方法=============================
        if (introspectedTable.hasPrimaryKeyColumns()) {
            IntrospectedColumn keyColumn = introspectedTable.getPrimaryKeyColumns().get(0);
            // deleteById
            method = new Method("deleteById");
            method.setVisibility(JavaVisibility.PUBLIC);
            method.setReturnType(new FullyQualifiedJavaType("java.lang.Integer"));
            method.addParameter(new Parameter(keyColumn.getFullyQualifiedJavaType(), PluginUtil.firstCharToLowCase(keyColumn.getActualColumnName())));
            // The call argument is the parameter name built the same way as on the line above, so
            // the two strings must match for the body to compile.
            method.addBodyLine(new FullyQualifiedJavaType("java.lang.Integer").getShortName() + " result = " + daoFieldName + "." + introspectedTable.getDeleteByPrimaryKeyStatementId() + "(" + PluginUtil.firstCharToLowCase(keyColumn.getActualColumnName()) + ");");
            method.addBodyLine("return result;");
            clazz.addMethod(method);


            // getById
            method = new Method("getById");
            method.setVisibility(JavaVisibility.PUBLIC);
            method.setReturnType(new FullyQualifiedJavaType(modelName));
            method.addParameter(new Parameter(keyColumn.getFullyQualifiedJavaType(), PluginUtil.firstCharToLowCase(keyColumn.getActualColumnName())));
            // getById calls the select-by-primary-key statement with the single key value and
            // returns the model it yields.
            method.addBodyLine(new FullyQualifiedJavaType(modelName).getShortName() + " result = " + daoFieldName + "." + introspectedTable.getSelectByPrimaryKeyStatementId() + "(" + PluginUtil.firstCharToLowCase(keyColumn.getActualColumnName()) + ");");
            method.addBodyLine("return result;");
            clazz.addMethod(method);

            // listByIds
            method = new Method("listByIds");
            method.setVisibility(JavaVisibility.PUBLIC);
            method.setReturnType(new FullyQualifiedJavaType("List<" + modelName + ">"));
            method.addParameter(new Parameter(new FullyQualifiedJavaType("List<" + introspectedTable.getPrimaryKeyColumns().get(0).getFullyQualifiedJavaType().getFullyQualifiedName() + ">"), "ids"));
            // Forwards the id list to the mapper's listByIds; a null or empty list reaches the
            // XML, where the otherwise branch returns no rows.
            method.addBodyLine(method.getReturnType().getShortName() + " result = " + daoFieldName + ".listByIds(ids);");
            method.addBodyLine("return result;");
            clazz.addMethod(method);

            // deleteByIds
            method = new Method("deleteByIds");
            method.setVisibility(JavaVisibility.PUBLIC);
            method.setReturnType(new FullyQualifiedJavaType("java.lang.Integer"));
            method.addParameter(new Parameter(new FullyQualifiedJavaType("List<" + introspectedTable.getPrimaryKeyColumns().get(0).getFullyQualifiedJavaType().getFullyQualifiedName() + ">"), "ids"));
            // Same forwarding for deleteByIds; a null or empty list deletes nothing because of the
            // 1 = 0 branch in the XML.
            method.addBodyLine("Integer result = " + daoFieldName + ".deleteByIds(ids);");
            method.addBodyLine("return result;");
            clazz.addMethod(method);
        }


        // Returned second by generateAdditionalJavaFiles, after the interface file.
        GeneratedJavaFile gjf2 = new GeneratedJavaFile(clazz, targetProject, context.getJavaFormatter());
        return gjf2;
    }


    /**
     * 重写 Mapper.xml
     */
    @Override
    public boolean sqlMapDocumentGenerated(Document document, IntrospectedTable introspectedTable) {
        // select a.id, a.name, a.create_date, a.enabled  from tst_depts a
        String tableName = introspectedTable.getAliasedFullyQualifiedTableNameAtRuntime(); //  table aliase tst_depts a

        // list
        addListElement(document.getRootElement(), introspectedTable);
        // listByIds and deleteByIds need a primary key.
        if (!introspectedTable.hasPrimaryKeyColumns()) {
            // Without a primary key only the list select is added; the super call's result is
            // returned just as in the keyed path.
            return super.sqlMapDocumentGenerated(document, introspectedTable);
        }

        // listByIds
        XmlElement listByIds = new XmlElement("select");
        listByIds.addAttribute(new Attribute("id", "listByIds"));
        // The result map is named by the literal BaseResultMap here, while addListElement asks the
        // table for its base result map id.
        listByIds.addAttribute(new Attribute("resultMap", "BaseResultMap"));
        // The first %s is the aliased table name, the second the first key column. When ids is
        // null or empty, the otherwise branch renders 1 = 0, which matches no row instead of
        // producing an empty IN list; with ids [3, 7] and key column id it renders id in (?, ?).
        listByIds.addElement(new TextElement(String.format(
                "SELECT\n" +
                        "    <include refid=\"Base_Column_List\" />\n" +
                        "    FROM %s\n" +
                        "    <where>\n" +
                        "        <choose>\n" +
                        "            <when test=\"ids != null and ids.size() != 0\">\n" +
                        "                %s in\n" +
                        "                <foreach collection=\"ids\" item=\"id\" index=\"index\" open=\"(\" close=\")\" separator=\",\">\n" +
                        "                    #{id}\n" +
                        "                </foreach>\n" +
                        "            </when>\n" +
                        "            <otherwise>\n" +
                        "                1 = 0\n" +
                        "            </otherwise>\n" +
                        "        </choose>\n" +
                        "    </where>", tableName,
                introspectedTable.getPrimaryKeyColumns().get(0).getActualColumnName()
        )));
        document.getRootElement().addElement(listByIds);

        // deleteByIds
        XmlElement deleteByIds = new XmlElement("delete");
        deleteByIds.addAttribute(new Attribute("id", "deleteByIds"));
        // Uses the table name without its alias, unlike listByIds; the same choose guard means a
        // null or empty ids list deletes no rows instead of leaving the WHERE clause empty and
        // deleting the whole table.
        deleteByIds.addElement(new TextElement(String.format(
                "DELETE FROM %s \n" +
                        "    <where>\n" +
                        "        <choose>\n" +
                        "            <when test=\"ids != null and ids.size() != 0\">\n" +
                        "                %s in\n" +
                        "                <foreach collection=\"ids\" item=\"id\" index=\"index\" open=\"(\" close=\")\" separator=\",\">\n" +
                        "                    #{id}\n" +
                        "                </foreach>\n" +
                        "            </when>\n" +
                        "            <otherwise>\n" +
                        "                1 = 0\n" +
                        "            </otherwise>\n" +
                        "        </choose>\n" +
                        "    </where>", introspectedTable.getFullyQualifiedTableNameAtRuntime(),
                introspectedTable.getPrimaryKeyColumns().get(0).getActualColumnName()
        )));
        document.getRootElement().addElement(deleteByIds);
        return super.sqlMapDocumentGenerated(document, introspectedTable);
    }

    // list
    private void addListElement(XmlElement element, IntrospectedTable introspectedTable) {
        // Builds the list select, where every column is an optional equality filter: a param with
        // only some properties set filters on those alone, and a param whose properties are all
        // null returns every row.
        XmlElement list = new XmlElement("select");
        list.addAttribute(new Attribute("id", "list"));
        // parameterType is the full model class, so each if test below reads model properties by
        // their Java names.
        list.addAttribute(new Attribute("resultMap", introspectedTable.getBaseResultMapId()));
        list.addAttribute(new Attribute("parameterType", introspectedTable.getBaseRecordType()));
        list.addElement(new TextElement("SELECT"));
        list.addElement(new TextElement("<include refid=\"Base_Column_List\" />"));
        // FROM uses the aliased table name, the same form the listByIds select uses.
        list.addElement(new TextElement("FROM " + introspectedTable.getAliasedFullyQualifiedTableNameAtRuntime()));
        XmlElement whereXmlElement = new XmlElement("where");
        list.addElement(whereXmlElement);
        // The constant 1=1 keeps the where element non-empty when no if test passes and lets every
        // condition start with AND.
        whereXmlElement.addElement(new TextElement(" 1=1 "));
        for (IntrospectedColumn introspectedColumn : introspectedTable.getAllColumns()) {
            XmlElement selectNotNullElement = new XmlElement("if");
            StringBuilder sb = new StringBuilder();
            // For a character column with property name, the test becomes name != null and name !=
            // '' ; other columns get only the null check, so an empty string on a text property is
            // not used as a filter.
            sb.append(introspectedColumn.getJavaProperty());
            sb.append(" != null ");
            if (introspectedColumn.isJdbcCharacterColumn()) {
                sb.append("and ");
                sb.append(introspectedColumn.getJavaProperty());
                sb.append(" != '' ");
            }
            selectNotNullElement.addAttribute(new Attribute("test", sb.toString()));
            sb.setLength(0);
            sb.append(" AND ");
            // Produces condition text such as AND name = #{name,jdbcType=VARCHAR}, with the column
            // name escaped as the generator configures and the parameter clause carrying the JDBC
            // type.
            sb.append(MyBatis3FormattingUtilities.getEscapedColumnName(introspectedColumn));
            sb.append(" = ");
            sb.append(MyBatis3FormattingUtilities.getParameterClause(introspectedColumn));
            selectNotNullElement.addElement(new TextElement(sb.toString()));
            whereXmlElement.addElement(selectNotNullElement);
        }
        element.addElement(list);
    }

}
