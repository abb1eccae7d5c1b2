/*
 * Makes generated model classes rely on Lombok and adds annotations to their fields. Plugin
 * properties are read in validate and table properties in initialized. Both feed the sets and the
 * date pattern that modelFieldGenerated applies to each field. Record classes get @Data, generated
 * getters and setters are dropped, and each field's @Column(name...) annotation is replaced by one
 * with the actual column name. @JsonIgnore, @ApiModelProperty and date-format annotations are
 * added as configured.
 */
package net.belvotra.mgp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.mybatis.generator.api.IntrospectedColumn;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.Plugin;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.api.dom.java.Field;
import org.mybatis.generator.api.dom.java.FullyQualifiedJavaType;
import org.mybatis.generator.api.dom.java.Interface;
import org.mybatis.generator.api.dom.java.Method;
import org.mybatis.generator.api.dom.java.TopLevelClass;
import org.mybatis.generator.logging.Log;
import org.mybatis.generator.logging.LogFactory;

public class LombokPlugin extends PluginAdapter {

    private boolean addApiModelProperty = false;
    private Set<String> apiModelPropertyHiddenSet= new HashSet<>();
    private Set<String> ignoresSet= new HashSet<>();

    /**
     * Default date pattern. It comes from the plugin's dateFormat property, is replaced by a
     * non-blank table-level dateFormat, and can be overridden per column in modelFieldGenerated.
     */
    private String dateFormat = "";
    private Log log;

    @Override
    public void initialized(IntrospectedTable introspectedTable) {
        log = LogFactory.getLog(getClass());
        dateFormat = properties.getProperty("dateFormat", "yyyy-MM-dd'T'HH:mm:ssZ");
        // A blank table value keeps the plugin's pattern, or the built-in default when the plugin
        // sets none.
        String df = introspectedTable.getTableConfiguration().getProperty("dateFormat");
        if (StringUtils.isNotBlank(df)) {
            dateFormat = df;
        }
        String ignores = introspectedTable.getTableConfiguration().getProperty("ignores");
        if (!StringUtils.isBlank(ignores)) {
            // Entries are stored as written, without trimming, so "a, b" stores "a" and " b", and
            // " b" matches no column.
            for(String item :ignores.split(",")) ignoresSet.add(item);
        }
    }

    @Override
    public boolean validate(List<String> list) {
        //读取配置文件中的配置信息
        addApiModelProperty = "true".equals(properties.getProperty("addApiModelProperty"));
        String apiModelPropertyHidden = properties.getProperty("apiModelPropertyHidden");
        if (!StringUtils.isEmpty(apiModelPropertyHidden)) {
            for(String item: apiModelPropertyHidden.split(",")) {
                apiModelPropertyHiddenSet.add(item);
            }
        }
        //返回true
        return true;
    }


    //Model类生成后处理，添加@Data注解
    @Override
    public boolean modelBaseRecordClassGenerated(TopLevelClass topLevelClass, IntrospectedTable introspectedTable) {
        // The added @Data generates the accessors that modelGetterMethodGenerated and
        // modelSetterMethodGenerated leave out.
        topLevelClass.addImportedType("lombok.Data");
        topLevelClass.addAnnotation("@Data");
        return true;
    }


    //topLevelClass：需要处理的TopLevelClass对象
    //interfaze：需要处理的Interface对象
    //introspectedTable：用于为代码生成提供基础数据
    @Override
    public boolean clientGenerated(Interface interfaze, TopLevelClass topLevelClass, IntrospectedTable introspectedTable) {
        // Returning true keeps the mapper interface as generated.
        return true;
    }


