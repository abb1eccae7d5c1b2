/*
 * Drives the view plugin, which renders a template for each table into dir/view under a folder
 * named from the table path. run fixes the template name list.vue, the group view and the target.
 * Its context argument goes before the plugin element, so those properties sit at context level.
 * The tests cover how group properties choose tables, when existing files are rewritten, and how
 * nameAs and package place the file.
 */
package net.belvotra.mgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ViewPluginTest extends Mbg {

    /** Runs ViewPlugin with name list.vue, group "view" and target dir/view; context holds context properties. */
    private void run(String context, String properties, String tables) throws Exception {
        // Made before the run, so the target folder named below exists.
        Files.createDirectories(dir.resolve("view"));
        Mbg.run(dir, context + """
                <plugin type="net.belvotra.mgp.ViewPlugin">
                    <property name="name" value="list.vue"/>
                    <property name="group" value="view"/>
                    <property name="target" value="%s/view"/>
                    %s
                </plugin>""".formatted(dir, properties), tables);
    }

    private Path view(String path) {
        return dir.resolve("view/" + path);
    }

    @Test
    void rendersTheViewUnderTheTablePath() throws Exception {
        // By default tst_goods is expected to be rendered to tst/goods/list.vue.
        run("", "", "<table tableName=\"tst_goods\"/>");
        String view = Files.readString(view("tst/goods/list.vue"));
        assertTrue(view.contains("<el-table-column prop=\"goodsName\" label=\"Goods name\"/>"), view);
        assertTrue(view.contains("<el-table-column prop=\"price\" label=\"price\"/>"), view);
    }

    @Test
    void groupPropertiesChooseTheTables() throws Exception {
        // The context-level view no turns the group off for tables that have no setting of their
        // own. tst_pair's own value, list.vue, turns it back on. The file is then deleted, so the
        // next runs start with no file.
        run("<property name=\"view\" value=\"no\"/>", "",
                "<table tableName=\"tst_goods\"/><table tableName=\"tst_pair\"><property name=\"view\" value=\"list.vue\"/></table>");
        assertFalse(Files.exists(view("tst/goods/list.vue")));
        assertTrue(Files.exists(view("tst/pair/list.vue")));
        Files.delete(view("tst/pair/list.vue"));

        // A table list that lacks list.vue, or the value no, produces no file; a list that
        // includes list.vue among others produces it.
        run("", "", "<table tableName=\"tst_pair\"><property name=\"view\" value=\"a.vue,b.vue\"/></table>");
        assertFalse(Files.exists(view("tst/pair/list.vue")));
        run("", "", "<table tableName=\"tst_pair\"><property name=\"view\" value=\"no\"/></table>");
        assertFalse(Files.exists(view("tst/pair/list.vue")));
        run("", "", "<table tableName=\"tst_pair\"><property name=\"view\" value=\"a.vue,list.vue\"/></table>");
        assertTrue(Files.exists(view("tst/pair/list.vue")));
    }

    @Test
    void existingViewsAreRewrittenOnlyWhenOverridden() throws Exception {
        // An existing file is kept by default. Plugin override yes is still expected to keep it
        // while the table's viewOverride lists only another name. A viewOverride that includes
        // list.vue rewrites the file, as does plugin override yes alone.
        Files.createDirectories(view("tst/goods"));
        Files.writeString(view("tst/goods/list.vue"), "old");
        run("", "", "<table tableName=\"tst_goods\"/>");
        assertEquals("old", Files.readString(view("tst/goods/list.vue")));
        run("", "<property name=\"override\" value=\"yes\"/>",
                "<table tableName=\"tst_goods\"><property name=\"viewOverride\" value=\"a.vue\"/></table>");
        assertEquals("old", Files.readString(view("tst/goods/list.vue")));
        run("", "", "<table tableName=\"tst_goods\"><property name=\"viewOverride\" value=\"a.vue,list.vue\"/></table>");
        assertTrue(Files.readString(view("tst/goods/list.vue")).contains("goodsName"));

        Files.writeString(view("tst/goods/list.vue"), "old");
        run("", "<property name=\"override\" value=\"yes\"/>", "<table tableName=\"tst_goods\"/>");
        assertTrue(Files.readString(view("tst/goods/list.vue")).contains("goodsName"));
    }

    @Test
    void nameAsAndPackagePlaceTheFileAndTheTemplateSeesKeyAndIndexes() throws Exception {
        // A template that prints the key column's name, every name in indexs and packageName. The
        // view property pointing to dir makes the plugin use it. The expected
        // id|id,goods_name,|p.q.shop puts the category shop after package p.q, and nameAs
        // {model}List.vue names the file TstGoodsList.vue.
        Files.writeString(dir.resolve("list.vue"), "${key.name}|<#list indexs as c>${c.name},</#list>|${packageName}");
        run("", """
                <property name="view" value="%s"/>
                <property name="nameAs" value="{model}List.vue"/>
                <property name="package" value="p.q"/>""".formatted(dir),
                "<table tableName=\"tst_goods\"><property name=\"category\" value=\"shop\"/></table>");
        assertEquals("id|id,goods_name,|p.q.shop", Files.readString(view("p/q/shop/TstGoodsList.vue")));
    }
}
