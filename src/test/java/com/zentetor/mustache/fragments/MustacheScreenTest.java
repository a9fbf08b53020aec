/*
 * Exercises the screen that lays mustaches over a photo with a found face, and sharing the result.
 * setUp registers one ACTION_SEND target for image/jpeg, package com.example.share, so the share
 * list holds exactly one entry. show builds a photo and a face response by hand, saves the face
 * and calls onFaces directly, skipping upload and detection, then returns the pager. The tests
 * check the page count with and without a remove.ads purchase, the size of the drawn mustache,
 * where a swipe opens the sliding menu, and the pixels of the shared JPEG.
 */
package com.zentetor.mustache.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.slidingmenu.lib.SlidingMenu;
import com.zentetor.mustache.Phone;
import com.zentetor.mustache.MustacheActivity;
import com.zentetor.mustache.R;
import com.zentetor.mustache.database.PhotoDao;
import com.zentetor.mustache.domain.FaceResponse;
import com.zentetor.mustache.domain.Photo;
import com.zentetor.mustache.util.Images;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The mustache screen and its share. */
@RunWith(RobolectricTestRunner.class)
public class MustacheScreenTest {

	private MustacheActivity activity;
	/**
	 * Set by show, so the share test can reload the same photo file and compare it with the
	 * screen.
	 */
	private Photo photo;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MustacheActivity.class).setup().get();
		ResolveInfo target = new ResolveInfo();
		target.activityInfo = new ActivityInfo();
		target.activityInfo.packageName = "com.example.share";
		target.activityInfo.name = "com.example.share.Share";
		target.activityInfo.applicationInfo = new ApplicationInfo();
		target.activityInfo.applicationInfo.packageName = "com.example.share";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("image/jpeg"), target);
	}

	/** A photo whose faces were found, as face detection leaves it: one face, or none. */
	private ViewPager show(int width, int height, boolean face) throws Exception {
		photo = new Photo();
		photo.id = "p" + width;
		photo.fileName = Uri.fromFile(Phone.photo(activity, width, height, false)).toString();
		photo.resizedWidth = width;
		photo.resizedHeight = height;
		// Face points follow the photo's size: for 700x600 the nose is at (350,300) and the mouth
		// corners at (280,360) and (420,360); with face false the face_detection array is empty.
		String faces = !face ? "" : String.format("{\"nose\": {\"x\": %d, \"y\": %d}, \"mouth l\": {\"x\": %d, \"y\": %d},"
				+ " \"mouth r\": {\"x\": %d, \"y\": %d}}", width / 2, height / 2, width * 2 / 5, height * 3 / 5,
				width * 3 / 5, height * 3 / 5);
		FaceResponse response = new FaceResponse(new JSONObject("{\"face_detection\": [" + faces + "], \"usage\": {\"quota\": 9}}"));
		PhotoDao.getInstance().saveFace(photo.id, response);
		activity.onFaces(photo, response);
		Phone.after(600);
		return (ViewPager) activity.findViewById(R.id.pager);
	}

	private boolean swipeOpensMenu(int fromX) {
		// Swipes from fromX and reports whether the menu opened, then closes it with showContent
		// so the next swipe starts from the content.
		SlidingMenu menu = activity.getSlidingMenu();
		Phone.swipe(menu, fromX);
		boolean open = menu.isMenuShowing();
		menu.showContent();
		return open;
	}

	@Test
	public void pagesThroughTheMustachesOnEveryFaceWithAdPages() throws Exception {
		ViewPager pager = show(700, 600, true);

		// 32 pages are the 27 mustaches plus 5 ad pages; removeAdsBoughtLeavesOnlyTheMustaches
		// gets 27 once remove.ads is stored.
		assertEquals(32, pager.getAdapter().getCount());
		FragmentMustacheOverlay first = (FragmentMustacheOverlay) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		// With one face, the centered group holds exactly one view, the mustache image.
		assertEquals(1, first.centered.getChildCount());
		ImageView stache = (ImageView) first.centered.getChildAt(0);
		Bitmap drawn = ((BitmapDrawable) stache.getDrawable()).getBitmap();
		// The drawn bitmap's centre must carry the colour of pixel (100,40) of mustache1. The
		// width check below then expects 1.2 × 140 = 168 photo pixels, scaled by the image view's
		// width over 700, within 2 pixels.
		assertEquals(BitmapFactory.decodeStream(activity.getResources().openRawResource(R.raw.mustache1))
				.getPixel(100, 40), drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
		// The mouth spans 280 to 420 of 700; mustache1 widens it by a tenth on each side.
		assertEquals(1.2f * 140 * activity.findViewById(R.id.image).getWidth() / 700, drawn.getWidth(), 2);

		pager.setCurrentItem(4, false);
		Phone.drain();
		// Page 4 is an ad, while page 5 shows mustache5 in the share test, so the ad sits after
		// the first four mustaches and moves later mustaches one place on.
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":4") instanceof FragmentAd);
		int middle = activity.getSlidingMenu().getWidth() / 2;
		// On an ad page a swipe from the middle leaves the menu shut and only one from the left
		// edge (x 5) opens it. Back on page 0 a middle swipe opens it, so the menu's touch mode
		// must change with the page: full screen on mustache pages, margin on ad pages.
		assertFalse(swipeOpensMenu(middle));
		assertTrue(swipeOpensMenu(5));
		pager.setCurrentItem(0, false);
		Phone.drain();
		assertTrue(swipeOpensMenu(middle));
	}

	@Test
	public void removeAdsBoughtLeavesOnlyTheMustaches() throws Exception {
		// A stored remove.ads token counts as bought; it is set before show builds the pager, so
		// no ad pages are added.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("remove.ads", "token").commit();
		assertEquals(27, show(700, 600, true).getAdapter().getCount());
	}

	@Test
	public void photoWithoutFacesLeavesThePagerEmpty() throws Exception {
		// With no faces the pager gets no adapter at all, rather than an empty one.
		assertNull(show(700, 600, false).getAdapter());
	}

	/** Chooses the share target in the action bar's share list and returns the started intent. */
	private Intent share(ViewPager pager, int page) throws Exception {
		pager.setCurrentItem(page, false);
		Phone.drain();
		// The share control is found by its class name, and its first child's first child is taken
		// as the button that expands the share list.
		View expand = ((ViewGroup) ((ViewGroup) find(activity.getWindow().getDecorView(), "ActivityChooserView"))
				.getChildAt(0)).getChildAt(0);
		expand.performClick();
		Phone.drain();
		// The list opens in a separate window; index 0 is the activity's own view, and the chooser
		// popup is expected as the second.
		ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
		ListView list = (ListView) find(windows.getViews().get(1), "ListView");
		// Row 0 is the only target registered in setUp; the returned intent is null if the click
		// started nothing.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Phone.drain();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Depth-first search that matches on the end of the class name, so framework or support
	 * classes are found without naming their package; returns the first match in child order, or
	 * null.
	 */
	private static View find(View v, String className) {
		if (v.getClass().getName().endsWith(className)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), className);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Each colour channel must lie within 23 levels, and alpha is ignored, because the shared
	 * photo is a JPEG whose colours shift in compression.
	 */
	private static boolean near(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual)) < 24
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 24
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
	}

	@Test
	public void shareDrawsTheChosenMustacheAndBrandingIntoTheSavedPhoto() throws Exception {
		ViewPager pager = show(700, 600, true);
		Intent sent = share(pager, 5);

		// The shared copy is the photo's file name with _share.jpg appended, in the album dir, and
		// it goes out as EXTRA_STREAM to the one registered package.
		File shared = new File(Images.getAlbumDir(activity), "photo700x600.jpg_share.jpg");
		assertEquals(Uri.fromFile(shared), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("com.example.share", sent.getComponent().getPackageName());
		Bitmap saved = BitmapFactory.decodeFile(shared.getPath());
		int mustache5 = BitmapFactory.decodeStream(activity.getResources().openRawResource(R.raw.mustache5)).getPixel(100, 40);
		// (350,360) lies between the mouth corners (x 280 to 420, y 360) and must carry
		// mustache5's colour. A point right of the mouth is expected at 120,90,60, and the
		// bottom-left corner at 0x20 gray, which the test name ties to the branding.
		assertTrue(near(mustache5, saved.getPixel(350, 360)));
		assertTrue(near(Color.rgb(120, 90, 60), saved.getPixel(450, 365)));
		assertTrue(near(Color.rgb(0x20, 0x20, 0x20), saved.getPixel(10, 590)));

		// The on-screen bitmap must still equal the photo as loaded at up to 1024x1024 at the
		// mustache and branding spots, so sharing did not draw onto the displayed image.
		Bitmap onScreen = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap();
		Bitmap photoAsLoaded = Images.loadImage(activity, 1024, 1024, Uri.parse(photo.fileName));
		assertEquals(photoAsLoaded.getPixel(350, 360), onScreen.getPixel(350, 360));
		assertEquals(photoAsLoaded.getPixel(10, 590), onScreen.getPixel(10, 590));
		assertEquals(View.GONE, activity.findViewById(R.id.progress_text).getVisibility());
	}

	@Test
	public void smallPhotoIsSharedWithoutBranding() throws Exception {
		// The 500x400 photo keeps 200,220,240 at its bottom-left corner, the spot where the
		// 700x600 photo gets branding, so branding depends on the photo's size.
		share(show(500, 400, true), 0);

		Bitmap saved = BitmapFactory.decodeFile(new File(Images.getAlbumDir(activity), "photo500x400.jpg_share.jpg").getPath());
		assertTrue(near(Color.rgb(200, 220, 240), saved.getPixel(10, 390)));
	}
}
