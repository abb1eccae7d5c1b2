/*
 * Checks the controller generator by running it through Mbg on the tst_goods table and reading
 * back the generated controller source from the inherited test directory. Each test adds its own
 * properties to a fixed plugin block that sets the output under dir/java, service package s, all
 * five actions and the ModelAttribute request model. Assertions match exact text, including
 * newlines and indentation, so a formatting change in the generated code breaks them.
 */
package net.belvotra.mgp.v1;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.belvotra.mgp.Mbg;
import org.junit.jupiter.api.Test;

class ControllerPluginTest extends Mbg {

    /**
     * The properties string is inserted after the fixed ones, and the warnings list from Mbg.run
     * is returned so validation tests can inspect it.
     */
    private List<String> run(String properties) throws Exception {
        return Mbg.run(dir, """
                <plugin type="net.belvotra.mgp.v1.ControllerPlugin">
                    <property name="targetProject" value="%s/java"/>
                    <property name="servicePackage" value="s"/>
                    <property name="actions" value="add,info,edit,del,list"/>
                    <property name="requestModel" value="ModelAttribute"/>
                    %s
                </plugin>""".formatted(dir, properties), "<table tableName=\"tst_goods\"/>");
    }

    @Test
    void writesTheControllerWithResultConstructors() throws Exception {
        run("<property name=\"controllerPackage\" value=\"c\"/>");
        String code = Mbg.read(dir, "java/c/TstGoodsController.java");
        assertTrue(code.contains("import s.TstGoodsService;"), code);
        // Checks that the mapping path is split from the table name, then the Api tag, then the
        // class line, each on its own line.
        assertTrue(code.contains("@RequestMapping(\"/tst/goods\")\n@Api(tags = \"Goods\")\npublic class TstGoodsController {"), code);
        assertTrue(code.contains("public ResultInfo<Long> add(@ModelAttribute TstGoods param) {"), code);
        assertTrue(code.contains("ResultInfo<Long> info = new ResultInfo<>(param.getId());"), code);
        assertTrue(code.contains("ResultInfo<Integer> info = new ResultInfo<>(deleted);"), code);
        assertTrue(code.contains("TstGoods info = tstGoodsService.loadById(id);\n        return new ResultInfo<>(info);"), code);
        assertTrue(code.contains("PageInfo<TstGoods> info = tstGoodsService.list(param, pageIndex, pageSize);\n        return new ResultList<>(info);"), code);
    }

    /**
     * This test repeats requestModel after the fixed ModelAttribute entry and expects the query
     * form with optional request parameters.
     */
    @Test
    void queryParametersAreOptionalAndDelImportsListWithPagingOff() throws Exception {
        run("""
                <property name="controllerPackage" value="c"/>
                <property name="requestModel" value="query"/>
                <property name="pageHelperEnable" value="0"/>""");
        String code = Mbg.read(dir, "java/c/TstGoodsController.java");
        assertTrue(code.contains("import java.util.List;"), code);
        assertTrue(code.contains("add(@ApiParam(name = \"id\", value = \"Id\", required = false) @RequestParam(value = \"id\", required = false) Long id,"), code);
        // Spacing is matched exactly and differs between add and edit: edit's ApiParam has no
        // spaces around '=' after name.
        assertTrue(code.contains("edit(@ApiParam(name=\"id\", value=\"Id\", required = false) @RequestParam(value = \"id\", required = false) Long id,"), code);
    }

    /**
     * With no controllerPackage, a warning must name that property and java/web must not exist.
     */
    @Test
    void aMissingControllerPackageFailsValidation() throws Exception {
        List<String> warnings = run("");
        assertTrue(warnings.stream().anyMatch(w -> w.contains("controllerPackage")), warnings.toString());
        assertFalse(Files.exists(dir.resolve("java/web")));
    }
}
