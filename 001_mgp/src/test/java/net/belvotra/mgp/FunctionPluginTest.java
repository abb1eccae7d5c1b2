/*
 * Checks the menu rows the function plugin writes into sys_func for a table: one list row under a
 * parent and four action rows under it. ROWS joins the tst.% rows, sorted by id, into one
 * newline-separated string, so the whole result is compared with one expected text. deleteRows
 * clears these rows after each test.
 */
package net.belvotra.mgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FunctionPluginTest extends Mbg {

    /**
     * Sorting by id puts the add, del, edit and info rows before tst.goods.list, whatever their
     * order_num.
     */
    private static final String ROWS = "SELECT GROUP_CONCAT(CONCAT_WS(' ', id, pid, order_num, fun_type, fun_path, fun_view,"
            + " permission_id, icon, name) ORDER BY id SEPARATOR '\\n') FROM sys_func WHERE id LIKE 'tst.%'";

    @AfterEach
    void deleteRows() throws Exception {
        Mbg.sql("DELETE FROM sys_func WHERE id LIKE 'tst.%'");
    }

    private List<String> run(String properties, String tables) throws Exception {
        return Mbg.run(dir, "<plugin type=\"net.belvotra.mgp.FunctionPlugin\">" + properties + "</plugin>", tables);
    }

    @Test
    void insertsTheListRowAndItsFourChildren() throws Exception {
        // The list row's order_num is expected to be one past the largest order_num among rows
        // whose pid is '-', read before the run. COALESCE gives 0 when there are none, so the
        // first such row gets 1.
        int last = Integer.parseInt(Mbg.query("SELECT COALESCE(MAX(order_num), 0) FROM sys_func WHERE pid = '-'"));
        run("", "<table tableName=\"tst_goods\"/>");
        assertEquals(String.join("\n",
                "tst.goods.add tst.goods.list 1 1 /tst/goods/add /tst/goods/add TstGoods.Create el-icon-circle-plus Add Goods",
                "tst.goods.del tst.goods.list 3 1 /tst/goods/del /tst/goods/del TstGoods.Delete el-icon-remove Delete Goods",
                "tst.goods.edit tst.goods.list 2 1 /tst/goods/edit /tst/goods/edit TstGoods.Update el-icon-edit Goods Update",
                "tst.goods.info tst.goods.list 4 1 /tst/goods/info /tst/goods/info TstGoods.Read el-icon-view View Goods",
                "tst.goods.list - " + (last + 1) + " 0 /tst/goods/list /tst/goods/list TstGoods.Read el-icon-orange Goods"),
                Mbg.query(ROWS));
    }

    @Test
    void pathsAreNormalisedAndASecondRunOrFunctionNoInsertsNothing() throws Exception {
        // contextPath admin gains a leading slash and viewPath /v/ loses its trailing one, as the
        // expected /admin/tst/goods and /v/tst/goods paths show. functionPid root replaces '-', so
        // the order starts at 1 under it. An empty icons value leaves the icon column empty, hence
        // the double space.
        String properties = """
                <property name="contextPath" value="admin"/>
                <property name="viewPath" value="/v/"/>
                <property name="functionPid" value="root"/>
                <property name="icons" value=""/>""";
        run(properties, "<table tableName=\"tst_goods\"/>");
        String rows = Mbg.query(ROWS);
        assertTrue(rows.startsWith("tst.goods.add tst.goods.list 1 1 /admin/tst/goods/add /v/tst/goods/add TstGoods.Create  Add"), rows);
        assertTrue(rows.endsWith("tst.goods.list root 1 0 /admin/tst/goods/list /v/tst/goods/list TstGoods.Read  Goods"), rows);

        // The second run must leave the rows exactly as they were, and function no must keep
        // tst_pair out entirely.
        run(properties, "<table tableName=\"tst_goods\"/><table tableName=\"tst_pair\"><property name=\"function\" value=\"no\"/></table>");
        assertEquals(rows, Mbg.query(ROWS));
    }

    @Test
    void iconsWithoutFiveItemsLeaveThePluginOutWithAWarning() throws Exception {
        // Four icons instead of five give a warning and no rows at all; GROUP_CONCAT over no rows
        // makes query return null.
        List<String> warnings = run("<property name=\"icons\" value=\"a,b,c,d\"/>", "<table tableName=\"tst_goods\"/>");
        assertTrue(warnings.contains("icons must exactly five elements"), warnings.toString());
        assertNull(Mbg.query(ROWS));
    }
}
