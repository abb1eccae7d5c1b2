package net.belvotra.mgp;

import lombok.Data;

/**
 * One column as the view templates see it.
 */
@Data
public class ViewEntity {

    private int index;

    private String name;

    private String camelName;

    private String getter;

    private String dataType;

    private String remark;

    private String value;

    private String type;

    private int isTime;

    private int isIncrement;
}
