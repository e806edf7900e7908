/*
 * Read-only ORMLite mapping of a row in the cities table, exposing its id, name and state_id
 * column.
 */
package com.altevo.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "cities")
public class City {

    @DatabaseField(columnName = "id")
    private String id = "";

    @DatabaseField(columnName = "name")
    private String name = "";

    @DatabaseField(columnName = "state_id")
    private String stateId = "";

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStateId() {
        return stateId;
    }
}
