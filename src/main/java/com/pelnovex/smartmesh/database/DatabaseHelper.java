/*
 * Defines the SQLite schema behind the mesh app's stored data: a database file named CSR.db at
 * schema version 1 with four tables for groups, devices, scenes and per-device scenario settings.
 * SQLiteOpenHelper calls onCreate when the file does not exist yet, and onCreate builds the four
 * tables one after another. List-valued fields such as a device's group ids, a group's member
 * devices and a scene's members go into BLOB columns that DatabaseManager encodes and decodes with
 * ByteArrayUtils. The column order of each CREATE statement has to match the positional INSERT
 * statements in DatabaseManager.
 */
package com.pelnovex.smartmesh.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {


    private Context context;

    public DatabaseHelper(Context context) {
        // The version passed here is 1; raising it makes SQLiteOpenHelper call onUpgrade, which is
        // empty, so tables on devices that already have the file would keep their old columns.
        super(context, "CSR.db", null, 1);
        this.context = context;
    }

    /**
     * Here the groupId column is a BLOB holding the device's list of group ids, unlike the single
     * integer groupId in GroupsTable; coldValue and warmValue exist here but are not written by
     * DatabaseManager.deviceToValues.
     */
    private void createDevicesTable(SQLiteDatabase db) {
        StringBuffer createTableSql = new StringBuffer();
        createTableSql.append("CREATE TABLE [DevicesTable](");
        createTableSql.append("[id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
        createTableSql.append("[deviceHash] INTEGER,");
        createTableSql.append("[deviceId] INTEGER,");
        createTableSql.append("[name] TEXT,");
        createTableSql.append("[groupId] BLOB,");
        createTableSql.append("[groupNameId] INTEGER,");
        createTableSql.append("[groupName] TEXT,");
        createTableSql.append("[appearance] INTEGER,");
        createTableSql.append("[uuid] BLOB,");
        createTableSql.append("[authCode] INTEGER,");
        createTableSql.append("[brightness] INTEGER,");
        createTableSql.append("[switch] INTEGER,");
        createTableSql.append("[coldValue] INTEGER,");
        createTableSql.append("[warmValue] INTEGER,");
        createTableSql.append("[roleType] INTEGER,");
        // SQLite checks this foreign key only when foreign key support is switched on for the
        // connection.
        createTableSql.append("FOREIGN KEY (groupName) REFERENCES GroupsTable (name))");

        db.execSQL(createTableSql.toString());
    }

    /**
     * DatabaseManager.saveGroup inserts with VALUES(null,?,?,?,?,?,?), so these seven columns must
     * stay in this order; the null lets AUTOINCREMENT pick id.
     */
    private void createGroupsTable(SQLiteDatabase db) {
        StringBuffer createTableSql = new StringBuffer();
        createTableSql.append("CREATE TABLE [GroupsTable](");
        createTableSql.append("[id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
        createTableSql.append("[groupId] INTEGER,");
        createTableSql.append("[groupNameId] INTEGER,");
        createTableSql.append("[name] TEXT,");
        createTableSql.append("[selectedDevicesId] BLOB,");
        createTableSql.append("[switch] INTEGER,");
        createTableSql.append("[appearanceType] INTEGER)");

        db.execSQL(createTableSql.toString());
    }

    /**
     * saveScenario inserts null plus twelve values in exactly this column order, with onOff
     * holding 1 or 0 and the four colour channels as floats.
     */
    private void createScenarioTable(SQLiteDatabase db) {
        StringBuffer createTableSql = new StringBuffer();
        createTableSql.append("CREATE TABLE [ScenarioTable](");
        createTableSql.append("[id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
        createTableSql.append("[deviceId] INTEGER,");
        createTableSql.append("[appearance] INTEGER,");
        createTableSql.append("[deviceName] TEXT,");
        createTableSql.append("[sceneId] INTEGER,");
        createTableSql.append("[role] INTEGER,");
        createTableSql.append("[mode] INTEGER,");
        createTableSql.append("[effect] INTEGER,");
        createTableSql.append("[onOff] INTEGER,");
        createTableSql.append("[red] FLOAT,");
        createTableSql.append("[green] FLOAT,");
        createTableSql.append("[blue] FLOAT,");
        createTableSql.append("[white] FLOAT,");
        createTableSql.append("FOREIGN KEY (deviceId) REFERENCES DevicesTable (deviceId))");

        db.execSQL(createTableSql.toString());
    }

    /**
     * saveScene inserts null plus four values in this order, with selectedScenarioId holding the
     * encoded member id array.
     */
    private void createScenesTable(SQLiteDatabase db) {
        StringBuffer createTableSql = new StringBuffer();
        createTableSql.append("CREATE TABLE [ScenesTable](");
        createTableSql.append("[id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
        createTableSql.append("[sceneId] INTEGER,");
        createTableSql.append("[sceneNameId] INTEGER,");
        createTableSql.append("[sceneName] TEXT,");
        createTableSql.append("[selectedScenarioId] BLOB)");

        db.execSQL(createTableSql.toString());

    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Referenced tables are created before the tables that point at them: GroupsTable before
        // DevicesTable, and DevicesTable before ScenarioTable.
        createGroupsTable(db);
        createDevicesTable(db);
        createScenesTable(db);
        createScenarioTable(db);
    }

    /**
     * Left empty, so moving to a higher version number keeps every existing table and row exactly
     * as it was.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
