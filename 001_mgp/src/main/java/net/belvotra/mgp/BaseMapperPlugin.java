/*
 * Renames each table's generated XML mapper file and deletes stale mapper files from the output
 * folder during MyBatis Generator runs. When a table's XML document is built, the Mapper.xml
 * ending is swapped for a configured suffix. Files named with the table's prefix plus each listed
 * ending are then removed from the target package folder.
 */
package net.belvotra.mgp;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.api.dom.xml.Document;
import org.mybatis.generator.logging.Log;
import org.mybatis.generator.logging.LogFactory;

public class BaseMapperPlugin extends PluginAdapter {
    private Log log;

    @Override
    public void initialized(IntrospectedTable introspectedTable){
        log = LogFactory.getLog(getClass());
    }

    @Override
    public boolean sqlMapDocumentGenerated(Document document, IntrospectedTable introspectedTable) {
         String originalName = introspectedTable.getMyBatis3XmlMapperFileName();
         // The generator's name is expected to end in Mapper.xml. For UserMapper.xml the prefix is
         // User, and the default suffix gives User0Mapper.xml.
         String prefix = originalName.substring(0, originalName.length() - "Mapper.xml".length());
         String newName = prefix
                + properties.getProperty("suffix", "0Mapper")
                + ".xml";
        introspectedTable.setMyBatis3XmlMapperFileName(newName);

        // The default list holds only Mapper, so only UserMapper.xml is deleted. Blank entries,
        // such as the middle one in "a,,b", are skipped.
        String deletes[] = properties.getProperty("deletes", "Mapper").split(",");
        for(String item: deletes){
            if (StringUtils.isNotBlank(item)) {
                String targetProject = getContext().getSqlMapGeneratorConfiguration().getTargetProject();
                String targetPackage = getContext().getSqlMapGeneratorConfiguration().getTargetPackage();
                // The target package's dots become folders, so package a.b with ending Mapper
                // gives targetProject/a/b/UserMapper.xml.
                File file = Paths.get(
                        targetProject,
                        targetPackage.replace(".", "/"),
                        prefix + item + ".xml").toFile();
                if (file.exists()) {
                    log.warn("Delete mapper file: " + file.getPath());
                    file.delete();
                }
            }
        }
        // Returning true keeps the document, so it is written under the new name set above.
        return true;
    }

    @Override
    public boolean validate(List<String> warnings) {
        return true;
    }
}
