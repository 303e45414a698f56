/*
 * Camera screen that scans device QR codes, turns each valid code into a list entry, and on Next
 * saves every entry to the mesh database before closing. onResume opens the camera once the
 * preview surface exists and builds a CaptureResultHandler, which passes each decoded string to
 * handleDecode. handleDecode unmasks the payload, checks the UUID, skips repeats and restarts the
 * preview after two seconds. SaveDevicesTask stores each entry as a DefaultFrame held in the
 * shared meshNode field, and meshReceiver applies role and group replies to that same field.
 * onPause quits the handler and closes the camera and beep player so that resume can rebuild them.
 */
package com.pelnovex.libzxing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.calterex.csrmesh2.MeshService;
import com.pelnovex.libzxing.camera.CameraManager;
import com.pelnovex.libzxing.decoding.CaptureResultHandler;
import com.pelnovex.libzxing.decoding.InactivityTimer;
import com.pelnovex.libzxing.view.ViewfinderView;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.model.DeviceRecord;
import com.pelnovex.smartmesh.model.device.BaseFrame;
import com.pelnovex.smartmesh.model.device.DefaultFrame;
import com.pelnovex.smartmesh.data.text.TextInfo;
import com.pelnovex.smartmesh.util.MeshConstants;
import com.pelnovex.smartmesh.util.MeshUtils;
import com.pelnovex.smartmesh.view.MessageDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.Vector;

/**
 * Scans device QR codes with the camera and saves the scanned devices to the mesh database.
 */
public final class CaptureActivity extends Activity implements SurfaceHolder.Callback, ScanCallback{

    private static final String TAG = CaptureActivity.class.getSimpleName();

    /**
     * Built by initCamera after the camera opens, then quit and cleared in onPause. While it is
     * null, no decoding runs and restartPreviewDelayed does nothing.
     */
    private CaptureResultHandler captureHandler;
    private Vector<BarcodeFormat> decodeFormats;
    private ViewfinderView viewfinderView;
    /**
     * True while the preview surface exists. It decides whether onResume opens the camera at once
     * or waits for surfaceCreated.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;

    private TextView connectedStateText;
    /**
     * The last node built by SaveDevicesTask. meshReceiver ignores replies while it is null;
     * otherwise it updates this node and stores it.
     */
    private BaseFrame meshNode;
    private DatabaseManager databaseManager;
    /**
     * Byte values matched in meshReceiver replies. prefix 10 followed by typeThree marks a type
     * report. mask 255 followed by 253 or 254 selects the reply kind. typeOne to typeFour are the
     * type codes in the last byte.
     */
    private final int prefix = 10, typeOne = 1, typeTwo = 2, typeThree = 3, typeFour = 4, mask = 255;
    private ConnectionManager connectionManager = ConnectionManager.getInstance();
    /**
     * One entry per distinct UUID from this session. Primary text holds the UUID hex, secondary
     * the auth key, and footer the appearance code.
     */
    private ArrayList<TextInfo> scannedDevices = new ArrayList<>();
    /**
     * Only one message dialog is kept at a time; showDialog dismisses the old one before showing a
     * new one.
     */
    private MessageDialog dialog = null;
    private MessageDialog remindDialog = null;

    private Camera camera;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private String scanContent;
    private String characterSet;

    private RelativeLayout scanRemindLayout;
    private TextView remindText = null;

