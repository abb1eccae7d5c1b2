/*
 * Checks the service generator, which writes a service interface and its implementation and also
 * extends the mapper interface and mapper XML for each table. Tests run Mbg with a fixed plugin
 * block that sets the output under dir/java, impl package s.impl and suffix Service, then read the
 * four outputs back from the java/s, java/s/impl, java/t/mapper and resources/mapper locations.
 * Which methods appear depends on whether the table has a primary key and whether paging is on.
 */
package net.belvotra.mgp.v1;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.belvotra.mgp.Mbg;
import org.junit.jupiter.api.Test;

class ServicePluginTest extends Mbg {

    /**
     * Uses the tst_goods table when a test does not need its own table element.
     */
    private List<String> run(String properties) throws Exception {
        return run(properties, "<table tableName=\"tst_goods\"/>");
    }

    /**
     * The tables string goes straight into the generator config, so a test can set an alias or
     * point at another table.
     */
    private List<String> run(String properties, String tables) throws Exception {
        return Mbg.run(dir, """
                <plugin type="net.belvotra.mgp.v1.ServicePlugin">
                    <property name="targetProject" value="%s/java"/>
                    <property name="serviceImplPackage" value="s.impl"/>
                    <property name="serviceSuffix" value="Service"/>
                    %s
                </plugin>""".formatted(dir, properties), tables);
    }

    @Test
    void writesTheServiceAndItsImplementationAndExtendsTheMapper() throws Exception {
        run("<property name=\"servicePackage\" value=\"s\"/>", "<table tableName=\"tst_goods\" alias=\"g\"/>");
        String service = Mbg.read(dir, "java/s/TstGoodsService.java");
        assertTrue(service.contains("public interface TstGoodsService {"), service);
        assertTrue(service.contains("PageInfo<TstGoods> page(TstGoods param, Integer pageIndex, Integer pageSize);"), service);
        assertTrue(service.contains("TstGoods getById(Long id);"), service);
        assertTrue(service.contains("Integer deleteByIds(List<Long> ids);"), service);

        String impl = Mbg.read(dir, "java/s/impl/TstGoodsServiceImpl.java");
        assertTrue(impl.contains("@Service\npublic class TstGoodsServiceImpl implements TstGoodsService {"), impl);
        assertTrue(impl.contains("@Autowired\n    private TstGoodsMapper tstGoodsMapper;"), impl);
        // startPage must come right before the mapper's list call, since PageHelper applies paging
        // to the next query run on that thread.
        assertTrue(impl.contains("PageHelper.startPage(pageIndex, pageSize);\n        List<TstGoods> list = tstGoodsMapper.list(param);"), impl);
        assertTrue(impl.contains("Integer result = tstGoodsMapper.insertSelective(param);"), impl);
        assertTrue(impl.contains("TstGoods result = tstGoodsMapper.selectByPrimaryKey(id);"), impl);

        String mapper = Mbg.read(dir, "java/t/mapper/TstGoodsMapper.java");
        assertTrue(mapper.contains("List<TstGoods> list(TstGoods param);"), mapper);
        assertTrue(mapper.contains("List<TstGoods> listByIds(@Param(\"ids\") List<Long> ids);"), mapper);
        assertTrue(mapper.contains("Integer deleteByIds(@Param(\"ids\") List<Long> ids);"), mapper);

        String xml = Mbg.read(dir, "resources/mapper/TstGoodsMapper.xml");
        assertTrue(xml.contains("<select id=\"list\" parameterType=\"t.model.TstGoods\" resultMap=\"BaseResultMap\">"), xml);
        // The VARCHAR column is tested both for null and for an empty string, with the column name
        // in snake case and the property in camel case.
        assertTrue(xml.contains("<if test=\"goodsName != null and goodsName != '' \">\n         AND goods_name = #{goodsName,jdbcType=VARCHAR}"), xml);
        assertTrue(xml.contains("<select id=\"listByIds\" resultMap=\"BaseResultMap\">"), xml);
        // Matched exactly, including the trailing space after the table name.
        assertTrue(xml.contains("<delete id=\"deleteByIds\">\n    DELETE FROM tst_goods \n"), xml);
        assertTrue(xml.contains("id in\n"), xml);
    }

    @Test
    void aTableWithoutKeyGetsNoIdMethods() throws Exception {
        // A table without a key is created directly in the database; the finally block drops it
        // even when generation fails, so it does not remain for later tests.
        Mbg.sql("CREATE TABLE IF NOT EXISTS tst_nokey (name VARCHAR(8))");
        try {
            run("<property name=\"servicePackage\" value=\"s\"/>", "<table tableName=\"tst_nokey\"/>");
        } finally {
            Mbg.sql("DROP TABLE tst_nokey");
        }
        // Every output must still contain list but nothing ending in ByIds, because those methods
        // need a key.
        for (String file : new String[]{"java/s/TstNokeyService.java", "java/s/impl/TstNokeyServiceImpl.java",
                "java/t/mapper/TstNokeyMapper.java", "resources/mapper/TstNokeyMapper.xml"}) {
            String code = Mbg.read(dir, file);
            assertTrue(code.contains("list"), code);
            assertFalse(code.contains("ByIds"), code);
        }
    }

    @Test
    void pageHelperDisabledDropsPageAndFirst() throws Exception {
        // With paging off, page and first disappear along with any pagehelper import, while
        // one(TstGoods param) remains.
        run("<property name=\"servicePackage\" value=\"s\"/><property name=\"pageHelperEnable\" value=\"0\"/>");
        for (String file : new String[]{"java/s/TstGoodsService.java", "java/s/impl/TstGoodsServiceImpl.java"}) {
            String code = Mbg.read(dir, file);
            assertFalse(code.contains("page("), code);
            assertFalse(code.contains("first("), code);
            assertFalse(code.contains("pagehelper"), code);
            assertTrue(code.contains("one(TstGoods param)"), code);
        }
    }

    @Test
    void aMissingServicePackageFailsValidation() throws Exception {
        // Without servicePackage, a warning must name that property and nothing may be written
        // under java/s.
        List<String> warnings = run("");
        assertTrue(warnings.stream().anyMatch(w -> w.contains("servicePackage")), warnings.toString());
        assertFalse(Files.exists(dir.resolve("java/s")));
    }
}
