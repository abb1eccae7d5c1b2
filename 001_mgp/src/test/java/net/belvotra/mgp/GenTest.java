/*
 * Calls Gen directly on a JDBC connection that is opened before and closed after each test. The
 * tests cover listing tables with their remarks, describing one table's columns, and rendering the
 * list.vue view to a stream or into a zip. The tables come from the Mbg setup.
 */
package net.belvotra.mgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GenTest extends Mbg {

    /**
     * A fresh connection for each test, closed in close so that none outlives its test.
     */
    private Connection connection;

    @BeforeEach
    void open() throws Exception {
        connection = Mbg.connect();
    }

    @AfterEach
    void close() throws Exception {
        connection.close();
    }

    @Test
    void listGivesTablesWithTheirRemarks() throws Exception {
        List<GenTableInfo> tables = new Gen(connection).list();
        assertTrue(tables.contains(new GenTableInfo("tst_goods", "Goods")), tables.toString());
        // tst_pair has no remark, and the test expects it with an empty string, not null.
        assertTrue(tables.contains(new GenTableInfo("tst_pair", "")), tables.toString());
    }

    @Test
    void dataDescribesTheTableAndItsColumns() throws Exception {
        // a table whose name the "_" of tst_goods would match as a pattern
        Mbg.sql("CREATE TABLE IF NOT EXISTS tst1goods (other INT) COMMENT 'Other'");
        Gen gen = new Gen(connection);
        GenData data = gen.data("tst_goods");
        // Dropped right after the data call, so that tst1goods cannot reach other tests. The
        // four-column check below proves that its column was not mixed in.
        Mbg.sql("DROP TABLE tst1goods");
        assertEquals("TstGoods", data.getModelName());
        assertEquals("tst/goods", data.getTablePath());
        assertEquals("tst.goods", data.getFunId());
        assertEquals("Goods", data.getDescription());
        // A second data call on the same Gen is expected to return a code one higher than the
        // first.
        assertEquals(data.getCode() + 1, gen.data("tst_goods").getCode());

        List<ViewEntity> columns = data.getColumns();
        // Columns come in table order with index starting at 0. id has no default, so its value is
        // null. The 'none' default of goods_name keeps its quotes, and price, having no remark,
        // falls back to its column name as remark.
        assertEquals(4, columns.size());
        ViewEntity id = columns.get(0);
        assertEquals(0, id.getIndex());
        assertNull(id.getValue());
        ViewEntity name = columns.get(1);
        assertEquals(1, name.getIndex());
        assertEquals("goodsName", name.getCamelName());
        assertEquals("getGoodsName", name.getGetter());
        assertEquals("Goods name", name.getRemark());
        assertEquals("'none'", name.getValue());
        assertEquals("price", columns.get(2).getRemark());
    }

    @Test
    void dataFallsBackToTheModelNameWithoutTableRemarks() throws Exception {
        assertEquals("TstPair", new Gen(connection).data("tst_pair").getDescription());
    }

    @Test
    void generatorRendersTheClasspathView() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the rendered list.vue for tst_goods into the stream. The price column, without a
        // remark, is expected to be labelled with its name.
        new Gen(connection).generator(out, "tst_goods", "list.vue");
        String view = out.toString(StandardCharsets.UTF_8);
        assertTrue(view.contains("<el-table-column prop=\"goodsName\" label=\"Goods name\"/>"), view);
        assertTrue(view.contains("<el-table-column prop=\"price\" label=\"price\"/>"), view);
    }

    @Test
    void zipHoldsTheViewsUnderTheTablePathFolders() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The zip is expected to hold the folder entries tst/ and tst/goods/ before the file, in
        // that order. Only the file entry is read as the view.
        new Gen(connection).zip(out, "tst_goods", new String[]{"list.vue"});
        List<String> names = new ArrayList<>();
        String view = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            // getNextEntry returns null after the last entry; readAllBytes reads only the current
            // entry.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName());
                if (!entry.isDirectory()) {
                    view = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        assertEquals(List.of("tst/", "tst/goods/", "tst/goods/list.vue"), names);
        assertTrue(view.contains("prop=\"goodsName\""), view);
    }
}
