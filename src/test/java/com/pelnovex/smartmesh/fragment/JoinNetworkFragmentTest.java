/*
 * Checks joining a mesh by scanning QR pages. The first case makes real pages through the share
 * screen, empties the database, and scans them back. It checks the progress text, that a repeated
 * page is ignored, and how devices, groups and scenes are stored. The second case builds a page by
 * hand to check that a device already in its group does not stop later devices from being added.
 * CameraFeed starts the app, reports the preview surface and feeds images to the scanner.
 */
package com.pelnovex.smartmesh.fragment;

import static com.pelnovex.smartmesh.fragment.ShareNetworkFragmentTest.device;
import static com.pelnovex.smartmesh.fragment.ShareNetworkFragmentTest.openSettingsRow;
import static com.pelnovex.smartmesh.fragment.ShareNetworkFragmentTest.scene;
import static com.pelnovex.smartmesh.fragment.ShareNetworkFragmentTest.sharedPages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.pelnovex.libzxing.CameraFeed;
import com.pelnovex.libzxing.encoding.QrCodeEncoder;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;
import com.pelnovex.smartmesh.activity.DeMeshMainActivity;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.model.DeviceRecord;
import com.pelnovex.smartmesh.model.GroupInfo;
import com.pelnovex.smartmesh.model.device.BaseFrame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class JoinNetworkFragmentTest {

    // Both cases read and set up records through store, outside the app's screens.
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseManager store = DatabaseManager.getInstance(app);

    @Before
    public void setUp() {
        // Runs before each case, ahead of any CameraFeed.startApp call.
        CameraFeed.freshInstall();
    }

    // Opens the join screen from its settings row, finds it by tag, and reports the capture
    // preview's surface as created before any page is scanned.
    private JoinNetworkFragment openJoin(DeMeshMainActivity main) {
        openSettingsRow(main, R.id.layout_join_network);
        JoinNetworkFragment join = (JoinNetworkFragment) main.getSupportFragmentManager()
                .findFragmentByTag("tag.join.network.view");
        CameraFeed.surfaceCreated(main.findViewById(R.id.capture_preview));
        return join;
    }

    @Test
    public void joinStoresTheDevicesGroupsAndScenesOfTheSharedPagesAndKnowsAPageAlreadyRead() throws Exception {
        // The sharing phone: two lights in group 5 ("Group 9"), a panel light alone, one scene.
        store.saveDevice(device(0x8011, 4192, 0x7000001, 5, 9));
        // As the asserts below show, the third argument comes back as the device hash and the last
        // two as group 5 with name id 9. The panel light's zeros give it no group.
        store.saveDevice(device(0x8012, 4192, 0x7000002, 5, 9));
        store.saveDevice(device(0x8013, 16483, 0x7000003, 0, 0));
        store.saveScene(scene(300, 4, 2));
        DeMeshMainActivity main = CameraFeed.startApp().get();
        openSettingsRow(main, R.id.layout_share_network);
        // Two pages are requested, so the three devices and the scene are spread over two images.
        List<Bitmap> pages = sharedPages(main, 2);
        main.findViewById(R.id.back).performClick();
        // The joining phone starts empty.
        for (BaseFrame device : store.getAllDevices()) {
            // Deleting every device and the scene means all records found after the scans come
            // from the pages.
            store.deleteDevice(device.getDeviceId());
        }
        store.deleteScene(300);

        JoinNetworkFragment join = openJoin(main);
        TextView progress = join.getView().findViewById(R.id.join_network_remind_tv);
        CameraFeed.scan(join, pages.get(0));
        // The expected text is two resource strings joined, formatted with 2 and with 1.
        String afterFirst = app.getString(R.string.join_network_text_2, 2) + app.getString(R.string.join_network_text_3, 1);
        assertEquals(afterFirst, progress.getText().toString());
        // Scanning the same page again leaves the text as it was and opens no dialog.
        CameraFeed.scan(join, pages.get(0));
        assertEquals(afterFirst, progress.getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog != null && dialog.isShowing());
        CameraFeed.scan(join, pages.get(1));
        assertEquals(app.getString(R.string.join_network_text_4), progress.getText().toString());

        List<BaseFrame> devices = store.getAllDevices();
        // All three devices are back: both lights and the panel light.
        assertEquals(3, devices.size());
        BaseFrame light = store.getDeviceById(0x8012);
        assertEquals(0x7000002, light.getDeviceHash());
        assertEquals(4192, light.getAppearance());
        assertEquals(1213, light.getRoleType());
        // The stored name is the light label plus 18, which is the low byte of 0x8012.
        assertEquals(app.getString(R.string.device_light_text) + " 18", light.getName());
        DeviceRecord group = store.getGroupById(5);
        assertArrayEquals(new int[] {0x8011, 0x8012}, group.getDeviceIds());
        assertEquals(9, group.getGroupNameId());
        // The panel light's group 0 produces no group record.
        assertNull(store.getGroupById(0));
        GroupInfo scene = store.getSceneById(300);
        assertEquals(app.getString(R.string.label_scene_text) + " 4", scene.getSceneName());
        // The scene comes back named from its second argument, 4, with two members, both 0.
        assertArrayEquals(new int[2], scene.getMembers());
    }

    @Test
    public void aDeviceAlreadyInItsGroupDoesNotStopTheDevicesAfterIt() throws Exception {
        DeviceRecord group = new DeviceRecord();
        group.setGroupId(5);
        group.setGroupNameId(9);
        group.setName("Group 9");
        group.setDeviceIds(new int[] {0x8011});
        // Group 5 already holds 0x8011 before anything is scanned.
        store.saveGroup(group);

        JoinNetworkFragment join = openJoin(CameraFeed.startApp().get());
        // A page made by the encoder: two lights of group 5, the first already listed in it.
        int[] payload = {2, 0, 2, 0, 0, 1,
                0x10, 0x60, 0x80, 0x11, 0, 0, 0, 1, 0, 5, 0, 9,
                0x10, 0x60, 0x80, 0x12, 0, 0, 0, 2, 0, 5, 0, 9};
        // The page is hex text: FFFB, then the seven key bytes, then each payload byte XORed with
        // key[i % 7], then FBFF. For example, payload byte 0 is 2 and goes out as 2 ^ 0x11 = 0x13,
        // written "13". Index 7 wraps back to key[0].
        StringBuilder page = new StringBuilder("FFFB");
        int[] key = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77};
        for (int k : key) {
            page.append(String.format("%02X", k));
        }
        for (int i = 0; i < payload.length; i++) {
            page.append(String.format("%02X", payload[i] ^ key[i % 7]));
        }
        // The text is drawn as a 320 by 320 QR image and passed straight to the scanner.
        CameraFeed.scan(join, QrCodeEncoder.createQrCode(page.append("FBFF").toString(), 320, 320, null));

        assertEquals(2, store.getAllDevices().size());
        // 0x8012 was added after 0x8011, which was already a member, and each id appears once.
        assertArrayEquals(new int[] {0x8011, 0x8012}, store.getGroupById(5).getDeviceIds());
    }
}
