/*
 * Supplies a page built entirely in code, a single centred TextView showing a string resource. It
 * inflates no layout.
 */
package com.zentetor.mustache.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.zentetor.mustache.R;

/**
 * The ad page between mustaches. No ad network is part of the app, so this page is a plain
 * placeholder standing in for the ad.
 */
public class FragmentAd extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view takes its context from the inflater. It is not attached to container, because
		// the fragment manager adds the returned view itself.
		TextView ad = new TextView(inflater.getContext());
		ad.setGravity(Gravity.CENTER);
		ad.setText(R.string.ad_placeholder);
		return ad;
	}
}
