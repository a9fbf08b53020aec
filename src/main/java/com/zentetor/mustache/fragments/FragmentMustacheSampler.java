/*
 * Shows one sample mustache from its pager position, with its neighbours as small thumbnails.
 * onCreateView builds an empty view tree in code. onActivityCreated resolves the raw resource ids,
 * decodes the bitmaps on the shared background executor, then sets them on the UI thread. The
 * fields carry the views between those two steps.
 */
package com.zentetor.mustache.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.zentetor.mustache.R;
import com.zentetor.mustache.util.ThreadHelper;

/**
 * Shows one mustache centred, with its neighbours as small images along the bottom.
 */
public class FragmentMustacheSampler extends SherlockFragment {

	/**
	 * These are assigned in onCreateView and read by the UI-thread runnable once decoding ends.
	 */
	ImageView image;
	ImageView next;
	ImageView previous;
	RelativeLayout root;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		root = new RelativeLayout(inflater.getContext());
		// The padding is in raw pixels, not dp, so it looks smaller on dense screens.
		root.setPadding(20, 20, 20, 20);
		image = new ImageView(inflater.getContext());
		// setAdjustViewBounds makes the view take the bitmap's aspect ratio instead of leaving
		// empty bands.
		image.setAdjustViewBounds(true);
		next = new ImageView(inflater.getContext());
		previous = new ImageView(inflater.getContext());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		root.addView(image, lp);
		
		// getDimension returns pixels as a float; the cast truncates.
		int width = (int) 
				getResources().getDimension(R.dimen.mustache_next);
		
		// l holds the two thumbnails as one group, centred horizontally and pinned to the bottom
		// of root.
		RelativeLayout l = new RelativeLayout(inflater.getContext());
		lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		root.addView(l, lp);
		
		// Each thumbnail is a square of width by width pixels, with 10-pixel margins on the left
		// and right.
		lp = new RelativeLayout.LayoutParams(
				width,
				width);
		lp.setMargins(10, 0, 10, 0);
		// The id only needs to be unique within l, so next can be placed RIGHT_OF previous.
		previous.setId(100);
		l.addView(previous,lp);
		lp = new RelativeLayout.LayoutParams(
				width,
				width);
		lp.setMargins(10, 0, 10, 0);
		lp.addRule(RelativeLayout.RIGHT_OF, 100);
		l.addView(next,lp);
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The key and value are set by MustacheActivity's pager adapter.
		int position = getArguments().getInt("position");
		// Positions start at 0 and raw resources at mustache1.
		int mustache = 1+position;
		final int resourceId = getResources().getIdentifier(
				 "mustache"+mustache, 
				 "raw", 
				 getActivity().getPackageName());
		// getIdentifier returns 0 when no such resource exists, as for mustache0 or past the last
		// one. That neighbour is then skipped and hidden. resourceId itself must exist.
		final int nextId = getResources().getIdentifier(
				 "mustache"+(mustache+1), 
				 "raw", 
				 getActivity().getPackageName());
		final int prevId = getResources().getIdentifier(
				 "mustache"+(mustache-1), 
				 "raw", 
				 getActivity().getPackageName());
		
		// The executor has a single thread, so each page's decode waits behind every task
		// submitted earlier.
		ThreadHelper.getScheduler().submit(new Runnable(){

			@Override
			public void run() {
				// Decoding happens off the UI thread; the views are set back on it.
				final Bitmap bitmap = BitmapFactory.decodeStream(getResources().openRawResource(
						resourceId));
				Bitmap nextDecoded = null;
				Bitmap previousDecoded = null;
				if(nextId != 0)
					nextDecoded = BitmapFactory.decodeStream(getResources().openRawResource(
							nextId));
				if(prevId != 0)
					previousDecoded = BitmapFactory.decodeStream(getResources().openRawResource(
						prevId));
				// These final copies exist so the inner runnable can capture values that were
				// assigned conditionally.
				final Bitmap nextBitmap = nextDecoded;
				final Bitmap previousBitmap = previousDecoded;
				getActivity().runOnUiThread(new Runnable(){

					@Override
					public void run() {
						image.setImageBitmap(bitmap);
						next.setImageBitmap(nextBitmap);
						// A null bitmap means no neighbour, so that thumbnail is removed from the
						// layout rather than left as an empty box.
						next.setVisibility(nextBitmap == null ? View.GONE : View.VISIBLE);
						previous.setImageBitmap(previousBitmap);
						previous.setVisibility(previousBitmap == null ? View.GONE : View.VISIBLE);
					}
					
				});
			}
			
		});
	}
	
}
