package net.belvotra.mgp;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A table or view and its remarks, listed by Gen.list.
 */
@Data
@AllArgsConstructor
public class GenTableInfo {

    private String tableName;

    private String remarks;
}
