/*
 * Fills the database with 16 devices and one scene, opens Share network from the Settings tab and
 * decodes the QR codes the pager shows. sharedPages waits for the page dots and turns through the
 * pages, checking the highlighted dot each time, and collects each QR image under the page number
 * found in its payload. unmask removes the per-page key so the payload bytes can be checked field
 * by field. The test ends by detaching and reattaching the share fragment and requires the rebuilt
 * view to show the same three pages.
 */
package com.pelnovex.smartmesh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnovex.libzxing.CameraFeed;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;
import com.pelnovex.smartmesh.activity.DeMeshMainActivity;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.model.GroupInfo;
import com.pelnovex.smartmesh.model.device.BaseFrame;
import com.pelnovex.smartmesh.model.device.DefaultFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class ShareNetworkFragmentTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Names count from 0x8000, so 0x8001 becomes "Light 1". The group ids always have four slots,
    // and only the first is used.
    static BaseFrame device(int deviceId, int type, long hash, int groupId, int groupNameId) {
        BaseFrame device = new DefaultFrame();
        device.setDeviceId(deviceId);
        device.setAppearance(type);
        device.setDeviceHash(hash);
        device.setName("Light " + (deviceId - 0x8000));
        device.setGroupIds(new int[] {groupId, 0, 0, 0});
        device.setGroupNameId(groupNameId);
        device.setRoleType(1212);
        return device;
    }

    // new int[members] gives that many member ids, all zero; only their count matters here.
    static GroupInfo scene(int sceneId, int nameId, int members) {
        GroupInfo scene = new GroupInfo();
        scene.setSceneId(sceneId);
        scene.setSceneNameId(nameId);
        scene.setSceneName("Scene " + nameId);
        scene.setMembers(new int[members]);
        return scene;
    }

    /** The Settings tab, then a tap on one of its rows. */
    static void openSettingsRow(DeMeshMainActivity main, int rowId) {
        // Tab 3 is Settings; idling lets its view inflate before the row is looked up in the
        // activity.
        main.setCurrentTab(3);
        idle();
        main.findViewById(rowId).performClick();
        idle();
    }

    /** The QR images of the share screen, by page number, once they are drawn. */
    static List<Bitmap> sharedPages(DeMeshMainActivity main, int expected) throws Exception {
        ViewPager pager = main.findViewById(R.id.viewPager);
        LinearLayout dots = main.findViewById(R.id.dotsGroup);
        // Polls up to 1000 times with 10 ms waits, about 10 s, for the dots to appear. If they
        // never do, the count asserts below fail.
        for (int i = 0; i < 1000 && dots.getChildCount() < expected; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(expected, pager.getAdapter().getCount());
        assertEquals(expected, dots.getChildCount());
        Map<Integer, Bitmap> pages = new TreeMap<>();
        for (int page = 0; page < expected; page++) {
            pager.setCurrentItem(page);
            idle();
            for (int d = 0; d < expected; d++) {
                int colour = ((GradientDrawable) ((ImageView) dots.getChildAt(d)).getDrawable()).getColor().getDefaultColor();
                // Every page turn must move the highlight to exactly that page's dot.
                assertEquals(d == page ? 0xFF1565C0 : 0xFFBDBDBD, colour);
            }
            // The pager may hold neighbouring pages as children, so each child is decoded and
            // stored under payload byte 3, used as its page number. The TreeMap orders pages by
            // that number and drops repeats, and the size check proves every page was seen.
            for (int c = 0; c < pager.getChildCount(); c++) {
                Bitmap qr = ((BitmapDrawable) ((ImageView) pager.getChildAt(c)).getDrawable()).getBitmap();
                pages.put(unmask(CameraFeed.read(qr))[3], qr);
            }
        }
        assertEquals(expected, pages.size());
        return new ArrayList<>(pages.values());
    }

    /** The payload of a page: the bytes between the 7 key bytes and the end marker, XOR the key. */
    static int[] unmask(String page) {
        // The text is hex, two characters per byte. Bytes 0 and 1 are the start marker and bytes 2
        // to 8 the key, followed by the payload and a 2-byte end marker, so the payload length is
        // the byte count minus 11. For example, a 23-byte page holds 12 payload bytes.
        int length = page.length() / 2;
        int[] payload = new int[length - 11];
        for (int i = 0; i < payload.length; i++) {
            // Payload byte i is XORed with key byte i % 7, so payload byte 7 reuses key byte 0.
            int key = Integer.parseInt(page.substring(4 + (i % 7) * 2, 6 + (i % 7) * 2), 16);
            payload[i] = Integer.parseInt(page.substring(18 + i * 2, 20 + i * 2), 16) ^ key;
        }
        return payload;
    }

    @Test
    public void shareShowsTheDevicesAndScenesAsQrPagesOnePerPageWithDots_aRebuiltViewShowsThemOnce() throws Exception {
        DatabaseManager store = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 16; i++) {
            // Devices 0x8001 and 0x8002 are in group 5 and the rest in none; hashes count up from
            // 0x1234567.
            store.saveDevice(device(0x8001 + i, 4192, 0x1234567 + i, i < 2 ? 5 : 0, 9));
        }
        store.saveScene(scene(300, 1, 2));

        DeMeshMainActivity main = CameraFeed.startApp().get();
        openSettingsRow(main, R.id.layout_share_network);
        // 16 devices and 1 scene make 17 items, split into a page of 15 devices, a page of 1
        // device and a page with the scene: three pages.
        List<Bitmap> pages = sharedPages(main, 3);

        String first = CameraFeed.read(pages.get(0));
        assertTrue(first.startsWith("FFFB") && first.endsWith("FBFF"));
        int[] payload = unmask(first);
        // 15 devices of 17 items on page 0 of 3, then 12 bytes per device: type, id, hash, group, group name.
        assertEquals(15, payload[0]);
        assertEquals(17, payload[2]);
        assertEquals(3, payload[5]);
        assertEquals(6 + 15 * 12, payload.length);
        // Device 0x8002 is the second 12-byte record, starting at 6 + 12 = 18. Its id is at record
        // offsets 2 and 3, and its hash at offsets 4 to 7, which are payload bytes 22 to 25.
        assertEquals(0x8002, (payload[6 + 12 + 2] << 8) | payload[6 + 12 + 3]);
        assertEquals(0x1234568, (payload[22] << 24) | (payload[23] << 16) | (payload[24] << 8) | payload[25]);
        // The middle page holds the one remaining device.
        assertEquals(1, unmask(CameraFeed.read(pages.get(1)))[0]);

        String last = CameraFeed.read(pages.get(2));
        // The scene page uses the FFFC markers in place of FFFB.
        assertTrue(last.startsWith("FFFC") && last.endsWith("FCFF"));
        payload = unmask(last);
        assertEquals(6 + 6, payload.length);
        // One 6-byte scene record: id 300 in payload bytes 6 and 7 and the member count 2 in byte
        // 11.
        assertEquals(300, (payload[6] << 8) | payload[7]);
        assertEquals(2, payload[11]);

        // The view destroyed and rebuilt on the same screen.
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment share = fm.findFragmentByTag("tag.create.network.view");
        // Detach and attach rebuild the view. sharedPages then requires exactly three dots, so a
        // rebuilt view that added a second set of pages would fail.
        fm.beginTransaction().detach(share).commitNow();
        fm.beginTransaction().attach(share).commitNow();
        sharedPages(main, 3);
    }
}