    //重写Column注解，并按配置添加JsonIgnore、ApiModelProperty和日期格式注解
    @Override
    public boolean modelFieldGenerated(Field field,
                                       TopLevelClass topLevelClass,
                                       IntrospectedColumn introspectedColumn,
                                       IntrospectedTable introspectedTable,
                                       Plugin.ModelClassType modelClassType
    ) {

        //遍历注解，去掉属性上的@Column(name注解
        List<String> annotations = field.getAnnotations();
        // Walking backwards means a removal doesn't shift the indexes still to be checked.
        for (int i = annotations.size()-1; i >-1; i--) {
            String s = annotations.get(i);
            if (s.startsWith("@Column(name")) {
                annotations.remove(i);
            }
        }
        // The match uses the database column name, not the Java property name.
        if(ignoresSet.contains(introspectedColumn.getActualColumnName())){
            //配置为忽略的列，序列化json时忽略
            topLevelClass.addImportedType(new FullyQualifiedJavaType("com.fasterxml.jackson.annotation.JsonIgnore"));
            field.addAnnotation("@JsonIgnore");
        }

        // For column user_name this gives @Column(name = "user_name").
        annotations.add("@Column(name = \""+introspectedColumn.getActualColumnName()+"\")");

        //添加swaggerApi的注解
        if (addApiModelProperty) {
            String remarks = introspectedColumn.getRemarks();
            //如果数据表的属性没有备注直接过
            if (!StringUtils.isEmpty(remarks)) {
                //引入ApiModelProperty
                topLevelClass.addImportedType(new FullyQualifiedJavaType("io.swagger.annotations.ApiModelProperty"));
                // Double quotes are dropped, and backslashes and line breaks escaped, so the remark
                // can't break the annotation's string literal. Example: remark Name "full" gives
                // value = "Name full".
                remarks = PluginUtil.literalText(remarks);
                //属性加上注解
                StringBuffer sb=new StringBuffer();
                sb.append("@ApiModelProperty(");
                sb.append("value = \""+remarks+"\"");
                // With apiModelPropertyHidden=pwd, column pwd with remark Secret gets
                // @ApiModelProperty(value = "Secret", hidden = true).
                if(apiModelPropertyHiddenSet.contains(introspectedColumn.getActualColumnName())) {
                    sb.append(", hidden = true");
                }
                sb.append(")");
                field.addAnnotation(sb.toString());
            }
        }

        String df = dateFormat;
        // A table property named dateFormat: followed by the column name overrides the pattern for
        // that one column, e.g. dateFormat:created_at=yyyy-MM-dd.
        String df2 = introspectedTable.getTableConfiguration().getProperty("dateFormat:"+introspectedColumn.getActualColumnName());
        if (StringUtils.isNotBlank(df2)) {
            df = df2;
        }
        // Only fields typed java.util.Date get the annotations, and both receive the same pattern.
        // A blank pattern adds neither.
        if (StringUtils.isNotBlank(df)
                && field.getType().getFullyQualifiedName().equals("java.util.Date")) {
            //日期字段添加格式化注解
            topLevelClass.addImportedType(new FullyQualifiedJavaType("org.springframework.format.annotation.DateTimeFormat"));
            topLevelClass.addImportedType(new FullyQualifiedJavaType("com.fasterxml.jackson.annotation.JsonFormat"));
            field.addAnnotation("@JsonFormat(pattern = \""+df+"\")");
            field.addAnnotation("@DateTimeFormat(pattern = \""+df+"\")");
        }

        // PluginAdapter's result keeps the field in the class.
        return super.modelFieldGenerated(field, topLevelClass, introspectedColumn, introspectedTable, modelClassType);
    }

    @Override
    public boolean modelSetterMethodGenerated(Method method,
                                              TopLevelClass topLevelClass,
                                              IntrospectedColumn introspectedColumn,
                                              IntrospectedTable introspectedTable,
                                              Plugin.ModelClassType modelClassType
    ) {

        //去除setter方法
        return false;
    }


    @Override
    public boolean modelGetterMethodGenerated(Method method,
                                              TopLevelClass topLevelClass,
                                              IntrospectedColumn introspectedColumn,
                                              IntrospectedTable introspectedTable,
                                              Plugin.ModelClassType modelClassType
    ) {
        //去除getter方法
        return false;
    }


    /**
     * 将日期转换为短日期
     */
    private String date2Str(Date date) {
        // A new formatter is built on each call, so calls share no formatter state.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        return sdf.format(date);
    }



}
