/*
 * Lists the in-app items for sale and runs their purchase through IabHelper. onActivityCreated
 * starts helper setup. When setup succeeds, the inventory query runs on a background scheduler and
 * posts a list refresh back through handler. Tapping a row launches the purchase flow with a JSON
 * payload. On success, the finish listener saves the purchase token in shared preferences under
 * the SKU, passes the result to the listener given to setOnIabPurchaseFinishedListener, and
 * refreshes the list. onActivityResult hands request-code-1 results to the helper so the flow can
 * finish.
 */
package com.zentetor.mustache.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.flurry.android.FlurryAgent;
import com.zentetor.mustache.R;
import com.zentetor.mustache.iab.IabException;
import com.zentetor.mustache.iab.IabHelper;
import com.zentetor.mustache.iab.IabResult;
import com.zentetor.mustache.iab.Inventory;
import com.zentetor.mustache.iab.Purchase;
import com.zentetor.mustache.iab.SkuDetails;
import com.zentetor.mustache.util.ThreadHelper;
import com.zentetor.mustache.views.ListItemPrice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class FragmentPaywall extends SherlockFragment {

	private static final String SIGNATURE;
	/**
	 * SKUS and NAMES are parallel arrays: index i of each describes the same row, so both must
	 * keep the same length and order.
	 */
	private static final String[] SKUS;
	private static final String[] NAMES;

	/**
	 * COUNT goes up once per onActivityCreated across every instance in the process. CREATED is
	 * set when the class loads. Both go into the purchase payload and the analytics parameters.
	 */
	private static int COUNT = 0;
	private static long CREATED = System.currentTimeMillis();

	static {
		SIGNATURE = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		SKUS = new String[] { "remove.ads", "remove.branding" };
		NAMES = new String[] { "Remove Advertisements", "Remove Branding" };
	}

	private SharedPreferences prefs;
	private View root;
	private ListView list;
	private ListAdapter adapter;
	private IabHelper helper;
	private Inventory inventory;
	private Future<?> queryInventoryTask;
	private IabHelper.OnIabPurchaseFinishedListener listener;
	/**
	 * Bound to the thread that builds the fragment, so runnables posted from the background
	 * inventory query run on that thread's looper.
	 */
	private Handler handler = new Handler();

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {

			// The tag is the SKU string set in getView, so pos isn't needed to find it.
			String sku = view.getTag().toString();
			// Clicks do nothing until the inventory query has finished, and do nothing for SKUs
			// the inventory already shows as bought.
			if (inventory == null || inventory.hasPurchase(sku)) {
				return;
			}

			// developer payload passed along with the purchase
			JSONObject json = new JSONObject();
			try {	
				json.put("created", CREATED);
				json.put("count", COUNT);
				json.put("now", System.currentTimeMillis());
			} catch (Exception exception) {
			}

			Map<String, String> params = new HashMap<String, String>();
			params.put("Sku", sku);
			params.put("Created", String.valueOf(CREATED));
			params.put("Count", String.valueOf(COUNT));
			// true makes this a timed event, which onActivityResult ends.
			FlurryAgent.logEvent("Purchase_Sku", params, true);
			// Request code 1 must match the check in onActivityResult, or the result never reaches
			// the helper.
			helper.launchPurchaseFlow(getActivity(), sku, 1,
					onIabPurchaseFinishedListener, json.toString());
		}

	};

	private IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (!result.isSuccess()) {
				return;
			}

			// The saved token lets getView mark the item purchased even when the inventory lacks
			// the purchase.
			prefs.edit().putString(purchase.getSku(), purchase.getToken())
					.commit();
			// setOnIabPurchaseFinishedListener must be called before any purchase finishes, since
			// listener is called with no null check.
			listener.onIabPurchaseFinished(result, purchase);
			adapter.notifyDataSetChanged();
		}

	};

	private Runnable queryInventory = new Runnable() {

		public void run() {
			try {
				// Runs off the main thread. Passing true also fetches SKU details, which getView
				// shows for each row.
				inventory = helper.queryInventory(true, Arrays.asList(SKUS));
				// Adapter changes must happen on the UI thread, so the refresh is posted through
				// handler.
				handler.post(new Runnable() {
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			} catch (IabException e) {
				// On failure inventory stays null, so rows show only names and clicks stay
				// ignored.
				e.printStackTrace();
			}
		}

	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_paywall, container, false);
		list = (ListView) root.findViewById(R.id.list);
		return root;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		++COUNT;

		try {
			getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException exception) {
			throw new RuntimeException(exception);
		}

		helper = new IabHelper(getActivity(), SIGNATURE);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					return;
				}

				// Runs only after setup succeeds; if setup fails, inventory stays null.
				ThreadHelper.getScheduler().submit(queryInventory);
			}

		});

		adapter = new ListAdapter();

		list.setAdapter(adapter);
		list.setOnItemClickListener(onItemClickListener);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != 1) {
			return;
		}

		FlurryAgent.endTimedEvent("Purchase_Sku");
		// The helper passes the outcome to onIabPurchaseFinishedListener.
		helper.handleActivityResult(requestCode, resultCode, data);
		adapter.notifyDataSetChanged();
	}

	public void setOnIabPurchaseFinishedListener(
			IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener) {
		this.listener = onIabPurchaseFinishedListener;
	}

	private class ListAdapter extends BaseAdapter {
		public int getCount() {
			return SKUS.length;
		}

		public Object getItem(int pos) {
			return null;
		}

		public long getItemId(int pos) {
			return 0;
		}

		/**
		 * Builds a new ListItemPrice for every row and never reuses view. A row counts as
		 * purchased if the inventory has a purchase for it or prefs holds a saved token for its
		 * SKU.
		 */
		public View getView(final int pos, View view, ViewGroup parent) {
			ListItemPrice item = new ListItemPrice(parent.getContext());
			String sku = SKUS[pos];
			String name = NAMES[pos];

			item.setTag(sku);
			if (inventory != null) {
				SkuDetails details = inventory.getSkuDetails(sku);
				boolean purchased = inventory.getPurchase(sku) != null
						|| prefs.contains(sku);

				item.setSkuDetails(name, details, purchased);
			} else {
				item.setSkuDetails(name, null, false);
			}

			return item;
		}
	}
}
