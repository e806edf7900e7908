package com.altevo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.altevo.utils.AppLog;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;

public class AppDatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = AppDatabaseHelper.class.getSimpleName();

    private Context context;
    public String databasePath;

    public AppDatabaseHelper(Context context) {
        super(context, "boteapp.db", null, 1);
        this.context = context;
        String packageName = context.getPackageName();
        databasePath = "/data/data/" + packageName + "/databases/";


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
            throw new RuntimeException(ex);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }

    public void ensureDatabase() throws IOException{
        boolean dbExist = databaseExists();
        if(!dbExist){
            this.getReadableDatabase();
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
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    private void createTables() throws SQLException {

    }

    public <T> List<T> queryAll(Class<T> entityClass) throws SQLException {
        return this.getDao(entityClass).queryForAll();
    }

    public void seedData() {

    }

}
