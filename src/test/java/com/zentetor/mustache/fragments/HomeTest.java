/*
 * Checks the first screen after launch and the sample pager on it. The test builds
 * MustacheActivity and confirms the application class, the paywall in the menu frame and the
 * visible pick photo button. It saves a photo to show that PhotoDao writes mustache.db under the
 * activity's database path, then pages through the samples, comparing each page's image with its
 * raw resource and checking which arrows show.
 */
package com.zentetor.mustache.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zentetor.mustache.Phone;
import com.zentetor.mustache.MustacheActivity;
import com.zentetor.mustache.MustacheApplication;
import com.zentetor.mustache.R;
import com.zentetor.mustache.database.PhotoDao;
import com.zentetor.mustache.domain.Photo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, and browsing the mustaches. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void startsOnTheHomeScreenAndPagesThroughTheMustaches() {
		MustacheActivity activity = Robolectric.buildActivity(MustacheActivity.class).setup().get();
		Phone.drain();
		assertTrue(RuntimeEnvironment.getApplication() instanceof MustacheApplication);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof FragmentPaywall);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pick_photo).getVisibility());

		Photo photo = new Photo();
		photo.id = "p";
		PhotoDao.getInstance().savePhoto(photo);
		assertTrue(activity.getDatabasePath("mustache.db").exists());

		ViewPager samples = (ViewPager) activity.findViewById(R.id.samples);
		// There are 27 samples, mustache1 to mustache27, so page i shows raw resource
		// mustache(i+1). The first, a middle and the last page are checked because only the ends
		// hide an arrow: page 0 has no previous and page 26 no next.
		assertEquals(27, samples.getAdapter().getCount());
		assertPage(activity, samples, 0, "mustache1", false, true);
		assertPage(activity, samples, 13, "mustache14", true, true);
		assertPage(activity, samples, 26, "mustache27", true, false);
	}

	private static void assertPage(MustacheActivity activity, ViewPager samples, int position, String raw,
			boolean previousShown, boolean nextShown) {
		samples.setCurrentItem(position, false);
		Phone.drain();
		// The tag has the form FragmentPagerAdapter gives its pages, android:switcher:<pager
		// id>:<position>, so this finds the page fragment by its position.
		FragmentMustacheSampler page = (FragmentMustacheSampler) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.samples + ":" + position);
		Bitmap shown = ((BitmapDrawable) page.image.getDrawable()).getBitmap();
		Bitmap expected = BitmapFactory.decodeStream(activity.getResources().openRawResource(
				activity.getResources().getIdentifier(raw, "raw", activity.getPackageName())));
		// sameAs compares size, config and every pixel, so the page must show the resource at its
		// decoded size, not scaled.
		assertTrue(expected.sameAs(shown));
		assertEquals(previousShown ? View.VISIBLE : View.GONE, page.previous.getVisibility());
		assertEquals(nextShown ? View.VISIBLE : View.GONE, page.next.getVisibility());
	}
}
