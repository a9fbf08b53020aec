/*
 * Builds the home screen and routes its two outside answers, the gallery's and the store's.
 * onCreate attaches a sliding menu holding the paywall, fills a pager with mustache samples and
 * wires the pick button to the system picker. onActivityResult forwards purchase answers to the
 * paywall and turns a picked image into a Photo. The Photo goes to onPhoto, which swaps a
 * FragmentShowPhoto into the content frame. That fragment calls back onFaces, which swaps in
 * FragmentMustachePhoto. Every swap uses replace on R.id.content, so only one photo fragment is
 * shown at a time.
 */
package com.zentetor.mustache;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;
import com.zentetor.mustache.domain.FaceResponse;
import com.zentetor.mustache.domain.Photo;
import com.zentetor.mustache.fragments.FragmentMustachePhoto;
import com.zentetor.mustache.fragments.FragmentMustacheSampler;
import com.zentetor.mustache.fragments.FragmentPaywall;
import com.zentetor.mustache.fragments.FragmentShowPhoto;
import com.zentetor.mustache.iab.IabHelper;
import com.zentetor.mustache.iab.IabResult;
import com.zentetor.mustache.iab.Purchase;
import com.zentetor.mustache.interfaces.OnPhotoPicked;

import java.util.UUID;

/**
 * The home screen: the mustache samples and a way to pick a photo. The picked photo, then the
 * mustache screen, are shown over it; the sliding menu behind holds the paywall.
 */
public class MustacheActivity extends SherlockFragmentActivity implements OnPhotoPicked,
		FragmentShowPhoto.OnFacesReadyListener {

	/** The paywall's purchase flow answers with this request code. */
	private static final int REQUEST_PURCHASE = 1;
	/**
	 * Must differ from REQUEST_PURCHASE, because onActivityResult tells the two answers apart by
	 * this code alone.
	 */
	private static final int REQUEST_PICK_PHOTO = 2;

	/**
	 * slidingMenu and paywall are both assigned in onCreate; the purchase listener and
	 * onActivityResult read them later.
	 */
	private SlidingMenu slidingMenu;
	private FragmentPaywall paywall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mustache);

		slidingMenu = new SlidingMenu(this);
		// The menu layout must contain R.id.menu_frame, because the transaction below puts the
		// paywall into that view.
		slidingMenu.setMenu(R.layout.menu_frame);
		slidingMenu.attachToActivity(this);

		paywall = new FragmentPaywall();
		paywall.setOnIabPurchaseFinishedListener(new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				// Any finished purchase, successful or not, closes the menu back to the content.
				slidingMenu.showContent();
			}
		});
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, paywall).commit();

		ViewPager samples = (ViewPager) findViewById(R.id.samples);
		// The page count is fixed at 27, so positions run from 0 to 26. Each page is a new sampler
		// that receives its position under the "position" argument key.
		samples.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return 27;
			}

			@Override
			public Fragment getItem(int position) {
				Bundle b = new Bundle();
				b.putInt("position", position);
				Fragment f = new FragmentMustacheSampler();
				f.setArguments(b);
				return f;
			}
		});

		findViewById(R.id.pick_photo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_PICK_PHOTO);
			}
		});
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A purchase answer is forwarded whatever its result code. A gallery answer is dropped
		// when it was cancelled or carries no URI.
		if (requestCode == REQUEST_PURCHASE) {
			paywall.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK && data != null
				&& data.getData() != null) {
			Photo photo = new Photo();
			// The id is random for every pick, so picking the same image twice gives two ids with
			// the same hash.
			photo.id = UUID.randomUUID().toString();
			photo.fileName = data.getData().toString();
			// toHexString treats the int as unsigned, so a hashCode of 255 gives "ff" and a
			// negative one gives eight hex digits.
			photo.hash = Integer.toHexString(photo.fileName.hashCode());
			photo.created = System.currentTimeMillis();
			onPhoto(photo);
		}
	}

	/** Shows the photo; it is loaded once its fragment has been laid out. */
	public void onPhoto(Photo photo) {
		final FragmentShowPhoto fragment = new FragmentShowPhoto();
		fragment.setPhoto(photo);
		fragment.setOnFacesReadyListener(this);
		findViewById(R.id.home).setVisibility(View.GONE);
		getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
		// Running the commit at once makes getView below return the new fragment's view instead of
		// null.
		getSupportFragmentManager().executePendingTransactions();
		final View view = fragment.getView();
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// The listener removes itself on the first layout pass, so setVisibility is called
				// exactly once per shown photo.
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				fragment.setVisibility(View.VISIBLE);
			}
		});
	}

	public void onFaces(Photo photo, FaceResponse faces) {
		// Only the photo is handed to the new fragment, and it replaces the show-photo fragment in
		// the same frame. setHasOptionsMenu lets it add its own action bar items.
		FragmentMustachePhoto fragment = new FragmentMustachePhoto();
		fragment.setPhoto(photo);
		fragment.setHasOptionsMenu(true);
		getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
	}
}
