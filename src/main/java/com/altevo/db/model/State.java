/*
 * ORMLite entity for rows of the states table. StateAdapter shows the name and passes id and
 * countryId on to its listener.
 */
package com.altevo.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Read-only mapping of the states table; country_id is the Country id written as a string. ORMLite
 * builds rows through the implicit no-argument constructor, so keep one if you add constructors.
 */
@DatabaseTable(tableName = "states")
public class State {

    /**
     * The fields start as empty text, which a new object keeps until ORMLite fills them from a
     * row.
     */
    @DatabaseField(columnName = "id")
    private String id = "";

    @DatabaseField(columnName = "name")
    private String name = "";

    @DatabaseField(columnName = "country_id")
    private String countryId = "";

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCountryId() {
        return countryId;
    }
}
