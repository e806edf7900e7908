/*
 * ORMLite mapping of a row in the countries table, with getters for its name, code, calling code
 * and numeric id; there are no setters, so values come only from ORMLite.
 */
package com.altevo.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "countries")
public class Country {

    @DatabaseField(columnName = "callingCode")
    private int callingCode;

    @DatabaseField(columnName = "id")
    private int id;

    @DatabaseField(columnName = "name")
    private String name = "";

    @DatabaseField(columnName = "code")
    private String code = "";

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public int getCallingCode() {
        return callingCode;
    }

    public int getId() {
        return id;
    }

}
