package net.belvotra.mgp;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * The template data of one table, built by Gen.data.
 */
@Data
public class GenData {

    private Date time;

    private long timeStamp;

    private String modelName;

    private String tableName;

    private String tablePath;

    private String funId;

    private long code;

    private String description;

    private List<ViewEntity> columns;
}
