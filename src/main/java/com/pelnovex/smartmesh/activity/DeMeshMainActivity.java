/*
 * Main screen that builds a four-tab layout and walks the user through a start-up chain before it
 * connects to the mesh. onCreate wires the fragment managers, builds the tabs and registers
 * stateReceiver; each onResume then either shows the privacy dialog or calls checkBluetooth. From
 * there control passes through the Bluetooth enable request, runtime permission requests and a
 * GPS-provider check, and it ends in connectBluetooth. Because onResume, the Bluetooth STATE_ON
 * broadcast and onRequestPermissionsResult can all re-enter this chain, the dialog guards and the
 * isConnected check keep repeated passes from stacking dialogs or reconnecting.
 */
package com.pelnovex.smartmesh.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelnovex.libzxing.ScreenMetricsHelper;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.fragment.AppTabHost;
import com.pelnovex.smartmesh.fragment.BulbControlFragment;
import com.pelnovex.smartmesh.fragment.FragmentRouter;
import com.pelnovex.smartmesh.fragment.LocalFragmentManager;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.model.Credentials;
import com.pelnovex.smartmesh.util.MeshUtils;
import com.pelnovex.smartmesh.util.FlagPrefs;
import com.pelnovex.smartmesh.view.ConfirmDialog;
import com.pelnovex.smartmesh.view.PrivacyPolicyDialog;

