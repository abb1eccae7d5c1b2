/*
 * Checks the permission rows the plugin writes into sys_permission for a table: a parent named
 * after the model and four children, Create, Delete, Read and Update. ROWS joins the rows whose id
 * starts with Tst, sorted by id, into one string. deleteRows removes them after each test.
 */
package net.belvotra.mgp;

import static org.junit.jupiter.api.Assertions.assertEquals;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PermissionPluginTest extends Mbg {

    private static final String ROWS = "SELECT GROUP_CONCAT(CONCAT_WS(' ', id, pid, order_num, is_disabled, name)"
            + " ORDER BY id SEPARATOR '\\n') FROM sys_permission WHERE id LIKE 'Tst%'";

    @AfterEach
    void deleteRows() throws Exception {
        Mbg.sql("DELETE FROM sys_permission WHERE id LIKE 'Tst%'");
    }

    private void run(String properties, String tables) throws Exception {
        Mbg.run(dir, "<plugin type=\"net.belvotra.mgp.PermissionPlugin\">" + properties + "</plugin>", tables);
    }

    @Test
    void insertsTheParentAndFourChildPermissions() throws Exception {
        // The C property "Add %s" fills the model name into the Create row's name, giving Add
        // TstGoods; the other children keep their default names. The parent's order_num is read
        // back, since it depends on rows already in the table.
        run("<property name=\"C\" value=\"Add %s\"/>", "<table tableName=\"tst_goods\"/>");
        String order = Mbg.query("SELECT order_num FROM sys_permission WHERE id = 'TstGoods'");
        assertEquals(String.join("\n",
                "TstGoods - " + order + " 0 Goods",
                "TstGoods.Create TstGoods 1 0 Add TstGoods",
                "TstGoods.Delete TstGoods 2 0 Delete",
                "TstGoods.Read TstGoods 4 0 View",
                "TstGoods.Update TstGoods 3 0 Update"),
                Mbg.query(ROWS));
    }

    @Test
    void aSecondRunAddsOnlyMissingIdsAndPermissionNoSkipsTheTable() throws Exception {
        String tables = "<table tableName=\"tst_goods\"/><table tableName=\"tst_pair\"><property name=\"permission\" value=\"no\"/></table>";
        run("", tables);
        String rows = Mbg.query(ROWS);
        Mbg.sql("DELETE FROM sys_permission WHERE id = 'TstGoods.Update'", "UPDATE sys_permission SET name = 'Kept' WHERE id = 'TstGoods.Read'");
        run("", tables);
        assertEquals(rows.replace("TstGoods.Read TstGoods 4 0 View", "TstGoods.Read TstGoods 4 0 Kept"), Mbg.query(ROWS));
    }
}
