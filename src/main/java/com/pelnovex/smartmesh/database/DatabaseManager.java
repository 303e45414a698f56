/*
 * Maps the four tables created by DatabaseHelper to the app's model objects through a lazily
 * created singleton: BaseFrame for devices, DeviceRecord for groups, GroupInfo for scenes and
 * ControlStatus for scenarios. A single SQLiteDatabase field is shared by every method;
 * openDatabase reopens it through the helper whenever it is null or closed, which nested calls
 * such as saveDevice calling getDeviceById and updateRows depend on, because an inner call may
 * have closed it. Each save method looks up a row by its id column, inserts and returns true when
 * none is found, and otherwise updates by that id and returns false. Int arrays are stored as
 * blobs through ByteArrayUtils, and device rows are rebuilt through FrameFactory according to
 * their appearance.
 */
package com.pelnovex.smartmesh.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelnovex.smartmesh.model.ControlStatus;
import com.pelnovex.smartmesh.model.DeviceRecord;
import com.pelnovex.smartmesh.model.GroupInfo;
import com.pelnovex.smartmesh.model.device.BaseFrame;
import com.pelnovex.smartmesh.model.device.FrameFactory;
import com.pelnovex.smartmesh.util.ByteArrayUtils;
import com.pelnovex.smartmesh.util.MeshUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Single access point for the SQLite tables: devices, groups, scenes and scenarios. Every public
 * method opens the shared connection on entry and most close it again before returning, so no
 * caller should hold a cursor across calls. They are synchronized, because the list screens load
 * on a worker thread while the main thread reads and writes, and one call's close would otherwise
 * end the other's connection.
 */
public class DatabaseManager {

    /**
     * Only read by getAllGroups, which passes it to MeshUtils.getManagerName.
     */
    private Context context;
    private static DatabaseManager instance;
    private DatabaseHelper helper;
    /**
     * Shared by all methods and closed by many of them, so it is only used after openDatabase.
     */
    private SQLiteDatabase database;
    /**
     * Keyed by the device name, so a later frame with the same name replaces the
     * earlier entry. A null name is accepted as a HashMap key.
     */
    private HashMap<String, BaseFrame> deviceCache = new HashMap<>();

    private DatabaseManager(Context context) {
        if (helper == null) {
            helper = new DatabaseHelper(context);
        }
        this.context = context;
    }

    /**
     * Counts by loading every row of GroupsTable; an empty table gives 0.
     */
    public synchronized int getGroupCount() {
        openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM GroupsTable", null);
        int result = cursor.getCount();
        cursor.close();
        closeDatabase();
        return result;
    }

    /**
     * The connection stays open because the returned cursor reads from it; the caller closes the
     * cursor, and a SQLException is logged and turns into a null return.
     */
    private Cursor queryGroupByGroupId(int groupId) {
        String[] selectionArgs = {String.valueOf(groupId)};
        Cursor cursor = null;
        try {
            cursor = queryTable("GroupsTable", new String[]{"id", "groupId", "groupNameId",
                    "name", "selectedDevicesId", "switch", "appearanceType"}, "groupId = ?",
                    selectionArgs, null);
        } catch (SQLException e) {
            Log.e("apps", Log.getStackTraceString(e));
        }
        return cursor;
    }

    /**
     * Reads the cursor's current row, so the caller must have moved it onto a row; id is not read,
     * and the selectedDevicesId blob becomes the int array of member device ids.
     */
    private DeviceRecord cursorToGroup(Cursor cursor) {
        DeviceRecord group = new DeviceRecord();
        group.setGroupId(cursor.getInt(cursor.getColumnIndex("groupId")));
        group.setGroupNameId(cursor.getInt(cursor.getColumnIndex("groupNameId")));
        group.setName(cursor.getString(cursor.getColumnIndex("name")));
        group.setDeviceIds(ByteArrayUtils.toIntArray(cursor.getBlob(cursor.getColumnIndex("selectedDevicesId"))));
        group.setSwitchState(cursor.getInt(cursor.getColumnIndex("switch")));
        group.setAppearanceType(cursor.getInt(cursor.getColumnIndex("appearanceType")));
        return group;
    }