public class DeMeshMainActivity extends FragmentActivity
        implements PrivacyPolicyDialog.PolicyListener {
    private Context context;
    private LinearLayout contentLayout;
    private PrivacyPolicyDialog privacyPolicyDialog;
    private ConfirmDialog confirmDialog;
    /**
     * Lets the background-location explanation dialog appear at most once per activity instance; a
     * new instance, such as the one started by onConfigurationChanged, resets it to true.
     */
    private boolean firstPermissionRequest = true;
    private AppTabHost tabHost;
    private FragmentRouter fragmentRouter;
    private LocalFragmentManager localFragmentManager;
    private DatabaseManager databaseManager;

    private String[] tabTags = {"tag.devices.view", "tag.groups.view", "tag.scenes.view", "tag.setting.view"};
    private int[] tabTitles = {R.string.tab_title_devices, R.string.tab_title_groups, R.string.tab_title_scenes, R.string.tab_title_setting};
    /**
     * All four tabs use the same fragment class; only the tag, icon and title differ. The four
     * parallel arrays above must stay the same length and in the same order, because setupTabs
     * indexes them together.
     */
    private Class[] tabFragments = {BulbControlFragment.class, BulbControlFragment.class, BulbControlFragment.class, BulbControlFragment.class};
    private int[] tabIcons = {R.drawable.view_devices_selector, R.drawable.view_groups_selector, R.drawable.view_scenes_selector, R.drawable.view_setting_selector};
    /**
     * getDefaultAdapter returns null on hardware with no Bluetooth adapter; checkBluetooth
     * dereferences this field directly.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private ConnectionManager connectionManager;

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rather than adjusting the current views, the activity finishes itself and starts a fresh
        // instance. onCreate then rebuilds the tabs and the receiver for the new configuration.
        // The context field used here was set earlier by initManagers.
        this.finish();
        Intent intent = new Intent();
        intent.setClass(context, DeMeshMainActivity.class);
        startActivity(intent);

    }



    /**
     * Hides the soft keyboard when a touch lands outside the focused EditText.
     */
    public static void hideKeyboardIfOutside(MotionEvent ev, View editText, Activity context) {
        try {

            if (editText != null && editText instanceof EditText) {
                int[] location = {0, 0};
                editText.getLocationInWindow(location);
                int left = location[0], top = location[1];
                int right = editText.getWidth() + left;
                int bottom = editText.getHeight() + top;
                if (ev.getRawX() < left || ev.getRawX() > right || ev.getY() < top || ev.getRawY() > bottom) {
                    IBinder token = editText.getWindowToken();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
                    if (token != null) {
                        // HIDE_NOT_ALWAYS does not hide a keyboard that the user opened
                        // explicitly.
                        imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setCurrentTab(int index) {
        tabHost.setCurrentTab(index);
    }

    @Override
    public void onAgree() {
        privacyPolicyDialog.dismiss();
        FlagPrefs.setFlag(this, "AGREE_PRIVACY_POLICY", true);
        showBluetoothRequestDialog();
    }

    @Override
    public void onDisagree() {
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // The check runs only on ACTION_DOWN, so it fires once per gesture. The event is always
        // passed on to super afterwards, so the touch still reaches its target view.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            hideKeyboardIfOutside(ev, view, this);
        }
        return super.dispatchTouchEvent(ev);
    }


    private void initManagers(Context context) {
        // Stores the context that setupTabs and onConfigurationChanged use later, so this method
        // must run before either of them.
        this.context = context;
        databaseManager = DatabaseManager.getInstance(context);
        // The router and the local fragment manager refer to each other. The router is created
        // first, handed to the manager, and then given that manager through setFragmentManager.
        fragmentRouter = new FragmentRouter();
        localFragmentManager = new LocalFragmentManager(getSupportFragmentManager(), fragmentRouter);
        fragmentRouter.setFragmentManager(localFragmentManager);
        connectionManager = ConnectionManager.getInstance();
        Credentials credentials = new Credentials();
        credentials.setUsername("YOUR_MESH_USERNAME");
        credentials.setPassword("YOUR_MESH_PASSWORD");
        // Only the username of these credentials leaves this method, as the manager name stored
        // through MeshUtils; the password is set but not read here.
        MeshUtils.setManagerName(this, credentials.getUsername());
        ScreenMetricsHelper.init(this);
    }

    private void findContentLayout() {
        contentLayout = findViewById(R.id.content_layout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("apps", "onCreate activity");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // adjustControl below needs this layout, because findContentLayout looks up content_layout
        // in it.
        setContentView(R.layout.activity_main);

        initManagers(this);
        findContentLayout();
        adjustControl();
        registerBluetoothReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("apps", "========    onDestroy    ========");
        // Pairs with registerBluetoothReceiver in onCreate; each activity instance registers once
        // and unregisters once.
        unregisterReceiver(stateReceiver);
    }

    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // BT_REQUEST, a custom action, opens the system prompt to turn Bluetooth on, using the
            // same request code 0 as checkBluetooth. Of the actions registered in
            // registerBluetoothReceiver, only this one and the adapter state change have a branch
            // here.
            if (action.equals("BT_REQUEST")) {
                Intent enableIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, 0);
            } else if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                String state = "";
                // A broadcast without EXTRA_STATE yields Integer.MIN_VALUE, matches no case and
                // returns through default without logging.
                switch (intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)) {
                    case BluetoothAdapter.STATE_OFF:
                        state = "STATE_OFF 手机蓝牙关闭";
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        state = "STATE_TURNING_OFF 手机蓝牙正在关闭";
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d("apps", "STATE_ON 手机蓝牙开启");
                        // When Bluetooth comes on, for example after the user accepts the enable
                        // prompt, the start-up chain resumes at the permission step.
                        requestPermissions();

                        return;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        state = "STATE_TURNING_ON 手机蓝牙正在开启";
                        break;
                    default:
                        return;
                }

                Log.d("apps", state);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allowCamera = false;
        boolean allowForegroundLocation = false;
        boolean allowBackgroundLocation = false;
        // 10000 is the request code used by every requestPermissions call in this class, so this
        // branch handles all of their results.
        if (requestCode == 10000) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equalsIgnoreCase(Manifest.permission.CAMERA)) {
                    // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so >= 0 means granted.
                    // A denied camera or coarse-location entry breaks out of the loop, and any
                    // entries after it are never examined.
                    if (grantResults[i] >= 0) {
                        Log.e("apps", "Camera permission allowed");
                        allowCamera = true;
                    } else {
                        Log.e("apps", "Camera permission denied");
                        break;

                    }
                }
                if (permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (grantResults[i] >= 0) {
                        allowForegroundLocation = true;
                        Log.e("apps", "Foreground location permission allowed");
                    } else {
                        Log.e("apps", "Location Permission denied");
                        break;
                    }
                }
                if (permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    if (grantResults[i] >= 0) {
                        allowBackgroundLocation = true;
                        // A background-location grant also counts as a foreground grant, because
                        // it implies foreground access.
                        allowForegroundLocation = true;
                        Log.e("apps", "Background location location permission allowed");
                    } else {
                        Log.e("apps", "Background location location permission denied");
                    }
                }
            }
            // Example: camera, coarse and fine are granted but background is denied, on Q or
            // later. allowCamera and allowForegroundLocation are true and allowBackgroundLocation
            // is false, so the settings dialog opens here. If this is the first result, the
            // background dialog below opens too.
            if (allowCamera) {
                if (allowForegroundLocation) {
                    if (allowBackgroundLocation) {
                        startLocationUpdates();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            showSettingsPermissionDialog();
                        }
                    }
                } else {
                    showSettingsPermissionDialog();
                }
            }
            // Runs whatever the camera result was. If the camera was denied at index 0, the loop
            // stopped before any location entry, so this is also reached with every flag false.
            if (allowBackgroundLocation == false) {
                if (firstPermissionRequest) {
                    firstPermissionRequest = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        showBackgroundPermissionDialog();
                    }
                }
            }
        }
    }

    private void showSettingsPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.permission_request_string));
        builder.setPositiveButton(R.string.grant_text,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        Intent intent = new Intent();
                        // Opens this app's details page in system settings, where the user can
                        // grant the permissions by hand. NO_HISTORY keeps that page from staying
                        // on the back stack after the user leaves it.
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel_text), null);
        builder.show();
    }

    private void showBackgroundPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.permission_request2_string));
        // Uses the same settings intent as showSettingsPermissionDialog; only the message text
        // differs.
        builder.setPositiveButton(R.string.grant_text,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel_text), null);
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("apps", "onResume!!!!");
        // onResume also runs after the user returns from the settings page or the Bluetooth
        // prompt, so the whole start-up chain is re-checked each time the screen comes back.
        if (FlagPrefs.getFlag(this, "AGREE_PRIVACY_POLICY") == false) showPrivacyPolicy();
        else checkBluetooth();
    }

    private void checkBluetooth() {
        if (bluetoothAdapter.isEnabled() == false) {
            Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            // Request code 0 is the same one stateReceiver uses. Once the user turns Bluetooth on,
            // the chain continues through the STATE_ON broadcast.
            startActivityForResult(intent, 0);
        } else {
            //bluetooth has already opened
            requestPermissions();
        }
    }

    private void requestPermissions() {
        Log.e("apps", "requestPermission");
        boolean cameraFlag = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        // permissionFlag is true only when both camera and coarse location are already granted.
        boolean permissionFlag = (cameraFlag && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED));
        if (permissionFlag) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later, background location is a separate permission. If it is missing,
                // only that permission is requested; if it is already granted, the chain moves on.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 10000);
                } else startLocationUpdates();
            } else startLocationUpdates();
        } else if (!cameraFlag) {
            // With the camera missing, all four permissions are asked for in one request, and the
            // combined result is handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 10000);
        } else {
            // Camera is granted here but coarse location is not. A new location request is made
            // only on Q and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 10000);
            }
        }
    }

    private void startLocationUpdates() {
        Log.e("apps", "Start Foreground and Background Location Updates");
        boolean locationGPS = false;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // Nothing here registers for location updates. The method checks only whether the GPS
            // provider is switched on: if it is off, it asks the user to enable it, and if it is
            // on, it goes straight to the mesh connection.
            locationGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Log.e("apps", "locationGPS is " + locationGPS);
            if (locationGPS == false) {
                showLocationServiceDialog();
            } else {
                connectBluetooth();
            }
        }
    }

    private void showLocationServiceDialog() {
        if (confirmDialog != null) {
            // The guard keeps repeated passes through the chain, such as on every onResume, from
            // opening a second copy of this dialog.
            if (confirmDialog.isShowing()) return;
        }
        confirmDialog = new ConfirmDialog(this, getString(R.string.open_location_services_hint), getString(R.string.grant_text), getString(R.string.cancel_text));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onCancel() {
                confirmDialog.dismiss();
            }

            @Override
            public void onConfirm() {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    private void connectBluetooth() {
        // The isConnected check stops the repeated calls to the chain from restarting a connection
        // that already exists.
        if (connectionManager.isConnected() == false) {
            Log.e("apps", "---setBluetoothAndConnect---");
            connectionManager.setBluetoothAndConnect();
        }
    }

    private void setupTabs(Class[] fragments, String[] tags, int[] icons, int[] titles) {
        tabHost = new AppTabHost(context);
        tabHost.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The tab host places each tab's fragment in the R.id.id_content container and registers
        // with the local fragment manager built in initManagers.
        tabHost.setup(this, getSupportFragmentManager(), R.id.id_content);
        tabHost.setLocalFragmentManager(localFragmentManager);
        tabHost.getTabWidget().setDividerDrawable(null);
        // The length of fragments sets the loop bound, so tags, icons and titles must each have at
        // least that many entries.
        for (int i = 0; i < fragments.length; i++) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(tags[i]).setIndicator(createTabView(i, icons, titles));
            tabHost.addTab(tabSpec, fragments[i], null);
        }
        contentLayout.addView(tabHost);
    }

    private void showBluetoothRequestDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.permission_request));
        builder.setMessage(getString(R.string.permission_request3_string));
        builder.setPositiveButton(R.string.grant_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Agreeing starts the Bluetooth check directly. Cancelling does nothing until the
                // next onResume, which calls checkBluetooth because the policy flag is now set.
                checkBluetooth();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel_text), null);
        builder.show();
    }

    private void showPrivacyPolicy() {
        if (privacyPolicyDialog != null) {
            // The same showing-guard as in showLocationServiceDialog, so repeated onResume calls
            // never open a second policy dialog.
            if (privacyPolicyDialog.isShowing()) return;
        }
        privacyPolicyDialog = new PrivacyPolicyDialog(this, true);
        privacyPolicyDialog.setListener(this);
        privacyPolicyDialog.show();
    }

    private void adjustControl() {
        Log.e("apps", "adjustControlByDeviceType");
        // Clearing contentLayout first means a repeated call replaces the tab host instead of
        // adding a second one. The null check depends on initManagers having run before this.
        if (localFragmentManager != null) {
            contentLayout.removeAllViews();
            setupTabs(tabFragments, tabTags, tabIcons, tabTitles);
        }
    }

    private View createTabView(int pos, int[] icons, int[] titles) {
        // Inflating with a null parent gives a detached view, which setupTabs hands to the tab
        // spec as its indicator.
        View view = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
        ImageView img = (ImageView) view.findViewById(R.id.imageview);
        img.setImageResource(icons[pos]);
        TextView t = view.findViewById(R.id.textview);
        t.setText(getResources().getString(titles[pos]));
        return view;
    }

    private void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter();
        // Five actions are registered, but onReceive acts only on BT_REQUEST and the adapter state
        // change.
        filter.addAction("CHANNEL_READY");
        filter.addAction("CHANNEL_NOT_READY");
        filter.addAction("BT_REQUEST");
        filter.addAction("PLACE_CHANGED");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(stateReceiver, filter);
    }

    public LocalFragmentManager getLocalFragmentManager() {
        // Returns the instance created in initManagers; it stays null until onCreate has run.
        return localFragmentManager;
    }
}