    /**
     * When set, initCamera tells it whether opening the camera failed.
     */
    CameraErrorCallback errorCallback;

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }

    };

    /**
     * Results of the latest decode, copied into a TextInfo when the code is accepted.
     */
    private String appearance;
    private String typeCode;
    private String uuidHex;
    private String authKey;
    private String macAddress;

    /**
     * Receives the result of opening the camera; null when it succeeded.
     */
    interface CameraErrorCallback {

        void onCameraError (Exception ex);
    }

    public CaptureActivity() {
        super();
    }

    /**
     * Compares against the trimmed UUID of every entry scanned so far in this session, so a code
     * read twice is added only once.
     */
    private boolean isAlreadyScanned (String uuid) {
        for (TextInfo textInfo : scannedDevices) {
            String scannedUuid = textInfo.getPrimaryText().trim();
            if (scannedUuid.equals(uuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search, used to keep a group's device id list free of duplicates.
     */
    private boolean containsValue (int [] numbers, int value) {
        for (int index = 0; index < numbers.length; ++index) {
            if (numbers[index] == value) {
                return true;
            }
        }

        return false;
    }

    /**
     * Creating a new group and inserting the group in database.
     */
    private void createGroup (int groupId) {
        // The group takes meshNode's appearance and group name id. Its device list is the stored
        // list for this id plus meshNode.
        DeviceRecord deviceRecord = new DeviceRecord();
        deviceRecord.setGroupId(groupId);
        deviceRecord.setName("Group" + groupId);
        deviceRecord.setLabel(MeshUtils.getManagerName(this));
        deviceRecord.setAppearanceType(meshNode.getAppearance());
        deviceRecord.setDeviceIds(buildNodeIds(groupId));
        deviceRecord.setGroupNameId(meshNode.getGroupNameId());
        databaseManager.saveGroup(deviceRecord);
    }

    /**
     * A null btnName gives an OK button that only dismisses the dialog; otherwise the given name
     * and listener are used.
     */
    private void showDialog (String message, String btnName, String paramView, View.OnClickListener listener) {
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = new MessageDialog(CaptureActivity.this, "", message);
        if (btnName != null) {
            dialog.setButton(btnName, listener);
        } else {
            dialog.setButton("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }

    /**
     * Saves the scanned devices in the background, then closes the activity.
     */
    private class SaveDevicesTask extends AsyncTask<Void, Integer, Void> {

        private ArrayList<TextInfo> devices;

        public SaveDevicesTask (ArrayList<TextInfo> devices) {
            this.devices = devices;
        }

        @Override
        protected void onPreExecute () {

        }

        @Override
        protected Void doInBackground (Void... voids) {
            // meshNode is replaced for each device, so after the loop it holds the last one, which
            // meshReceiver later updates from replies.
            final int size = devices.size();
            for (int i = 0; i < size; ++i) {
                TextInfo textInfo = devices.get(i);
                meshNode = new DefaultFrame();
                // The device id comes from the UUID hex through MeshUtils.addressFromKey. The name
                // below is numbered as deviceId minus ADDRESS_BASE.
                final int deviceId = MeshUtils.addressFromKey(textInfo.getPrimaryText());
                meshNode.setDeviceId(deviceId);
                String string = textInfo.getPrimaryText();
                UUID uuid = null;
                if (string != null) {
                    try {
                        // Only a 32-digit string is parsed, as four 8-digit chunks with two chunks
                        // per 64-bit half. For example, 00112233445566778899AABBCCDDEEFF gives
                        // high bits 0x0011223344556677 and low bits 0x8899AABBCCDDEEFF. Any other
                        // length, or a parse error, leaves uuid null.
                        if (string.length() == 32) {
                            // An 8-digit hex chunk fits in 32 bits, so the mask keeps it as a
                            // plain unsigned value before it is shifted into the upper half.
                            long mostSigBits = Long.parseLong(string.substring(0, 8), 16) & 0xffffffffL;
                            mostSigBits <<= 32;
                            mostSigBits |= Long.parseLong(string.substring(8, 16), 16) & 0xffffffffL;
                            long leastSigBits = Long.parseLong(string.substring(16, 24), 16) & 0xffffffffL;
                            leastSigBits <<= 32;
                            leastSigBits |= Long.parseLong(string.substring(24), 16) & 0xffffffffL;
                            uuid = new UUID(mostSigBits, leastSigBits);
                        }
                    } catch (Exception e) {
                        uuid = null;
                    }
                }

                meshNode.setDeviceHash(MeshService.uuidHash(uuid));

                string = textInfo.getSecondaryText();
                // The auth key is split the same way: its first 8 digits become the high 32 bits
                // and the remaining digits the low bits.
                long mostSigBits = Long.parseLong(string.substring(0, 8), 16) & 0xffffffffL;
                mostSigBits <<= 32;
                mostSigBits |= Long.parseLong(string.substring(8), 16) & 0xffffffffL;
                meshNode.setAuthCode(mostSigBits);
                meshNode.setSwitchState(0);
                meshNode.setName(MeshUtils.getDeviceName(getApplicationContext(), textInfo.getFooter()) + " " + (deviceId - MeshConstants.ADDRESS_BASE));
                // The footer holds the decimal appearance code set by handleDecode.
                meshNode.setAppearance(Integer.parseInt(textInfo.getFooter()));
                // New nodes start with role 1212; a type reply in meshReceiver may change it to
                // 1213.
                meshNode.setRoleType(1212);
                // Four empty group slots.
                meshNode.setGroupIds(new int [] { 0, 0, 0, 0 });
                meshNode.setUuid(null);
                databaseManager.cacheDevice(meshNode, true);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate (Integer... values) {
        }

        /**
         * The activity closes once the loop ends, and also when the task is cancelled.
         */
        @Override
        protected void onPostExecute (Void aVoid) {
            finish();
        }

        @Override
        protected void onCancelled (Void vid) {
            finish();
        }
    }

    /**
     * Returns the stored list for the group with meshNode's id appended when it is missing. For id
     * 9, [5, 7] becomes [5, 7, 9]; for id 7 it stays [5, 7]. A group with no record gets a list
     * holding only this node.
     */
    private int[] buildNodeIds (int groupId) {
        DeviceRecord deviceRecord = databaseManager.getGroupById(groupId);
        int [] ids = null;
        if (deviceRecord != null) {
            ids = deviceRecord.getDeviceIds();
            if (!containsValue(ids, meshNode.getDeviceId())) {
                ids = Arrays.copyOf(ids, ids.length + 1);
                ids[ids.length - 1] = meshNode.getDeviceId();
            }
        } else {
            ids = new int[] { meshNode.getDeviceId() };
        }

        return ids;
    }

    /**
     * Opens the camera through the CameraManager singleton. On failure the exception goes to
     * errorCallback and no handler is built, so decoding never starts. On success errorCallback
     * receives null. The handler is built once per resume because onPause clears it.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
            camera = CameraManager.get().getCamera();
        } catch (Exception ioe) {
            if (errorCallback != null) {
                errorCallback.onCameraError(ioe);
            }
            return;
        }

        if (errorCallback != null) {
            errorCallback.onCameraError(null);
        }

        if (captureHandler == null) {
            captureHandler = new CaptureResultHandler(this, decodeFormats, characterSet, viewfinderView);
        }
    }

    /**
     * Back closes the screen. Next saves the scanned list in the background, or reminds the user
     * to scan first when the list is empty.
     */
    private void initViews () {
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getString(R.string.scan_qr_code_text));

        Button backButton = (Button) findViewById(R.id.back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button addButton = (Button) findViewById(R.id.add);
        addButton.setVisibility(View.GONE);

        Button nextButton = (Button) findViewById(R.id.text_btn);
        nextButton.setText(getString(R.string.next_text));
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (scannedDevices.size() > 0) {
                    (new SaveDevicesTask(scannedDevices)).execute();
                } else {
                    showDialog(getString(R.string.scan_qrcode_remind_text), null, null, null);
                }
            }
        });

        TextView managerView = (TextView) findViewById(R.id.manager_name);
        managerView.setText("(" + MeshUtils.getManagerName(this) + ")");

        connectedStateText = (TextView) findViewById(R.id.mesh_connected_state_tv);
        // The disconnected label is hidden at once when a connection already exists; meshReceiver
        // shows or hides it later as the channel changes.
        if (connectionManager.isConnected()) {
            connectedStateText.setVisibility(View.GONE);
        }
    }

    /**
     * True only for a non-empty run of hex digits; an empty string fails the + quantifier.
     */
    private boolean isHexString (String string) {
        return string.matches("^[A-Fa-f0-9]+$");
    }

    /**
     * Checks whether the string, with or without dashes, forms a valid UUID.
     */
    private boolean isValidUuid (String uuidString) {
        // Dashes are removed and put back in 8-4-4-4 groups so that UUID.fromString can check the
        // digits. Fewer than 32 digits is rejected before any building.
        String temp = uuidString.replace("-", "");
        if (temp.length() < 32) {
            return false;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(temp.substring(0, 8) + "-");
        buffer.append(temp.substring(8, 12) + "-");
        buffer.append(temp.substring(12, 16) + "-");
        buffer.append(temp.substring(16, 20) + "-");
        buffer.append(temp.substring(20));

        try {
            UUID.fromString(buffer.toString());
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Tapping the overlay or its button both hide the reminder and turn it off in MeshUtils, so it
     * only appears until it is dismissed once.
     */
    private void initRemindLayout() {
        scanRemindLayout = (RelativeLayout) findViewById(R.id.scan_remind_layout);
        scanRemindLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanRemindLayout.setVisibility(View.GONE);
                MeshUtils.setScanRemindEnabled(CaptureActivity.this, false);
            }
        });

        Button nextBtn = (Button) findViewById(R.id.text_remind_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanRemindLayout.setVisibility(View.GONE);
                MeshUtils.setScanRemindEnabled(CaptureActivity.this, false);
            }
        });

        if (MeshUtils.isScanRemindEnabled(this)) {
            scanRemindLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy, so it keeps receiving while the activity is
     * paused.
     */
    private void registerMeshReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("CHANNEL_READY");
        filter.addAction("CHANNEL_NOT_READY");
        filter.addAction("TIMEOUT");
        filter.addAction("DATA_RECEIVE_STREAM");
        filter.addAction("DATA_RECEIVE_STREAM_END");
        filter.addAction("DATA_SENT");
        registerReceiver(meshReceiver, filter);
    }

    /**
     * Tracks the mesh connection state and handles the product type and group codes reported by nodes.
     */
    public BroadcastReceiver meshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                Bundle extras = intent.getExtras();

                if (action.equals("CHANNEL_READY")) {
                    // The disconnected label follows Bluetooth connections only. It is hidden when
                    // the channel is ready and connected, and shown when the channel is lost.
                    if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH &&
                            ConnectionManager.getInstance().isConnected()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectedStateText.setVisibility(View.GONE);
                            }
                        });
                    }
                } else if (action.equals("CHANNEL_NOT_READY")) {
                    if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectedStateText.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } else if (action.equals("DATA_RECEIVE_STREAM") ||
                        action.equals("DATA_SENT")) {
                    if (extras != null) {
                        byte [] bytes = extras.getByteArray("DATA");
                        // Replies are about the node the save task made; before it there is none.
                        if(bytes == null || bytes.length < 5 || meshNode == null){
                            return;
                        }
                        // The first two bytes are turned into unsigned values 0 to 255 so they can
                        // be compared with prefix and mask; for example, byte -1 becomes 255.
                        int raw = bytes[0];
                        int [] buffer = new int [2];
                        if (raw < 0) {
                            buffer[0] = 256 + bytes[0];
                        } else {
                            buffer[0] = bytes[0];
                        }

                        if (bytes[1] < 0) {
                            buffer[1] = 256 + bytes[1];
                        } else {
                            buffer[1] = bytes[1];
                        }

                        // A five-byte reply 10, 3, 255, 253, t reports the node type. A t of 4 or
                        // 2 sets role 1212, and 3 or 1 sets 1213. Any five-byte reply starting 10,
                        // 3 then asks the node for its groups.
                        if (bytes.length == 5 && buffer[0] == prefix && buffer[1] == typeThree) {
                            if (bytes[2] < 0) {
                                buffer[0] = 256 + bytes[2];
                            } else {
                                buffer[0] = bytes[2];
                            }

                            if (bytes[3] < 0) {
                                buffer[1] = 256 + bytes[3];
                            } else {
                                buffer[1] = bytes[3];
                            }

                            raw = bytes[4];
                            if (buffer[0] == mask && buffer[1] == (mask - 2)) {
                                if (raw == typeFour || raw == typeTwo) {
                                    meshNode.setRoleType(1212);
                                } else if (raw == typeThree || raw == typeOne) {
                                    meshNode.setRoleType(1213);
                                }
                            }

                            // The group request is sent even when bytes 2 and 3 are not 255, 253.
                            connectionManager.requestGroups(meshNode.getDeviceId());
                        } else if (bytes.length == 8 && buffer[0] == mask && buffer[1] == (mask - 1)) {
                            // Byte 2 selects the action: 0 only saves the groups. Values other
                            // than 0 and 1 are ignored.
                            if (bytes[2] == 0) {
                                // Group ids are big-endian 16-bit values from bytes 4 and 5 and
                                // from bytes 6 and 7; for example, 0x01, 0x02 gives 258. A value
                                // of 0 marks an empty slot and is skipped.
                                int groupId1 = ((bytes[4] & 0xFF) << 8) | (bytes[5] & 0xFF);
                                int groupId2 = ((bytes[6] & 0xFF) << 8) | (bytes[7] & 0xFF);
                                if (groupId1 != 0) {
                                    createGroup(groupId1);
                                }

                                if (groupId2 != 0) {
                                    createGroup(groupId2);
                                }
                            } else if (bytes[2] == 1) {
                                // Store both reported groups, then store the node itself.
                                int groupId1 = ((bytes[4] & 0xFF) << 8) | (bytes[5] & 0xFF);
                                int groupId2 = ((bytes[6] & 0xFF) << 8) | (bytes[7] & 0xFF);
                                if (groupId1 != 0) {
                                    createGroup(groupId1);
                                }

                                if (groupId2 != 0) {
                                    createGroup(groupId2);
                                }

                                databaseManager.cacheDevice(meshNode, true);
                            }
                        }
                    }
                } else if (action.equals("TIMEOUT")) {

                }
            }
        }
    };

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle icicle) {
        // Runs full screen and keeps the screen on while scanning. CameraManager is set up here,
        // before any initCamera call in onResume.
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager. LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.
                FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_qr_scan);
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        CameraManager.init(getApplication());
        beepManager = new BeepManager(this);
        databaseManager = DatabaseManager.getInstance(this);
        initViews();
        initRemindLayout();
        registerMeshReceiver();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
        // The receiver registered in onCreate is removed here.
        unregisterReceiver(meshReceiver);
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Quitting and clearing the handler stops decoding and lets initCamera build a fresh one
        // on resume. The beep player released here is rebuilt by updateSettings in onResume.
        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }
        inactivityTimer.onPause();
        beepManager.close();
        // Without a surface, the callback added in onResume is still pending. It is removed so
        // surfaceCreated cannot open the camera while the activity is paused.
        if (!hasSurface) {
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        CameraManager.get().closeDriver();
        super.onPause();
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        beepManager.updateSettings();
        inactivityTimer.onActivity();
        surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        surfaceHolder = surfaceView.getHolder();
        // If the surface survived the pause, surfaceCreated will not fire again, so the camera is
        // opened here; otherwise surfaceCreated opens it later.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The flag makes the camera open only once for each surface lifetime.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(surfaceHolder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Stops the preview and detaches the preview and autofocus callbacks from any handler, so
        // nothing is delivered once the surface is gone. The camera itself is closed in onPause.
        hasSurface = false;
        if (camera != null) {
            if (CameraManager.get().isPreviewing()) {
                if (!CameraManager.get().isOneShotPreview()) {
                    camera.setPreviewCallback(null);
                }
                camera.stopPreview();
                CameraManager.get().getPreviewCallback().setHandler(null, 0);
                CameraManager.get().getAutoFocusCallback().setHandler(null, 0);
                CameraManager.get().setPreviewing(false);
            }
        }
    }

    @Override
    public Handler getHandler() {
        return captureHandler;
    }

    /**
     * Asks the handler to restart the preview after delayMS. Without a handler, for example while
     * paused, nothing happens.
     */
    public void restartPreviewDelayed(long delayMS) {
        if (captureHandler != null) {
            captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
        }
    }

    /**
     * Decodes a scanned QR code and adds the device it describes to the scanned list.
     */
    @Override
    public void handleDecode(String resultString) {
        // Feedback plays before any checks, so invalid codes beep too.
        beepManager.playBeepAndVibrate();
        inactivityTimer.onActivity();
        scanContent = resultString;
        // Cleared so that a code failing the format check below leaves uuidHex null and is
        // reported as invalid.
        uuidHex = null;
        macAddress = null;
        try {
            int [] scanData = MeshUtils.hexStringToInts(resultString);
            Log.e("apps", "data = " + Arrays.toString(scanData));

            // The last value is a check value, the six before it are the XOR key for the payload.
            if (scanData.length > 0 && ((scanData.length - 1) * 2 == scanData[scanData.length - 1])) {
                // For 26 values the last must be 50. Values 0 to 18 are the payload, 19 to 24 the
                // key, and 25 the check value.
                int length = scanData.length - 7;
                int [] dataBuffer = new int [length];
                int [] key = new int [6];
                for (int index = 0; index < length; ++index) {
                    dataBuffer[index] = scanData[index];
                }

                for (int i = length, j = 0; i < (scanData.length - 1); ++i, ++j) {
                    key[j] = scanData[i];
                }

                // The key repeats every six values, so payload value 6 is XORed with key[0] again.
                for (int i = 0, j = 0; i < length; ++i, ++j) {
                    if (j >= 6) {
                        j = 0;
                    }
                    dataBuffer[i] ^= key[j];
                }

                // After unmasking, values 0 and 1 form the appearance code and value 2 the type
                // code; for example, 0x01, 0x02 gives appearance 258.
                int code = (dataBuffer[0] << 8) | dataBuffer[1];
                int type = dataBuffer[2];
                appearance = String.valueOf(code);
                typeCode = String.valueOf(type);

                StringBuffer stringBuffer = new StringBuffer();
                // Each value is padded to two hex digits so that positions in the string stay
                // fixed.
                for (int index = 0; index < length; ++index) {
                    String hexString = Integer.toHexString(dataBuffer[index]);
                    if (hexString.length() < 2) {
                        hexString = "0" + hexString;
                    }

                    stringBuffer.append(hexString);
                }

                String uuidMac = stringBuffer.toString().toUpperCase();
                // Dropping the first six digits skips the three header values, so a 19-value
                // payload leaves 32 digits for the UUID.
                uuidHex = uuidMac.substring(6, uuidMac.length());
                // The text shown as the MAC is characters 4 to 25 of the raw scanned string, not
                // of the unmasked payload.
                macAddress = resultString.substring(4, 26);
                // The auth key is fixed here rather than read from the code.
                authKey = "0000000000000000";
            }
        } catch (Exception e) {
            showDialog(getResources().getString(R.string.invalid_qrcode_remind_text),
                    "OK", null, null);
            restartPreviewDelayed(2000);
            return;
        }

        // A code is accepted only when its UUID part is hex and forms a valid UUID. Rejected and
        // repeated codes are not added, but scanning restarts in every case.
        if (uuidHex == null || authKey == null || !isHexString(uuidHex) ||
                !isHexString(authKey) || !isValidUuid(uuidHex)) {
            showDialog(getString(R.string.invalid_qrcode_remind_text), null, null, null);
        } else {
            if (isAlreadyScanned(uuidHex)) {
                Toast.makeText(this, getString(R.string.alreaddy_scan_qrcode_text),
                        Toast.LENGTH_SHORT).show();
            } else {
                TextInfo textInfo = new TextInfo();

                textInfo.setPrimaryText(uuidHex);
                textInfo.setFooter(appearance);
                textInfo.setSecondaryText(authKey);
                textInfo.setTitle(typeCode);
                // Devices are numbered from 0 in scan order.
                textInfo.setSubtitle("Device " + scannedDevices.size());
                textInfo.setCaption(macAddress);
                viewfinderView.showResult(macAddress);
                scannedDevices.add(textInfo);
            }
        }

        restartPreviewDelayed(2000);
    }
}