    /**
     * Only the first call builds the instance, so its Context is the one the helper and
     * getAllGroups use from then on; later Context arguments are ignored.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    /**
     * Sorting ascending and taking the last row yields the largest sceneNameId, for example 5 for
     * stored values 2, 5 and 3; an empty table or a SQLException gives 0.
     */
    public synchronized int getMaxSceneNameId() {
        openDatabase();
        try {
            Cursor cursor = database.query("ScenesTable", null, null, null, null, null, "sceneNameId ASC");
            if (cursor.moveToLast()) {
                int count = cursor.getInt(cursor.getColumnIndex("sceneNameId"));
                cursor.close();
                return count;
            }
            cursor.close();
        } catch (SQLException e) {
            Log.e("apps", Log.getStackTraceString(e));
        }
        return 0;
    }

    /**
     * Returns only the first matching row, or null when the device has no scenario.
     */
    public synchronized ControlStatus getScenarioByDeviceId(int deviceId) {
        ControlStatus scenario = null;
        openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM ScenarioTable WHERE deviceId = ?",
                new String[]{String.valueOf(deviceId)});
        if (cursor.moveToFirst()) {
            scenario = cursorToScenario(cursor);
        }
        cursor.close();
        closeDatabase();
        return scenario;
    }

    /**
     * Gives an empty list when no scenario belongs to the scene.
     */
    public synchronized ArrayList<ControlStatus> getScenariosBySceneId(int sceneId) {
        ArrayList<ControlStatus> scenarios = new ArrayList<>();
        openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM ScenarioTable WHERE sceneId = ?",
                new String[]{String.valueOf(sceneId)});
        while (cursor.moveToNext()) {
            ControlStatus scenario = cursorToScenario(cursor);
            scenarios.add(scenario);
        }
        cursor.close();
        closeDatabase();
        return scenarios;
    }

    /**
     * A scene is returned only when exactly one row has the id; none or several rows both give
     * null.
     */
    public synchronized GroupInfo getSceneById(int sceneId) {
        GroupInfo scene = null;
        openDatabase();
        Cursor cursor = queryScenesBySceneId(sceneId);
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                scene = cursorToScene(cursor);
            }
            cursor.close();
        }
        closeDatabase();
        return scene;
    }

    public synchronized int getSceneCount() {
        openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM ScenesTable", null);
        int result = cursor.getCount();
        cursor.close();
        closeDatabase();
        return result;
    }

    /**
     * Selects every column cursorToScene reads; on SQLException it logs and returns null, which
     * getSceneById checks for.
     */
    private Cursor queryScenesBySceneId(int sceneId) {
        String[] selectionArgs = {String.valueOf(sceneId)};
        Cursor cursor = null;
        try {
            cursor = queryTable("ScenesTable", new String[]{"id", "sceneId", "sceneName", "sceneNameId",
                    "selectedScenarioId"}, "sceneId = ?", selectionArgs, null);
        } catch (SQLException e) {
            Log.e("apps", Log.getStackTraceString(e));
        }
        return cursor;
    }

    /**
     * The column-to-setter pairs here must mirror saveScenario.
     */
    private ControlStatus cursorToScenario(Cursor cursor) {
        ControlStatus scenario = new ControlStatus();
        scenario.setDeviceId(cursor.getInt(cursor.getColumnIndex("deviceId")));
        scenario.setAppearance(cursor.getInt(cursor.getColumnIndex("appearance")));
        scenario.setDeviceName(cursor.getString(cursor.getColumnIndex("deviceName")));
        scenario.setSceneId(cursor.getInt(cursor.getColumnIndex("sceneId")));
        scenario.setRole(cursor.getInt(cursor.getColumnIndex("role")));
        scenario.setEffect(cursor.getInt(cursor.getColumnIndex("effect")));
        scenario.setWhite(cursor.getInt(cursor.getColumnIndex("white")));
        scenario.setBlue(cursor.getFloat(cursor.getColumnIndex("blue")));
        scenario.setGreen(cursor.getFloat(cursor.getColumnIndex("green")));
        scenario.setRed(cursor.getFloat(cursor.getColumnIndex("red")));
        scenario.setMode(cursor.getInt(cursor.getColumnIndex("mode")));
        // saveScenario stores isEnabled as 1 or 0, so only a stored 1 reads back as enabled and
        // any other number means disabled.
        int onOff = cursor.getInt(cursor.getColumnIndex("onOff"));
        scenario.setEnabled(onOff == 1);
        Log.e("apps", "addOrUpdateScenario  red = " + scenario.getRed() +
                " blue = " + scenario.getBlue() + "  green = " + scenario.getGreen());
        return scenario;
    }

    /**
     * The selectedScenarioId blob is expanded to an int array. This pairing must match saveScene.
     */
    private GroupInfo cursorToScene(Cursor cursor) {
        GroupInfo scene = new GroupInfo();
        scene.setSceneId(cursor.getInt(cursor.getColumnIndex("sceneId")));
        scene.setSceneNameId(cursor.getInt(cursor.getColumnIndex("sceneNameId")));
        scene.setSceneName(cursor.getString(cursor.getColumnIndex("sceneName")));
        scene.setMembers(ByteArrayUtils.toIntArray(cursor.getBlob(cursor.getColumnIndex("selectedScenarioId"))));
        return scene;
    }

    /**
     * getWritableDatabase also makes the helper create the file and run onCreate the first time it
     * is needed.
     */
    private void openDatabase() {
        if (database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }
    }

    /**
     * Each column holds the value of the getter of its name; the groupId column holds the group ids
     * array as a blob and switch the switch state. coldValue and warmValue are not written,
     * so an update leaves their stored values as they were.
     */
    private ContentValues deviceToValues(BaseFrame device) {
        ContentValues values = new ContentValues();
        values.put("deviceHash", device.getDeviceHash());
        values.put("deviceId", device.getDeviceId());
        values.put("name", device.getName());
        // The group id array is encoded as bytes here and decoded back by cursorToDevice with
        // ByteArrayUtils.toIntArray.
        values.put("groupId", ByteArrayUtils.toByteArray(device.getGroupIds()));
        values.put("groupNameId", device.getGroupNameId());
        values.put("groupName", device.getGroupName());
        values.put("appearance", device.getAppearance());
        values.put("uuid", device.getUuid());
        values.put("authCode", device.getAuthCode());
        values.put("switch", device.getSwitchState());
        values.put("brightness", device.getBrightness());
        values.put("roleType", device.getRoleType());
        return values;
    }

    /**
     * True when at least one row was removed; the connection is closed before returning, so
     * callers that keep using database must open it again.
     */
    private boolean deleteRows(String tableName, String whereClause, String[] whereArgs) {
        openDatabase();
        long result = database.delete(tableName, whereClause, whereArgs);
        closeDatabase();
        return result > 0;
    }

    /**
     * Unlike the other helpers, this leaves the connection open, since closing it would end the
     * returned cursor; the caller closes both.
     */
    private Cursor queryTable(String tableName, String[] select, String where, String[] whereArgs, String orderBy) {
        openDatabase();
        Cursor cursor = database.query(tableName, select, where, whereArgs, null, null, orderBy);
        return cursor;
    }

    /**
     * True when at least one row changed; the connection is closed afterwards, as in deleteRows.
     */
    private boolean updateRows(String tableName, ContentValues values, String where, String[] whereArgs) {
        openDatabase();
        long update = database.update(tableName, values, where, whereArgs);
        closeDatabase();
        return update > 0;
    }

    /**
     * Rows come back ordered by ascending deviceId; a SQLException is logged and gives a null
     * cursor.
     */
    private Cursor queryAllDevices() {
        openDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("DevicesTable", null, null, null, null, null, "deviceId ASC");
        } catch (SQLException e) {
            Log.e("apps", Log.getStackTraceString(e));
        }
        return cursor;
    }

    /**
     * Rows come back ordered by ascending groupId; a SQLException is logged and gives a null
     * cursor.
     */
    private Cursor queryAllGroups() {
        openDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("GroupsTable", null, null, null, null, null, "groupId ASC");
        } catch (SQLException e) {
            Log.e("apps", Log.getStackTraceString(e));
        }
        return cursor;
    }

    /**
     * Rows come back ordered by ascending sceneId; a SQLException is logged and gives a null
     * cursor.
     */
    private Cursor queryAllScenes() {
        openDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("ScenesTable", null, null, null, null, null, "sceneId ASC");
        } catch (SQLException e) {
            Log.e("apps", Log.getStackTraceString(e));
        }
        return cursor;
    }

    private Cursor queryDeviceById(int id) {
        String selection = "deviceId = ?";
        String[] selectionArgs = {String.valueOf(id)};
        Cursor cursor = null;
        try {
            // This column list must name every column cursorToDevice reads, since getColumnIndex
            // returns -1 for a column the query did not select and reading index -1 fails.
            cursor = queryTable("DevicesTable", new String[]{"deviceHash", "deviceId", "name", "groupId",
                            "groupNameId", "groupName", "appearance", "uuid", "authCode", "coldValue", "warmValue",
                            "switch", "brightness", "roleType"},
                    selection, selectionArgs, null);
        } catch (SQLException e) {
            Log.e("apps", Log.getStackTraceString(e));
        }
        return cursor;
    }

    /**
     * Mirrors deviceToValues and additionally reads coldValue and warmValue.
     * Those two columns are only filled by writes outside saveDevice.
     */
    private BaseFrame cursorToDevice(Cursor cursor) {

        // deviceHash and authCode are read as long, so values wider than an int come back whole.
        long deviceHash = cursor.getLong(cursor.getColumnIndex("deviceHash"));
        int deviceId = cursor.getInt(cursor.getColumnIndex("deviceId"));
        String name = cursor.getString(cursor.getColumnIndex("name"));

        int[] groupIds = ByteArrayUtils.toIntArray(cursor.getBlob(cursor.getColumnIndex("groupId")));

        int groupNameId = cursor.getInt(cursor.getColumnIndex("groupNameId"));
        String groupName = cursor.getString(cursor.getColumnIndex("groupName"));
        int appearance = cursor.getInt(cursor.getColumnIndex("appearance"));
        byte[] uuid = cursor.getBlob(cursor.getColumnIndex("uuid"));
        long authCode = cursor.getLong(cursor.getColumnIndex("authCode"));
        int brightness = cursor.getInt(cursor.getColumnIndex("brightness"));
        int switchState = cursor.getInt(cursor.getColumnIndex("switch"));
        int coldValue = cursor.getInt(cursor.getColumnIndex("coldValue"));
        int warmValue = cursor.getInt(cursor.getColumnIndex("warmValue"));
        int roleType = cursor.getInt(cursor.getColumnIndex("roleType"));

        //Gerar o device de acordo com o appearance
        BaseFrame device = FrameFactory.createFrame(appearance);
        device.setDeviceHash(deviceHash);
        device.setDeviceId(deviceId);
        device.setName(name);
        // The appearance is set again after construction so the frame carries the stored value, not
        // only the one used to pick its subclass.
        device.setAppearance(appearance);
        device.setUuid(uuid);
        device.setAuthCode(authCode);
        device.setBrightness(brightness);
        device.setGroupIds(groupIds);
        device.setGroupNameId(groupNameId);
        device.setGroupName(groupName);
        device.setSwitchState(switchState);
        device.setColdValue(coldValue);
        device.setWarmValue(warmValue);
        device.setRoleType(roleType);
        return device;
    }

    /**
     * When MeshUtils.getManagerName gives null, an empty list is returned without opening the
     * database; otherwise every group row is returned in the order SQLite yields them, as no ORDER
     * BY is given.
     */
    public synchronized ArrayList<DeviceRecord> getAllGroups() {
        String managerName = MeshUtils.getManagerName(context);
        ArrayList<DeviceRecord> groups = new ArrayList<>();
        if (managerName == null) {
            return groups;
        }
        openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM GroupsTable", null);
        while (cursor.moveToNext()) {
            DeviceRecord group = cursorToGroup(cursor);
            groups.add(group);
        }
        cursor.close();
        closeDatabase();
        return groups;
    }

    /**
     * Only the name column changes, and nothing happens when no row has the id; deviceCache
     * entries, keyed by the old name, are left as they were.
     */
    public synchronized void updateDeviceName(int deviceId, String name) {
        openDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        database.update("DevicesTable", values, "deviceId = ?", new String[]{String.valueOf(deviceId)});
        closeDatabase();
    }

    /**
     * Matches on groupId, the one unique key: group names may repeat.
     */
    public synchronized void updateGroupSwitch(DeviceRecord group) {
        openDatabase();
        ContentValues values = new ContentValues();
        values.put("switch", group.getSwitchState());
        database.update("GroupsTable", values, "groupId = ?", new String[]{String.valueOf(group.getGroupId())});
        closeDatabase();
    }

    /**
     * Only sceneName changes; an unknown sceneId updates no row and gives no error.
     */
    public synchronized void updateSceneName(int sceneId, String name) {
        openDatabase();
        ContentValues values = new ContentValues();
        values.put("sceneName", name);
        database.update("ScenesTable", values, "sceneId = ?", new String[]{String.valueOf(sceneId)});
        closeDatabase();
    }

    /**
     * Example: saving groupId 7 when no row has it inserts a row and returns true; saving it again
     * updates that row and returns false.
     */
    public synchronized boolean saveGroup(DeviceRecord group) {
        openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM GroupsTable WHERE groupId = ?",
                new String[]{String.valueOf(group.getGroupId())});
        if (cursor.getCount() == 0) {
            try {
                // If execSQL throws, setTransactionSuccessful is skipped and endTransaction rolls
                // back; the finally block still closes the cursor and the connection before the
                // exception propagates.
                database.beginTransaction();
                database.execSQL("INSERT INTO GroupsTable VALUES(null,?,?,?,?,?,?)", new Object[]{
                        group.getGroupId(), group.getGroupNameId(), group.getName(), group.getDeviceIdBytes(), group.getSwitchState(), group.getAppearanceType()});
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
                cursor.close();
                database.close();
            }
            return true;
        } else {
            ContentValues values = new ContentValues();
            values.put("groupId", group.getGroupId());
            values.put("groupNameId", group.getGroupNameId());
            values.put("name", group.getName());
            // The update writes the id array through ByteArrayUtils.toByteArray while the insert
            // uses getDeviceIdBytes; cursorToGroup decodes either blob with
            // ByteArrayUtils.toIntArray.
            values.put("selectedDevicesId", ByteArrayUtils.toByteArray(group.getDeviceIds()));
            values.put("switch", group.getSwitchState());
            values.put("appearanceType", group.getAppearanceType());
            database.update("GroupsTable", values, "groupId = ?",
                    new String[]{String.valueOf(group.getGroupId())});
            cursor.close();
            closeDatabase();
            return false;
        }
    }

    /**
     * Rows are keyed by deviceId alone, so each device has at most one scenario row; saving a
     * scenario for the same device under another scene overwrites that row, sceneId included.
     */
    public synchronized boolean saveScenario(ControlStatus scenario) {
        openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM ScenarioTable WHERE deviceId = ?",
                new String[]{String.valueOf(scenario.getDeviceId())});
        if (cursor.getCount() == 0) {
            try {
                Log.e("apps", "addOrUpdateScenario  red = " + scenario.getRed() +
                        " blue = " + scenario.getBlue() + "  green = " + scenario.getGreen());
                database.beginTransaction();
                // After the null id the twelve values follow the ScenarioTable column order:
                // deviceId, appearance, deviceName, sceneId, role, mode, effect, onOff, red,
                // green, blue, white.
                database.execSQL("INSERT INTO ScenarioTable VALUES(null,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{
                        scenario.getDeviceId(), scenario.getAppearance(), scenario.getDeviceName(), scenario.getSceneId(),
                        scenario.getRole(), scenario.getMode(), scenario.getEffect(), scenario.isEnabled(),
                        scenario.getRed(), scenario.getGreen(), scenario.getBlue(), scenario.getWhite()});
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
                cursor.close();
                database.close();
            }
            return true;
        } else {
            ContentValues values = new ContentValues();
            values.put("deviceId", scenario.getDeviceId());
            values.put("appearance", scenario.getAppearance());
            values.put("deviceName", scenario.getDeviceName());
            values.put("sceneId", scenario.getSceneId());
            values.put("role", scenario.getRole());
            values.put("mode", scenario.getMode());
            values.put("effect", scenario.getEffect());
            values.put("onOff", scenario.isEnabled());
            values.put("red", scenario.getRed());
            values.put("blue", scenario.getBlue());
            values.put("green", scenario.getGreen());
            values.put("white", scenario.getWhite());
            database.update("ScenarioTable", values, "deviceId = ?",
                    new String[]{String.valueOf(scenario.getDeviceId())});
            cursor.close();
            closeDatabase();
            return false;
        }
    }

    /**
     * Keyed by sceneId: a new id inserts and returns true, an existing one updates all four
     * columns and returns false.
     */
    public synchronized boolean saveScene(GroupInfo scene) {
        openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM ScenesTable WHERE sceneId =?",
                new String[]{String.valueOf(scene.getSceneId())});
        if (cursor.getCount() == 0) {
            try {
                database.beginTransaction();
                database.execSQL("INSERT INTO ScenesTable VALUES(null,?,?,?,?)", new Object[]{
                        scene.getSceneId(), scene.getSceneNameId(), scene.getSceneName(), scene.getMemberBytes()});
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
                cursor.close();
                database.close();
            }
            return true;
        } else {
            ContentValues values = new ContentValues();
            values.put("sceneId", scene.getSceneId());
            values.put("sceneNameId", scene.getSceneNameId());
            values.put("sceneName", scene.getSceneName());
            values.put("selectedScenarioId", ByteArrayUtils.toByteArray(scene.getMembers()));
            database.update("ScenesTable", values, "sceneId = ?",
                    new String[]{String.valueOf(scene.getSceneId())});
            cursor.close();
            closeDatabase();
            return false;
        }
    }

    /**
     * Does nothing when no connection has been opened yet.
     */
    public synchronized void closeDatabase() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * Save or update the device into the DevicesTable table and return the saved or updated device.
     */
    public synchronized BaseFrame saveDevice(BaseFrame device) {
        openDatabase();
        BaseFrame updatedDevice = null;
        try {
            // getDeviceById opens the connection through queryTable and does not close it.
            BaseFrame oldDevice = getDeviceById(device.getDeviceId());
            // A row is inserted when the frame has no name or no row exists for its device id.
            // Otherwise the existing row is updated.
            if (device.getName() == null || oldDevice == null) {
                // Reopens the connection if it was closed after the openDatabase call above, so
                // the insert runs on an open database.
                if (!database.isOpen()) {
                    database = helper.getWritableDatabase();
                }
                // SQLiteDatabase.insert returns -1 on failure, leaving updatedDevice null; on
                // success the row is read back so the caller gets the stored values.
                long id = database.insert("DevicesTable", null, deviceToValues(device));
                if (id >= 0) {
                    updatedDevice = getDeviceById(device.getDeviceId());
                }
            } else {
                // The stored roleType wins over the one passed in, so updates never change a
                // device's role type.
                int type = oldDevice.getRoleType();
                device.setRoleType(type);
                String[] args = {String.valueOf(device.getDeviceId())};
                // updateRows closes the connection, and getDeviceById then reopens it through
                // queryTable to read the updated row.
                boolean updated = updateRows("DevicesTable", deviceToValues(device), "deviceId = ?", args);
                if (updated) {
                    updatedDevice = getDeviceById(device.getDeviceId());
                }
            }
        } catch (SQLException e) {
            Log.e("apps", Log.getStackTraceString(e));
        }
        closeDatabase();
        return updatedDevice;
    }

    /**
     * Optionally saves the device to the database, then caches it by its name.
     */
    public BaseFrame cacheDevice(BaseFrame device, boolean isSaveDevice) {
        // When saving, the value returned by saveDevice replaces the argument, so the cache holds
        // the frame as read back from the table. A failed save caches nothing and returns null.
        if (isSaveDevice) {
            device = saveDevice(device);
        }
        if (device != null) {
            deviceCache.put(device.getName(), device);
        }
        return device;
    }

    /**
     * Deletes the device with the given id.
     */
    public synchronized void deleteDevice(int id) {
        openDatabase();
        String whereClause = "deviceId = ?";
        String[] whereArgs = new String[]{String.valueOf(id)};
        database.delete("DevicesTable", whereClause, whereArgs);
        closeDatabase();
    }

    /**
     * Group ids stored in device rows' groupId blobs are left unchanged.
     */
    public synchronized void deleteGroup(int groupId) {
        openDatabase();
        String whereClause = "groupId = ?";
        String[] whereArgs = new String[]{String.valueOf(groupId)};
        database.delete("GroupsTable", whereClause, whereArgs);
        closeDatabase();
    }

    /**
     * deleteRows closes the connection itself; the result is true when at least one scenario row
     * was removed.
     */
    public synchronized boolean deleteScenarioByDeviceId(int deviceId) {
        openDatabase();
        boolean result = false;
        try {
            result = deleteRows("ScenarioTable", "deviceId = ?", new String[]{String.valueOf(deviceId)});
        } catch (SQLException e) {
            Log.e("apps", Log.getStackTraceString(e));
        }
        closeDatabase();
        return result;
    }

    /**
     * Only the ScenesTable row goes; scenario rows carrying this sceneId remain in ScenarioTable.
     */
    public synchronized boolean deleteScene(int sceneId) {
        openDatabase();
        boolean result = false;
        try {
            result = deleteRows("ScenesTable", "sceneId = ?", new String[]{String.valueOf(sceneId)});
        } catch (SQLException e) {
            Log.e("apps", Log.getStackTraceString(e));
        }
        closeDatabase();
        return result;
    }

    /**
     * Devices come back in ascending deviceId order, each built as the FrameFactory subclass for
     * its stored appearance.
     */
    public synchronized ArrayList<BaseFrame> getAllDevices() {
        openDatabase();
        ArrayList<BaseFrame> devices = new ArrayList<>();
        Cursor cursor = queryAllDevices();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                BaseFrame device = cursorToDevice(cursor);
                devices.add(device);
            }
            cursor.close();
        }
        database.close();
        return devices;
    }

    public synchronized List<Integer> getAllGroupIds() {
        openDatabase();
        List<Integer> groupIds = new ArrayList<>();
        Cursor cursor = queryAllGroups();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the column is missing,
                // instead of returning -1.
                int groupId = cursor.getInt(cursor.getColumnIndexOrThrow("groupId"));
                groupIds.add(groupId);
            }
            cursor.close();
        }
        closeDatabase();
        return groupIds;
    }

    /**
     * Returns every scene in the order SQLite yields them, or an empty list for an empty table.
     */
    public synchronized ArrayList<GroupInfo> getAllScenes() {
        ArrayList<GroupInfo> scenes = new ArrayList<>();
        openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM ScenesTable", null);
        while (cursor.moveToNext()) {
            GroupInfo scene = cursorToScene(cursor);
            scenes.add(scene);
        }
        cursor.close();
        closeDatabase();
        return scenes;
    }

    /**
     * Ids come back in ascending sceneId order from queryAllScenes.
     */
    public synchronized List<Integer> getAllSceneIds() {
        openDatabase();
        List<Integer> sceneIds = new ArrayList<>();
        Cursor cursor = queryAllScenes();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int sceneId = cursor.getInt(cursor.getColumnIndexOrThrow("sceneId"));
                sceneIds.add(sceneId);
            }
            cursor.close();
        }
        closeDatabase();
        return sceneIds;
    }

    /**
     * Query directly from the database without using the cache
     */
    public synchronized BaseFrame getDeviceById(int id) {
        BaseFrame device = null;
        Cursor cursor = queryDeviceById(id);
        if (cursor != null) {
            // A device is built only when exactly one row has the id; none or duplicate rows give
            // null, and the connection is left open.
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                device = cursorToDevice(cursor);
            }
            cursor.close();
        }
        return device;
    }

    /**
     * Counts by loading every device row; an empty table gives 0.
     */
    public synchronized int getDeviceCount() {
        openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM DevicesTable", null);
        int result = cursor.getCount();
        cursor.close();
        closeDatabase();
        return result;
    }

    /**
     * Returns a group only when exactly one row has that groupId, otherwise null.
     */
    public synchronized DeviceRecord getGroupById(int groupId) {
        DeviceRecord group = null;
        openDatabase();
        Cursor cursor = queryGroupByGroupId(groupId);
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                group = cursorToGroup(cursor);
            }
            cursor.close();
        }
        closeDatabase();
        return group;
    }

}
