/*
 * Shows the stored mesh devices and scenes as a swipeable series of QR codes, one code per page,
 * with a row of dots marking the current page. onCreateView sets up an empty pager and starts
 * QrLoadTask. The task's background step asks countAllPages how many pages there are and has
 * buildPageContent encode each page as a hex frame. Its UI step then turns the bitmaps into
 * ImageViews appended to qrViews, the same list the adapter reads, and builds the dots. Device
 * pages hold up to 15 devices and come before scene pages of up to 20 scenes, so a page index
 * alone decides what a page carries.
 */
package com.pelnovex.smartmesh.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnovex.libzxing.encoding.QrCodeEncoder;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.activity.DeMeshMainActivity;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.model.GroupInfo;
import com.pelnovex.smartmesh.model.device.BaseFrame;
import com.pelnovex.smartmesh.util.MeshUtils;
import com.pelnovex.smartmesh.view.MessageDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/********************  网络分享  ********************/
public class ShareNetworkFragment extends BaseFragment {
	/**
	 * Shared with QrPagerAdapter, which reads this list directly, so adding views here and calling
	 * notifyDataSetChanged is how pages appear.
	 */
	private List<ImageView> qrViews = new ArrayList<ImageView>();
	/**
	 * One dot per page, created in QrLoadTask.onPostExecute; a dot's index matches the pager
	 * position.
	 */
	private List<ImageView> dotViews;
	private ViewPager viewPager;
	private LinearLayout dotsGroup;
	/**
	 * Held in a field so the OK button's listener can dismiss the dialog.
	 */
	private MessageDialog messageDialog;
	private ConnectionManager channelManager;
	private QrPagerAdapter pagerAdapter;
	private DatabaseManager deviceStore;

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// deviceStore must be set before QrLoadTask runs, because countAllPages and
		// buildPageContent read it on the background thread.
		deviceStore = DatabaseManager.getInstance(getActivity());
		channelManager = ConnectionManager.getInstance();

		View view = inflater.inflate(R.layout.fragment_share_network, container, false);
		setupTitleBar(view, R.string.label_share_network_text, true, false, true);

		initViewPager(view);
		// QR generation runs off the UI thread, and the pager stays empty until onPostExecute
		// fills qrViews.
		new QrLoadTask().execute();

