/*
 * Checks the view generator, which renders a template file to a path built from the table name,
 * here view/tst/goods/list.vue. The plugin's view property gives the template location, and a
 * table can restrict which views it gets through its own view property.
 */
package net.belvotra.mgp.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.belvotra.mgp.Mbg;
import org.junit.jupiter.api.Test;

class ViewPluginTest extends Mbg {

    /**
     * The view folder is created before each run; when tableView is null the table element carries
     * no view property.
     */
    private void run(String views, String tableView) throws Exception {
        Files.createDirectories(dir.resolve("view"));
        Mbg.run(dir, """
                <plugin type="net.belvotra.mgp.v1.ViewPlugin">
                    <property name="name" value="list.vue"/>
                    <property name="target" value="%s/view"/>
                    <property name="view" value="%s"/>
                </plugin>""".formatted(dir, views),
                tableView == null ? "<table tableName=\"tst_goods\"/>"
                        : "<table tableName=\"tst_goods\"><property name=\"view\" value=\"" + tableView + "\"/></table>");
    }

    @Test
    void rendersTheViewUnderTheTablePath() throws Exception {
        // Renders from the template folder of the sibling 001_mgp module, reached by this relative
        // path.
        run("../001_mgp/src/main/resources/mgp/", null);
        String view = Mbg.read(dir, "view/tst/goods/list.vue");
        assertTrue(view.contains("<el-table-column prop=\"goodsName\" label=\"Goods name\"/>"), view);
    }

    @Test
    void theTableViewPropertyChoosesTheViewsAndTemplatesSeeFourRoots() throws Exception {
        // The template prints one value from each of four roots: view, table, plugin and the
        // fourth column.
        Files.writeString(dir.resolve("list.vue"), "${view.modelName}|${table.view}|${plugin.name}|${columns[3].name}");
        // Neither "no" nor "a.vue" names list.vue, so after both runs the file must still be
        // absent; only the list that includes list.vue renders it.
        run(dir.toString(), "no");
        run(dir.toString(), "a.vue");
        assertFalse(Files.exists(dir.resolve("view/tst/goods/list.vue")));
        run(dir.toString(), "a.vue,list.vue");
        assertEquals("TstGoods|a.vue,list.vue|list.vue|create_time", Mbg.read(dir, "view/tst/goods/list.vue"));
    }
}
