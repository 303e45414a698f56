/*
 * Drives the QR scanner screen under Robolectric. deviceCode builds device-label text, qr draws it
 * as a 320×320 bitmap, CameraFeed feeds it to the camera preview, and the text button saves the
 * scanned devices through DatabaseManager. The first test opens the scanner from the main screen's
 * add button, then checks the saved records and the refreshed device list. The other two send node
 * replies as DATA_RECEIVE_STREAM broadcasts and check which groups get stored. Background work is
 * waited for by polling: sleep 10 ms, run the main looper, and repeat up to 500 times.
 */
package com.pelnovex.libzxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.calterex.csrmesh2.MeshService;
import com.pelnovex.libzxing.encoding.QrCodeEncoder;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;
import com.pelnovex.smartmesh.activity.DeMeshMainActivity;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.model.device.BaseFrame;
import com.pelnovex.smartmesh.util.MeshUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.UUID;

/**
 * The fixed screen qualifiers give every run the same layout. The RealTabHost shadows let the main
 * screen's tabs build as on a device, which the first test needs when it starts the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class CaptureActivityTest {

    // These are 32-digit hex UUIDs without dashes, and deviceCode reads them two digits at a time.
    // The first test compares against the hash of UUID_1 written in its dashed 8-4-4-4-12 form.
    private static final String UUID_1 = "0123456789ABCDEF0123456789AB4C11";
    private static final String UUID_2 = "FEDCBA9876543210FEDCBA98765432A7";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CameraFeed.freshInstall();
        // The beep's sound file plays for 150 ms on the shadow media player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
    }

    /** A device label's QR text: appearance, type code and UUID masked by a 6-byte key, then the check value. */
    static String deviceCode(int appearance, String uuid) {
        // The data is 19 bytes: the appearance in two bytes, high byte first, a type byte of 1,
        // then the 16 UUID bytes. For appearance 4192, the first two bytes are 16 and 96.
        int[] data = new int[19];
        data[0] = appearance >> 8;
        data[1] = appearance & 0xFF;
        data[2] = 1;
        for (int i = 0; i < 16; i++) {
            data[3 + i] = Integer.parseInt(uuid.substring(i * 2, i * 2 + 2), 16);
        }
        int[] key = {0x3C, 0x91, 0x07, 0xA5, 0x5E, 0xD2};
        StringBuilder text = new StringBuilder();
        // Each byte is XORed with key[i % 6], so the key repeats every six bytes. Each result is
        // written as two upper-case hex digits, 38 digits in all.
        for (int i = 0; i < data.length; i++) {
            text.append(String.format("%02X", data[i] ^ key[i % 6]));
        }
        // The key follows unmasked, adding 12 more digits.
        for (int k : key) {
            text.append(String.format("%02X", k));
        }
        // The check value is 2 × (19 + 6) = 50, hex 32, and it is the same for every label. The
        // finished text is 38 + 12 + 2 = 52 digits.
        return text.append(String.format("%02X", 2 * (data.length + key.length))).toString();
    }

    private static Bitmap qr(String text) {
        return QrCodeEncoder.createQrCode(text, 320, 320, null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addScansTwoDeviceCodesRefusesAnotherCodeAndNextStoresThemInTheDeviceList() throws Exception {
        // CameraFeed.startApp returns the main activity. Clicking add must start CaptureActivity,
        // and the test reuses that started intent to build the scanner.
        ActivityController<DeMeshMainActivity> main = CameraFeed.startApp();
        main.get().findViewById(R.id.add).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());

        // The main screen is paused and stopped, as it would be behind the scanner. It is
        // restarted at the end so its device list reloads.
        main.pause().stop();
        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        CaptureActivity scanner = capture.get();
        // Both scanning tests create the preview surface before scanning any code.
        CameraFeed.surfaceCreated(scanner.findViewById(R.id.capture_preview));

        CameraFeed.scan(scanner, qr(deviceCode(4192, UUID_1)));
        CameraFeed.scan(scanner, qr(deviceCode(16483, UUID_2)));
        // A label whose check value does not match is refused.
        String forged = deviceCode(4192, "00112233445566778899AABBCCDDEEFF");
        // Replacing the last two digits with 30 (48 instead of 50) breaks only the check value, so
        // the refusal comes from that check alone.
        CameraFeed.scan(scanner, qr(forged.substring(0, forged.length() - 2) + "30"));
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        assertEquals(app.getString(R.string.invalid_qrcode_remind_text),
                ((TextView) refusal.findViewById(R.id.custom_dialog_msg_tv)).getText().toString());

        scanner.findViewById(R.id.text_btn).performClick();
        // Saving ends the scanner later. Sleeping gives other threads time, and idle() runs what
        // has been posted to the main looper, for at most about 5 s.
        for (int i = 0; i < 500 && !scanner.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(scanner.isFinishing());
        List<BaseFrame> devices = DatabaseManager.getInstance(app).getAllDevices();
        assertEquals(2, devices.size());
        // The two records are not assumed to come back in scan order, so the light is picked by
        // its appearance.
        BaseFrame light = devices.get(0).getAppearance() == 4192 ? devices.get(0) : devices.get(1);
        int lightId = MeshUtils.addressFromKey(UUID_1);
        assertEquals(lightId, light.getDeviceId());
        // The default name is the light label followed by the id minus 0x8000. For example, an id
        // of 0x8005 gives the label followed by " 5".
        assertEquals(app.getString(R.string.device_light_text) + " " + (lightId - 0x8000), light.getName());
        assertEquals(MeshService.uuidHash(UUID.fromString("01234567-89AB-CDEF-0123-456789AB4C11")), light.getDeviceHash());
        assertEquals(1212, light.getRoleType());

        capture.pause().stop().destroy();
        main.restart().resume();
        ListView list = main.get().findViewById(R.id.devices_listview);
        // Polls until the adapter exists and holds both saved devices.
        for (int i = 0; i < 500 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void aNodesGroupReplyStoresItsGroupsHighByteFirstWithTheNodesAppearance() throws Exception {
        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivity scanner = capture.get();
        CameraFeed.surfaceCreated(scanner.findViewById(R.id.capture_preview));
        // Only the second label is scanned and saved, so it is the one node the group reply is
        // stored under.
        CameraFeed.scan(scanner, qr(deviceCode(16483, UUID_2)));
        scanner.findViewById(R.id.text_btn).performClick();
        for (int i = 0; i < 500 && !scanner.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }

        // The node reports its groups 0x8123 and 7: ff fe, kind 1, then each id high byte first.
        Intent reply = new Intent("DATA_RECEIVE_STREAM").putExtra("DATA",
                new byte[] {(byte) 0xFF, (byte) 0xFE, 1, 0, (byte) 0x81, 0x23, 0, 7});
        // idle() delivers the broadcast to the scanner's receiver and runs the work it posts.
        app.sendBroadcast(reply);
        idle();
        int nodeId = MeshUtils.addressFromKey(UUID_2);
        DatabaseManager store = DatabaseManager.getInstance(app);
        // The reply names no device, yet both groups take the saved node's appearance, and group
        // 0x8123 lists that node's id first.
        assertEquals(16483, store.getGroupById(0x8123).getAppearanceType());
        assertEquals(nodeId, store.getGroupById(0x8123).getDeviceIds()[0]);
        assertEquals(16483, store.getGroupById(7).getAppearanceType());
    }

    @Test
    public void aNodesTypeOrGroupReplyBeforeAnyDeviceIsSavedIsIgnored() {
        // The scanner runs, but nothing is scanned or saved.
        Robolectric.buildActivity(CaptureActivity.class).setup();
        // A product-type reply (0a 03 ff fd, type 2), then a group reply naming group 7.
        app.sendBroadcast(new Intent("DATA_RECEIVE_STREAM").putExtra("DATA",
                new byte[] {10, 3, (byte) 0xFF, (byte) 0xFD, 2}));
        app.sendBroadcast(new Intent("DATA_RECEIVE_STREAM").putExtra("DATA",
                new byte[] {(byte) 0xFF, (byte) 0xFE, 0, 0, 0, 7, 0, 0}));
        idle();
        // With no saved node to credit the replies to, neither reply adds a group.
        assertEquals(0, DatabaseManager.getInstance(app).getGroupCount());
    }
}
