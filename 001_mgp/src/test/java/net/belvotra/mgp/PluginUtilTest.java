/*
 * Unit tests of the PluginUtil naming helpers, with no database: case conversion, the subpackage
 * chosen from a category property or the table name's first word, and the service implementation
 * class name. table builds a minimal introspected table whose configuration holds the name and an
 * optional category.
 */
package net.belvotra.mgp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.codegen.mybatis3.IntrospectedTableMyBatis3Impl;
import org.mybatis.generator.config.Context;
import org.mybatis.generator.config.ModelType;
import org.mybatis.generator.config.TableConfiguration;

class PluginUtilTest {

    private static IntrospectedTable table(String name, String category) {
        TableConfiguration configuration = new TableConfiguration(new Context(ModelType.FLAT));
        configuration.setTableName(name);
        if (category != null) {
            configuration.addProperty("category", category);
        }
        IntrospectedTable table = new IntrospectedTableMyBatis3Impl();
        table.setTableConfiguration(configuration);
        // The base record type is set so the helpers find a model name, such as MemberScore for
        // member_score.
        table.setBaseRecordType("x.model." + PluginUtil.snakeToPascal(name));
        return table;
    }

    @Test
    void snakeCaseBecomesPascalAndCamelCase() {
        assertEquals("UserInfo", PluginUtil.snakeToPascal("USER_INFO"));
        assertEquals("userNameX", PluginUtil.snakeToCamel("USER_NAME_X"));
    }

    @Test
    void categoryOrFirstWordOfTheTableNameSelectsTheSubpackage() {
        // member_score gives the subpackage member, and the one-word score gives none. category no
        // turns the subpackage off, and category shop replaces the first word, with the extra Dto
        // argument appended after it.
        assertEquals("com.x.member", PluginUtil.packageName(table("member_score", null), "com.x"));
        assertEquals("com.x", PluginUtil.packageName(table("score", null), "com.x"));
        assertEquals("com.x", PluginUtil.packageName(table("member_score", "no"), "com.x"));
        assertEquals("com.x.shop.Dto", PluginUtil.packageName(table("member_score", "shop"), "com.x", "Dto"));
    }

    @Test
    void serviceImplSubpackageGoesBeforeTheImplEnding() {
        assertEquals("a.member.impl.MemberScoreServiceImpl",
                PluginUtil.serviceImplName(table("member_score", null), "a.impl", "", "Service"));
        assertEquals("a.shop.Impl.IMemberScoreServiceImpl",
                PluginUtil.serviceImplName(table("member_score", "shop"), "a.Impl", "I", "Service"));
        assertEquals("a.svc.member.MemberScoreServiceImpl",
                PluginUtil.serviceImplName(table("member_score", null), "a.svc", "", "Service"));
    }
}
