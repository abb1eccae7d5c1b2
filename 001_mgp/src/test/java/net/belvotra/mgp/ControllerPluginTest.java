/*
 * Drives the controller plugin through MyBatis Generator on tst_goods, tst_pair and a key-less
 * tst_nokey, then reads the written controller source and checks fragments of it as plain strings.
 * run fixes the target, service and controller packages and the five actions, and adds each test's
 * extra properties. controller maps a model name to its file under dir/java/c/tst. tst_nokey lives
 * for the whole class: it is created before all tests and dropped after them.
 */
package net.belvotra.mgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ControllerPluginTest extends Mbg {

    /**
     * Puts the DTO classes in package d and gives four name patterns in which {model} is replaced.
     * For example, TstGoods gives TstGoodsAdd, TstGoodsEdit, TstGoodsQuery and TstGoodsResult,
     * which the assertions then look for in imports and signatures.
     */
    private static final String DTO = """
            <property name="dtoPackage" value="d"/>
            <property name="dtoMethod" value="{model}Add,{model}Edit,{model}Query,{model}Result"/>""";

    @BeforeAll
    static void createTableWithoutKey() throws Exception {
        // IF NOT EXISTS lets setup pass even if an earlier aborted run left the table behind; the
        // primary key refusal test needs this table.
        Mbg.sql("CREATE TABLE IF NOT EXISTS tst_nokey (name VARCHAR(8))");
    }

    @AfterAll
    static void dropTableWithoutKey() throws Exception {
        Mbg.sql("DROP TABLE tst_nokey");
    }

    /**
     * The extra properties are spliced into the plugin element after the fixed ones, and
     * targetProject points into the temp folder so the controller lands under dir/java. Returns
     * the generator warnings.
     */
    private List<String> run(String properties, String tables) throws Exception {
        return Mbg.run(dir, """
                <plugin type="net.belvotra.mgp.ControllerPlugin">
                    <property name="targetProject" value="%s/java"/>
                    <property name="servicePackage" value="s"/>
                    <property name="controllerPackage" value="c"/>
                    <property name="actions" value="add,info,edit,del,list"/>
                    %s
                </plugin>""".formatted(dir, properties), tables);
    }

    private Path controller(String model) {
        // The tst folder matches the subpackage taken from the first word of the table name, as
        // PluginUtilTest shows for packageName, so tst_goods gives c/tst/TstGoodsController.java.
        return dir.resolve("java/c/tst/" + model + "Controller.java");
    }

    /**
     * With DTO classes and ModelAttribute binding, the controller is expected to import from d.tst
     * and s.tst and map /tst/goods from the table name. The table remark Goods is expected as the
     * tag and in the operation text, and the Result class is expected for info and list.
     */
    @Test
    void writesTheControllerWithDtoClasses() throws Exception {
        run(DTO + "<property name=\"requestModel\" value=\"ModelAttribute\"/>", "<table tableName=\"tst_goods\"/>");
        String code = Files.readString(controller("TstGoods"));
        assertTrue(code.contains("import d.tst.TstGoodsAdd;"), code);
        assertTrue(code.contains("import s.tst.TstGoodsService;"), code);
        assertTrue(code.contains("@RequestMapping(\"/tst/goods\")\n@Api(tags = \"Goods\")\npublic class TstGoodsController {"), code);
        assertTrue(code.contains("@ApiOperation(\"Add Goods\")"), code);
        assertTrue(code.contains("public ResultInfo<Long> add(@ModelAttribute TstGoodsAdd add) {"), code);
        assertTrue(code.contains("BeanUtils.copyProperties(add, param);"), code);
        assertTrue(code.contains("return R.ok(param.getId());"), code);
        assertTrue(code.contains("public ResultInfo<Integer> edit(@ModelAttribute TstGoodsEdit update) {"), code);
        assertTrue(code.contains("Integer updated = tstGoodsService.update(param);"), code);
        assertTrue(code.contains("public ResultInfo<Integer> del(@RequestParam(\"ids\") List<Long> ids) {"), code);
        assertTrue(code.contains("TstGoodsResult info = tstGoodsService.listQueryOne(query);"), code);
        assertTrue(code.contains("public ResultList<TstGoodsResult> list(@ModelAttribute TstGoodsQuery param,"), code);
        assertTrue(code.contains("PageInfo<TstGoodsResult> info = tstGoodsService.listQuery(param, pageIndex, pageSize);"), code);
    }

    @Test
    void plainModelWithRequestBodyAndUpdateBody() throws Exception {
        // The lower-case value requestbody still yields @RequestBody. Without DTO properties the
        // plain model TstGoods is used, and updateBodyUse on the table makes edit call updateBody.
        run("<property name=\"requestModel\" value=\"requestbody\"/>",
                "<table tableName=\"tst_goods\"><property name=\"updateBodyUse\" value=\"yes\"/></table>");
        String code = Files.readString(controller("TstGoods"));
        assertTrue(code.contains("public ResultInfo<Long> add(@RequestBody TstGoods param) {"), code);
        assertTrue(code.contains("public ResultInfo<Integer> edit(@RequestBody TstGoods param) {"), code);
        assertTrue(code.contains("Integer updated = tstGoodsService.updateBody(param);"), code);
        assertTrue(code.contains("TstGoods info = tstGoodsService.loadById(id);"), code);
        assertTrue(code.contains("PageInfo<TstGoods> info = tstGoodsService.list(param, pageIndex, pageSize);"), code);
    }

    @Test
    void queryParametersSkipIgnoredFieldsSetDatesAndCompositeKeysReturnTheCount() throws Exception {
        // id is ignored for add, so add has no id parameter. price has no remark, so its ApiParam
        // value falls back to the name. create_time is in setDateFieldsToAdd, so it is set twice:
        // first from the request, then to now. tst_pair with dto no must not mention TstGoods, and
        // its add returns the added count because a two-column key gives no single id.
        run(DTO + """
                <property name="ignoreFieldsToAdd" value="id,left_id"/>
                <property name="setDateFieldsToAdd" value="create_time"/>""",
                "<table tableName=\"tst_goods\"/><table tableName=\"tst_pair\"><property name=\"dto\" value=\"no\"/></table>");
        String code = Files.readString(controller("TstGoods"));
        // Cuts the source from add up to the del mapping, so the id check sees only add and not
        // the id parameter that info has, which a later assertion expects.
        String add = code.substring(code.indexOf("add("), code.indexOf("@PostMapping(\"/del\")"));
        assertFalse(add.contains("value = \"id\""), add);
        assertTrue(add.contains("@ApiParam(name = \"price\", value = \"price\", required = false) @RequestParam(value = \"price\", required = false) Integer price"), add);
        assertTrue(code.contains("@RequestParam(value = \"id\", required = false) Long id, @ApiParam(name=\"goodsName\""), code);
        assertTrue(add.contains("""
                {
                        java.util.Date now = new java.util.Date();
                        TstGoods param = new TstGoods();
                        param.setGoodsName(goodsName);
                        param.setPrice(price);
                        param.setCreateTime(createTime);
                        param.setCreateTime(now);
                        tstGoodsService.add(param);"""), add);
        assertTrue(code.contains("public ResultList<TstGoodsResult> list(TstGoodsQuery param,"), code);

        code = Files.readString(controller("TstPair"));
        assertFalse(code.contains("TstGoods"), code);
        assertTrue(code.contains("public ResultInfo<Integer> add(@ApiParam(name = \"rightId\""), code);
        assertTrue(code.contains("Integer added = tstPairService.add(param);\n        return R.ok(added);"), code);
    }

    @Test
    void withPagingOffTheListActionIsDroppedAndDelStillImportsList() throws Exception {
        // pageHelperEnable 0 is expected to drop the list action and all PageInfo use, while del
        // still needs java.util.List for its ids parameter.
        run("<property name=\"pageHelperEnable\" value=\"0\"/>", "<table tableName=\"tst_goods\"/>");
        String code = Files.readString(controller("TstGoods"));
        assertTrue(code.contains("import java.util.List;"), code);
        assertTrue(code.contains("del(@RequestParam(\"ids\") List<Long> ids)"), code);
        assertFalse(code.contains("PageInfo"), code);
    }

    @Test
    void controllerNoAndAnExistingFileAreSkipped() throws Exception {
        // A controller file that already exists must keep its content, and controller no on
        // tst_pair must stop its file from being written.
        Files.createDirectories(controller("TstGoods").getParent());
        Files.writeString(controller("TstGoods"), "existing");
        run("", "<table tableName=\"tst_goods\"/><table tableName=\"tst_pair\"><property name=\"controller\" value=\"no\"/></table>");
        assertEquals("existing", Files.readString(controller("TstGoods")));
        assertFalse(Files.exists(controller("TstPair")));
    }

    /**
     * Refusals come in two forms: no primary key and three DTO patterns instead of four throw with
     * fixed messages. Four actionRemarks instead of five only add a warning, and no controller is
     * written.
     */
    @Test
    void badConfigurationsAreRefused() throws Exception {
        RuntimeException error = assertThrows(RuntimeException.class, () -> run("", "<table tableName=\"tst_nokey\"/>"));
        assertEquals("Generator table must include primary key", error.getMessage());

        error = assertThrows(RuntimeException.class, () -> run(DTO.replace(",{model}Result", ""), "<table tableName=\"tst_goods\"/>"));
        assertEquals("dtoMethod and dtoPackage property configuration invalid", error.getMessage());

        List<String> warnings = run("<property name=\"actionRemarks\" value=\"a,b,c,d\"/>", "<table tableName=\"tst_goods\"/>");
        assertTrue(warnings.contains("Error: actionRemarks member must equal 5,order add,info,edit,del,list"), warnings.toString());
        assertFalse(Files.exists(controller("TstGoods")));
    }
}
