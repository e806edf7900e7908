/*
 * ORMLite mapping of the nationalities table that reads only its name column, which defaults to an
 * empty string.
 */
package com.altevo.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "nationalities")
public class Nationality {

    @DatabaseField(columnName = "name")
    private String name = "";

    public String getName() {
        return name;
    }
}