		return view;
	}

	@Override
	protected boolean onBackButtonPressed() {
		fragmentManager.showFragment("tag.setting.view", 0,
				false, null);

		// Without an attached activity both the keyboard step and the tab change are skipped, but
		// the fragment switch above has already happened; the keyboard is hidden only when some
		// view holds focus.
		if (getActivity() != null) {
			View view = getActivity().getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

			((DeMeshMainActivity) getActivity()).setCurrentTab(3);
		}

		return true;
	}

	private void initViewPager(View view) {
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		dotsGroup = (LinearLayout) view.findViewById(R.id.dotsGroup);
		// A rebuilt view gets its pages anew from QrLoadTask; the old ones stay with the old pager.
		qrViews.clear();
		pagerAdapter = new QrPagerAdapter(qrViews);
		viewPager.setAdapter(pagerAdapter);

		// This listener fires only once pages exist, and pages appear only after onPostExecute has
		// set dotViews, so dotViews is non-null when it runs.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Every dot is reset and then the one at the selected position is highlighted;
				// moving to page 2 leaves only dotViews[2] as dots_current.
				for (ImageView imageView : dotViews) {
					imageView.setImageResource(R.drawable.dots_normal);
				}

				dotViews.get(position).setImageResource(R.drawable.dots_current);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Each page is the ImageView itself, and that view is also the page's key object, which is why
	 * isViewFromObject compares by identity.
	 */
	class QrPagerAdapter extends PagerAdapter {
		private List<ImageView> views;

		public QrPagerAdapter(List<ImageView> list) {
			views = list;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		@Override
		public int getCount() {
			// Follows the size of qrViews, so the count grows when onPostExecute adds views and
			// notifyDataSetChanged is called.
			return views.size();
		}
	}

	class QrLoadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Filled in doInBackground and read in onPostExecute, holding one bitmap per page in page
		 * order.
		 */
		private List<Bitmap> bitmaps;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Stops if getActivity() is null. In that case no views are created and no message is shown.
			if (getActivity() == null)
				return;

			dotViews = new ArrayList<ImageView>();

			// Views are appended in bitmap order, so pager position i shows page i.
			for (Bitmap bitmap : bitmaps) {
				ImageView imgView = new ImageView(getActivity().getApplicationContext());
				imgView.setScaleType(ImageView.ScaleType.FIT_START);
				imgView.setImageBitmap(bitmap);
				qrViews.add(imgView);
			}

			// One dot per page view, 10x10 dp with 4 dp margins and a 30 dp bottom margin,
			// converted to pixels for this screen.
			for (int i = 0; i < qrViews.size(); i++) {
				ImageView imageView = new ImageView(getActivity().getApplicationContext());
				int width = MeshUtils.dipToPx(10, getActivity().getApplicationContext());
				int height = MeshUtils.dipToPx(10, getActivity().getApplicationContext());
				int dotMargin = MeshUtils.dipToPx(4, getActivity().getApplicationContext());

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
				params.setMargins(dotMargin, dotMargin, dotMargin, MeshUtils.dipToPx(30, getActivity().getApplicationContext()));
				imageView.setLayoutParams(params);
				imageView.setImageResource(R.drawable.dots_normal);
				dotsGroup.addView(imageView);
				dotViews.add(imageView);
			}

			// The pager starts on the first page, so its dot starts highlighted; with no pages
			// there is no dot.
			if (dotViews.size() > 0) {
				dotViews.get(0).setImageResource(R.drawable.dots_current);
			}

			// No bitmaps means countAllPages returned 0, that is, the device count and the scene
			// count were both zero.
			if (bitmaps.size() == 0) {
				showMessage(getString(R.string.no_device_remind));
			}

			// Makes the pager call getCount again and create the pages just added to qrViews.
			pagerAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The page count is read once here, while buildPageContent reads the database again
			// for each page.
			bitmaps = new ArrayList<Bitmap>();
			int allPages = countAllPages();
			for (int i = 0; i < allPages; i++) {
				String result = buildPageContent(i);

				// Each page becomes a 320x320 QR bitmap of its hex string.
				Bitmap qrBitmap = QrCodeEncoder.createQrCode(result, 320, 320, null);
				bitmaps.add(qrBitmap);
			}

			return null;
		}
	}

	// Builds the hex content of one QR page: device pages (15 devices each) come first, then scene pages (20 each).
	// The payload is XOR-masked with 7 random key bytes that follow the start marker.
	private String buildPageContent(int pageIndex) {
		String result = "";
		int allPages = countAllPages();
		int devicePages = countDevicePages();
		List<BaseFrame> devices = deviceStore.getAllDevices();
		List<GroupInfo> scenes = deviceStore.getAllScenes();
		// itemTotal counts devices and scenes together; it is written into every page header, as
		// is allPages.
		int itemTotal = devices.size() + scenes.size();
		// Example: 31 devices and 25 scenes give 3 device pages and 2 scene pages. Index 2 carries
		// device 30 only (count 1), index 3 carries scenes 0 to 19, and index 4 carries scenes 20
		// to 24.
		if (pageIndex < devicePages) {
			int start = pageIndex * 15;
			int count;
			// count is 0 when start is at or past the end of the getAllDevices list; then no frame
			// is built and the page string stays empty.
			if (devices.size() > 0 && start < devices.size()) {
				if (start + 15 > devices.size()) {
					count = devices.size() - start;
				} else {
					count = 15;
				}
			} else {
				count = 0;
			}

			if (count > 0) {
				List<String> keyBytes = new ArrayList<String>();
				List<String> payload = new ArrayList<String>();
				List<String> frame = new ArrayList<String>();
				for (int i = 0; i < 7; i++) {
					// nextInt(252) + 1 yields 1 to 252, so no key byte is zero and each one fits
					// in two hex digits after padding.
					String keyByte = Integer.toHexString(new Random().nextInt(252) + 1);
					if (keyByte.length() < 2) {
						keyByte = "0" + keyByte;
					}

					keyBytes.add(keyByte);
				}

				// The header is six bytes: count, itemTotal high and low, pageIndex, allPages high
				// and low. Each byte is written as hex with a leading zero for single digits, so
				// an itemTotal of 300 gives 01 then 2c.
				String tempStr = Integer.toHexString(count);
				if (tempStr.length() < 2) {
					tempStr = "0" + tempStr;
				}

				payload.add(tempStr);
				tempStr = Integer.toHexString(itemTotal >> 8 & 255);
				if (tempStr.length() < 2) {
					tempStr = "0" + tempStr;
				}

				payload.add(tempStr);
				tempStr = Integer.toHexString(itemTotal & 255);
				if (tempStr.length() < 2) {
					tempStr = "0" + tempStr;
				}

				payload.add(tempStr);
				tempStr = Integer.toHexString(pageIndex);
				if (tempStr.length() < 2) {
					tempStr = "0" + tempStr;
				}

				payload.add(tempStr);
				tempStr = Integer.toHexString(allPages >> 8 & 255);
				if (tempStr.length() < 2) {
					tempStr = "0" + tempStr;
				}

				payload.add(tempStr);
				tempStr = Integer.toHexString(allPages & 255);
				if (tempStr.length() < 2) {
					tempStr = "0" + tempStr;
				}

				payload.add(tempStr);

				// Each device adds 12 bytes: appearance (2), device id (2), hash (4), first group
				// id (2) and group name id (2). A full page of 15 devices therefore gives 6 + 180
				// = 186 payload bytes.
				for (int i = start; i < start + count; ++i) {
					BaseFrame item = devices.get(i);
					int address = item.getAppearance();
					int sequence = item.getDeviceId();
					long timestamp = item.getDeviceHash();
					tempStr = Integer.toHexString(address >> 8 & 255);
					if (tempStr.length() < 2) {
						tempStr = "0" + tempStr;
					}

					payload.add(tempStr);
					tempStr = Integer.toHexString(address & 255);
					if (tempStr.length() < 2) {
						tempStr = "0" + tempStr;
					}

					payload.add(tempStr);
					tempStr = Integer.toHexString(sequence >> 8 & 255);
					if (tempStr.length() < 2) {
						tempStr = "0" + tempStr;
					}

					payload.add(tempStr);
					tempStr = Integer.toHexString(sequence & 255);
					if (tempStr.length() < 2) {
						tempStr = "0" + tempStr;
					}

					payload.add(tempStr);
					// The hash is left-padded to 8 hex digits, so 0x1a2b becomes 00001a2b and adds
					// bytes 00 00 1a 2b. A hex form longer than 8 digits adds no bytes, because
					// only a string of exactly 8 digits is split.
					tempStr = Long.toHexString(timestamp);
					if (tempStr.length() < 8) {
						int arrayCount = 8 - tempStr.length();
						String temp = "";

						for (int j = 0; j < arrayCount; ++j) {
							temp = temp + "0";
						}

						tempStr = temp + tempStr;
					}

					if (tempStr.length() == 8) {
						for (int j = 0; j < 8; j += 2) {
							String pair = tempStr.substring(j, j + 2);
							payload.add(pair);
						}
					}

					int[] values = item.getGroupIds();
					int firstValue;
					// A null group list is encoded as group 0; otherwise only the first entry is
					// written.
					if (values != null) {
						firstValue = values[0];
					} else {
						firstValue = 0;
					}

					int id = item.getGroupNameId();
					tempStr = Integer.toHexString(firstValue >> 8 & 255);
					if (tempStr.length() < 2) {
						tempStr = "0" + tempStr;
					}

					payload.add(tempStr);
					tempStr = Integer.toHexString(firstValue & 255);
					if (tempStr.length() < 2) {
						tempStr = "0" + tempStr;
					}

					payload.add(tempStr);
					tempStr = Integer.toHexString(id >> 8 & 255);
					if (tempStr.length() < 2) {
						tempStr = "0" + tempStr;
					}

					payload.add(tempStr);
					tempStr = Integer.toHexString(id & 255);
					if (tempStr.length() < 2) {
						tempStr = "0" + tempStr;
					}

					payload.add(tempStr);
				}

				// Payload byte j is XORed with keyBytes[j % 7]; payload 0f with key a3 gives ac.
				// Results stay within 0 to 255 and are padded back to two digits.
				int keyIndex = 0;

				for (int j = 0; j < payload.size(); j++) {
					if (keyIndex >= keyBytes.size()) {
						keyIndex = 0;
					}

					int masked = Integer.parseInt(payload.get(j), 16);
					masked = Integer.parseInt(keyBytes.get(keyIndex), 16) ^ masked;
					String maskedStr = Integer.toHexString(masked);
					if (maskedStr.length() < 2) {
						maskedStr = "0" + maskedStr;
					}

					payload.set(j, maskedStr);
					++keyIndex;
				}

				// Frame layout is FF FB, the 7 key bytes unmasked, the masked payload, then FB FF.
				// With 15 devices that is 2 + 7 + 186 + 2 = 197 bytes, or 394 hex characters.
				frame.add("FF");
				frame.add("FB");

				for (int j = 0; j < keyBytes.size(); ++j) {
					frame.add(keyBytes.get(j));
				}

				frame.addAll(payload);
				frame.add("FB");
				frame.add("FF");

				String tmp;
				// The loop's update clause appends each piece after it is read, joining the frame
				// into one string.
				for (Iterator<String> iterator = frame.iterator(); iterator.hasNext(); result = result + tmp) {
					tmp = iterator.next();
				}
			}
		} else {
			// Scene pages are numbered after the device pages, so subtracting devicePages gives
			// the scene page number, at 20 scenes per page.
			int start = (pageIndex - devicePages) * 20;
			int count;
			if (scenes.size() > 0 && start < scenes.size()) {
				if (start + 20 > scenes.size()) {
					count = scenes.size() - start;
				} else {
					count = 20;
				}
			} else {
				count = 0;
			}

			if (count > 0) {
				List<String> keyBytes = new ArrayList<String>();
				List<String> payload = new ArrayList<String>();
				List<String> frame = new ArrayList<String>();

				for (int i = 0; i < 7; i++) {
					String keyByte = Integer.toHexString(new Random().nextInt(252) + 1);
					if (keyByte.length() < 2) {
						keyByte = "0" + keyByte;
					}

					keyBytes.add(keyByte);
				}

				String hexStr = Integer.toHexString(count);
				if (hexStr.length() < 2) {
					hexStr = "0" + hexStr;
				}

				payload.add(hexStr);
				hexStr = Integer.toHexString(itemTotal >> 8 & 255);
				if (hexStr.length() < 2) {
					hexStr = "0" + hexStr;
				}

				payload.add(hexStr);
				hexStr = Integer.toHexString(itemTotal & 255);
				if (hexStr.length() < 2) {
					hexStr = "0" + hexStr;
				}

				payload.add(hexStr);
				hexStr = Integer.toHexString(pageIndex);
				if (hexStr.length() < 2) {
					hexStr = "0" + hexStr;
				}

				payload.add(hexStr);
				hexStr = Integer.toHexString(allPages >> 8 & 255);
				if (hexStr.length() < 2) {
					hexStr = "0" + hexStr;
				}

				payload.add(hexStr);
				hexStr = Integer.toHexString(allPages & 255);
				if (hexStr.length() < 2) {
					hexStr = "0" + hexStr;
				}

				payload.add(hexStr);

				// Each scene adds 6 bytes: scene id, scene name id and member array length, each
				// written high byte first. Twenty scenes give 6 + 120 = 126 payload bytes.
				for (int i = start; i < start + count; ++i) {
					GroupInfo item = scenes.get(i);
					int groupId = item.getSceneId();
					int memberCount = item.getSceneNameId();
					// getMembers() must be non-null here, since its length is read directly.
					int length = item.getMembers().length;
					hexStr = Integer.toHexString(groupId >> 8 & 255);
					if (hexStr.length() < 2) {
						hexStr = "0" + hexStr;
					}

					payload.add(hexStr);
					hexStr = Integer.toHexString(groupId & 255);
					if (hexStr.length() < 2) {
						hexStr = "0" + hexStr;
					}

					payload.add(hexStr);
					hexStr = Integer.toHexString(memberCount >> 8 & 255);
					if (hexStr.length() < 2) {
						hexStr = "0" + hexStr;
					}

					payload.add(hexStr);
					hexStr = Integer.toHexString(memberCount & 255);
					if (hexStr.length() < 2) {
						hexStr = "0" + hexStr;
					}

					payload.add(hexStr);
					hexStr = Integer.toHexString(length >> 8 & 255);
					if (hexStr.length() < 2) {
						hexStr = "0" + hexStr;
					}

					payload.add(hexStr);
					hexStr = Integer.toHexString(length & 255);
					if (hexStr.length() < 2) {
						hexStr = "0" + hexStr;
					}

					payload.add(hexStr);
				}

				// Uses the same cyclic XOR mask as device pages.
				int keyIndex = 0;

				for (int j = 0; j < payload.size(); j++) {
					if (keyIndex >= keyBytes.size()) {
						keyIndex = 0;
					}

					int masked = Integer.parseInt(payload.get(j), 16);
					masked = Integer.parseInt(keyBytes.get(keyIndex), 16) ^ masked;
					String maskedStr = Integer.toHexString(masked);
					if (maskedStr.length() < 2) {
						maskedStr = "0" + maskedStr;
					}

					payload.set(j, maskedStr);
					++keyIndex;
				}

				// Scene frames are bracketed by FF FC ... FC FF instead of FF FB ... FB FF.
				frame.add("FF");
				frame.add("FC");

				for (int j = 0; j < keyBytes.size(); ++j) {
					frame.add(keyBytes.get(j));
				}

				frame.addAll(payload);
				frame.add("FC");
				frame.add("FF");

				String tmp;
				for (Iterator<String> iterator = frame.iterator(); iterator.hasNext(); result = result + tmp) {
					tmp = iterator.next();
				}
			}
		}

		// toHexString produces lowercase digits, so uppercasing makes the whole string match the
		// uppercase markers; a page with count 0 returns an empty string.
		return result.toUpperCase();
	}

	private int countAllPages() {
		return countDevicePages() + countScenePages();
	}

	private int countDevicePages() {
		int deviceCount = deviceStore.getDeviceCount();
		// Ceiling division: 31 devices give 2 + 1 = 3 pages, 30 give exactly 2, and 0 give none.
		return deviceCount / 15 + (deviceCount % 15 > 0 ? 1 : 0);
	}

	private int countScenePages() {
		int sceneCount = deviceStore.getSceneCount();
		// Same ceiling division at 20 per page, so 25 scenes give 2 pages.
		return sceneCount / 20 + (sceneCount % 20 > 0 ? 1 : 0);
	}

	private void showMessage(String msg) {
		// A new dialog replaces any earlier one in the field, and the OK listener dismisses
		// whichever dialog the field holds when it is clicked.
		messageDialog = new MessageDialog(getActivity(), "", msg);
		messageDialog.setButton("OK", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messageDialog.dismiss();
			}
		});

		messageDialog.show();
	}
}
