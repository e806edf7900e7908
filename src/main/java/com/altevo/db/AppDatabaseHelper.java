/*
 * Opens the app's SQLite database through ORMLite and, on construction, makes sure a database file
 * exists by copying a bundled asset into the databases folder when none is there. ensureDatabase
 * first opens and closes the database, which makes the Android helper create the file and run
 * onCreate. onCreate builds the four tables and fills them from a CSV asset. The asset copy then
 * overwrites that file. queryAll reads all rows of an entity through its ORMLite DAO.
 */
package com.altevo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.altevo.db.model.City;
import com.altevo.db.model.Country;
import com.altevo.db.model.Nationality;
import com.altevo.db.model.State;
import com.altevo.utils.AppLog;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;

public class AppDatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = AppDatabaseHelper.class.getSimpleName();

    private Context context;
    /**
     * Ends with a slash so a file name can be appended directly, giving the databases folder plus
     * "/boteapp.db".
     */
    public String databasePath;

    public AppDatabaseHelper(Context context) {
        // Schema version 1; because onUpgrade is empty, raising this number changes no tables.
        super(context, "boteapp.db", null, 1);
        this.context = context;
        databasePath = context.getDatabasePath("boteapp.db").getParent() + "/";


        // ensureDatabase handles copy failures itself, so this catch only prints, and the helper
        // is built even if the file could not be prepared.
        try {
            ensureDatabase();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            createTables();
            seedData();
        } catch (SQLException ex){
            AppLog.logError(ex.getMessage());
            // Wrapping in an unchecked exception lets the failure leave onCreate, whose signature
            // allows no SQLException.
            throw new RuntimeException(ex);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }

    public void ensureDatabase() throws IOException{
        boolean dbExist = databaseExists();
        if(!dbExist){
            // closed again before the copy overwrites its file
            this.getReadableDatabase().close();
            try {
                this.copyDatabaseFromAssets();
            }catch (IOException ex) {
                ex.printStackTrace();
                AppLog.logError("Error while copy database");
            }
        }
    }

    // check whether database already exist
    private boolean databaseExists() {
        String myPath = databasePath + "boteapp.db";
        File dbFile = new File(myPath);
        // Only presence is tested, so an empty or partly copied file counts as existing and is
        // never copied again.
        boolean dbExist = dbFile.exists();
        AppLog.logError("DB Exist : " + dbExist);
        return dbExist;
    }

    // copy boteapp.db from the assets into the databases folder
    private void copyDatabaseFromAssets() throws IOException {

        InputStream myInput = context.getAssets().open("boteapp.db");
        String outFileName = databasePath + "boteapp.db";
        OutputStream myOutput = new FileOutputStream(outFileName);

        if(myInput != null && myOutput != null) {
            byte[] buffer = new byte[1024];
            int length;
            // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the asset.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * Creates the country, state, city and nationality tables in that order, before seedData
     * inserts into them.
     */
    private void createTables() throws SQLException {
        TableUtils.createTable(getConnectionSource(), Country.class);
        TableUtils.createTable(getConnectionSource(), State.class);
        TableUtils.createTable(getConnectionSource(), City.class);
        TableUtils.createTable(getConnectionSource(), Nationality.class);
    }

    public <T> List<T> queryAll(Class<T> entityClass) throws SQLException {
        // Returns every row of the entity's table as mapped objects; the DAO comes from the helper
        // for the given class.
        return this.getDao(entityClass).queryForAll();
    }

    /**
     * Fills the tables from assets/data/places.csv: one row a line, the first field naming the
     * table (country, state, city, nationality), the others its columns; # starts a comment.
     */
    public void seedData() throws SQLException {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open("data/places.csv"), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                // Splits on every comma with no quoting. For example, "state,5,Texas,1" gives id
                // 5, name Texas and country_id 1. A value containing a comma shifts the fields,
                // and a line with too few fields throws ArrayIndexOutOfBoundsException, which this
                // method does not catch.
                String[] fields = line.split(",");
                if (fields[0].equals("country")) {
                    getDao(Country.class).executeRaw("INSERT INTO countries (id, name, code, callingCode) VALUES (?, ?, ?, ?)",
                            fields[1], fields[2], fields[3], fields[4]);
                } else if (fields[0].equals("state")) {
                    getDao(State.class).executeRaw("INSERT INTO states (id, name, country_id) VALUES (?, ?, ?)",
                            fields[1], fields[2], fields[3]);
                } else if (fields[0].equals("city")) {
                    getDao(City.class).executeRaw("INSERT INTO cities (id, name, state_id) VALUES (?, ?, ?)",
                            fields[1], fields[2], fields[3]);
                } else if (fields[0].equals("nationality")) {
                    // Nationality lines supply only a name, so the id is left to the table.
                    getDao(Nationality.class).executeRaw("INSERT INTO nationalities (name) VALUES (?)",
                            fields[1]);
                }
            }
            reader.close();
        } catch (IOException ex) {
            // Turned into an SQLException so onCreate's catch handles a missing or unreadable CSV
            // like a failed insert.
            throw new SQLException("Can not read data/places.csv", ex);
        }
    }

}
