/*
 * Checks that the mapper plugin renames the generated mapper XML and removes older mapper files.
 * Each test seeds files in the temp folder's resources/mapper, runs the generator on tst_goods,
 * then checks which file names exist afterwards.
 */
package net.belvotra.mgp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class BaseMapperPluginTest extends Mbg {

    /**
     * Creates resources/mapper under the per-test temp folder when needed, because the seed files
     * are written before the generator has made that folder. Returns the path of the given name
     * there.
     */
    private Path mapper(String name) throws Exception {
        return Files.createDirectories(dir.resolve("resources/mapper")).resolve(name);
    }

    @Test
    void renamesTheMapperXmlAndDeletesTheOldOne() throws Exception {
        Files.writeString(mapper("TstGoodsMapper.xml"), "old");
        Mbg.run(dir, "<plugin type=\"net.belvotra.mgp.BaseMapperPlugin\"/>", "<table tableName=\"tst_goods\"/>");
        assertTrue(Files.exists(mapper("TstGoods0Mapper.xml")));
        assertFalse(Files.exists(mapper("TstGoodsMapper.xml")));
    }

    /**
     * With suffix Dao the file becomes TstGoodsDao.xml, and the default Mapper name is expected to
     * stay. The deletes list "Old, ,Gone" holds a blank entry and a name with no file, yet only
     * TstGoodsOld.xml is expected to disappear.
     */
    @Test
    void suffixNamesTheFileAndDeletesNamesTheOldOnes() throws Exception {
        Files.writeString(mapper("TstGoodsMapper.xml"), "kept");
        Files.writeString(mapper("TstGoodsOld.xml"), "old");
        Mbg.run(dir, """
                <plugin type="net.belvotra.mgp.BaseMapperPlugin">
                    <property name="suffix" value="Dao"/>
                    <property name="deletes" value="Old, ,Gone"/>
                </plugin>""", "<table tableName=\"tst_goods\"/>");
        assertTrue(Files.exists(mapper("TstGoodsDao.xml")));
        assertTrue(Files.exists(mapper("TstGoodsMapper.xml")));
        assertFalse(Files.exists(mapper("TstGoodsOld.xml")));
    }
}
