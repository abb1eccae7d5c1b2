/*
 * Runs the Lombok plugin on one table and reads the generated model source. The tests check that
 * @Data replaces getters and setters, and which field annotations come from column remarks,
 * per-table ignores and date formats. model reads TstGoods.java from the t.model package that Mbg
 * configures.
 */
package net.belvotra.mgp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

class LombokPluginTest extends Mbg {

    private String model(String properties, String table) throws Exception {
        Mbg.run(dir, "<plugin type=\"net.belvotra.mgp.LombokPlugin\">" + properties + "</plugin>", table);
        return Mbg.read(dir, "java/t/model/TstGoods.java");
    }

    @Test
    void modelGetsDataAndColumnAnnotationsInsteadOfAccessors() throws Exception {
        String model = model("<property name=\"addApiModelProperty\" value=\"true\"/>",
                "<table tableName=\"tst_goods\"/>");
        assertTrue(model.contains("@Data\npublic class TstGoods"), model);
        assertFalse(model.contains("getGoodsName()"), model);
        assertFalse(model.contains("setGoodsName("), model);
        assertTrue(model.contains("@Column(name = \"goods_name\")\n    @ApiModelProperty(value = \"Goods name\")\n"), model);
        assertTrue(model.contains("@JsonFormat(pattern = \"yyyy-MM-dd'T'HH:mm:ssZ\")"), model);
        assertTrue(model.contains("@DateTimeFormat(pattern = \"yyyy-MM-dd'T'HH:mm:ssZ\")"), model);
        // a column without remarks gets no @ApiModelProperty
        assertTrue(model.contains("@Column(name = \"price\")\n    private Integer price;"), model);
    }

    @Test
    void ignoresHiddenAndDateFormatsFollowTheConfiguration() throws Exception {
        // apiModelPropertyHidden id adds hidden = true. The table property ignores goods_name puts
        // @JsonIgnore before its @Column, and the table dateFormat replaces the default pattern.
        String model = model("""
                <property name="addApiModelProperty" value="true"/>
                <property name="apiModelPropertyHidden" value="id"/>""", """
                <table tableName="tst_goods">
                    <property name="ignores" value="goods_name"/>
                    <property name="dateFormat" value="yyyy"/>
                </table>""");
        assertTrue(model.contains("@ApiModelProperty(value = \"Id\", hidden = true)"), model);
        assertTrue(model.contains("@JsonIgnore\n    @Column(name = \"goods_name\")"), model);
        assertTrue(model.contains("@JsonFormat(pattern = \"yyyy\")"), model);

        // A column-specific dateFormat:create_time sets that column's pattern. Without
        // addApiModelProperty, no ApiModelProperty appears at all.
        model = model("", """
                <table tableName="tst_goods">
                    <property name="dateFormat:create_time" value="HH:mm"/>
                </table>""");
        assertTrue(model.contains("@DateTimeFormat(pattern = \"HH:mm\")"), model);
        assertFalse(model.contains("ApiModelProperty"), model);
    }

    @Test
    void remarksOnSeveralLinesOrEndingInABackslashStayInTheStringLiteral() throws Exception {
        // The stored remark reads Left, a newline, then side "a\ with a double quote and a
        // trailing backslash. The expected literal escapes the newline, drops the quotes and
        // doubles the backslash.
        Mbg.sql("ALTER TABLE tst_pair MODIFY left_id BIGINT NOT NULL COMMENT 'Left\\nside \"a\\\\'");
        Mbg.run(dir, "<plugin type=\"net.belvotra.mgp.LombokPlugin\"><property name=\"addApiModelProperty\" value=\"true\"/></plugin>",
                "<table tableName=\"tst_pair\"/>");
        // The test reads the key class TstPairKey, where the two key columns of tst_pair,
        // including left_id, are expected.
        String model = Mbg.read(dir, "java/t/model/TstPairKey.java");
        assertTrue(model.contains("@ApiModelProperty(value = \"Left\\nside a\\\\\")"), model);
    }
}
