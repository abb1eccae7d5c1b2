package net.belvotra.mgp;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.mybatis.generator.api.MyBatisGenerator;
import org.mybatis.generator.config.Configuration;
import org.mybatis.generator.config.xml.ConfigurationParser;
import org.mybatis.generator.internal.DefaultShellCallback;

/**
 * Base of the tests: SQL on the local database mgp (started by db.sh), the tables tst_goods and
 * tst_pair for each test class, and MyBatis Generator runs on a small configuration that writes
 * under the test's folder.
 */
public abstract class Mbg {

    public static final String URL = "jdbc:mariadb://localhost:3306/mgp";

    /** A table with an auto-increment key, a default, an index, a date and a column without remarks. */
    public static final String GOODS = """
            CREATE TABLE IF NOT EXISTS tst_goods (
                id          BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT 'Id',
                goods_name  VARCHAR(64) DEFAULT 'none' COMMENT 'Goods name',
                price       INT,
                create_time DATETIME COMMENT 'Created',
                KEY idx_goods_name (goods_name)
            ) COMMENT 'Goods'""";

    /** A table with a two-column key and no remarks. */
    public static final String PAIR = """
            CREATE TABLE IF NOT EXISTS tst_pair (
                left_id  BIGINT NOT NULL,
                right_id BIGINT NOT NULL,
                PRIMARY KEY (left_id, right_id)
            )""";

    @TempDir
    protected Path dir;

    @BeforeAll
    static void createTables() throws SQLException {
        sql(GOODS, PAIR);
    }

    @AfterAll
    static void dropTables() throws SQLException {
        sql("DROP TABLE tst_goods", "DROP TABLE tst_pair");
    }

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(URL, "mgp", "mgp");
    }

    public static void sql(String... statements) throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /** The first column of the first row, as a string. */
    public static String query(String sql) throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Runs MyBatis Generator with the given plugin elements (context properties first) on the given
     * table elements, writing models and mappers to dir/java and dir/resources. Returns the warnings.
     */
    public static List<String> run(Path dir, String plugins, String tables) throws Exception {
        Files.createDirectories(dir.resolve("java"));
        Files.createDirectories(dir.resolve("resources"));
        String xml = """
                <?xml version="1.0" encoding="UTF-8"?>
                <!DOCTYPE generatorConfiguration PUBLIC "-//mybatis.org//DTD MyBatis Generator Configuration 1.0//EN"
                        "http://mybatis.org/dtd/mybatis-generator-config_1_0.dtd">
                <generatorConfiguration>
                    <context id="test" targetRuntime="MyBatis3">
                        %s
                        <jdbcConnection driverClass="org.mariadb.jdbc.Driver" connectionURL="%s" userId="mgp" password="mgp"/>
                        <javaModelGenerator targetPackage="t.model" targetProject="%3$s/java"/>
                        <sqlMapGenerator targetPackage="mapper" targetProject="%3$s/resources"/>
                        <javaClientGenerator type="XMLMAPPER" targetPackage="t.mapper" targetProject="%3$s/java"/>
                        %4$s
                    </context>
                </generatorConfiguration>
                """.formatted(plugins, URL, dir, tables);
        List<String> warnings = new ArrayList<>();
        Configuration configuration = new ConfigurationParser(warnings).parseConfiguration(new StringReader(xml));
        new MyBatisGenerator(configuration, new DefaultShellCallback(true), warnings).generate(null);
        return warnings;
    }

    public static String read(Path dir, String path) throws IOException {
        return Files.readString(dir.resolve(path));
    }
}
