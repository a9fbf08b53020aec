/*
 * Shows a photo with its detected faces, lets the user page through mustache styles drawn over it,
 * and shares a JPEG copy with the chosen mustache drawn in. onActivityCreated hands
 * loadFacesFromDatabase to a background scheduler, which loads the faces and a mutable copy of the
 * image, then posts setUpPager and afterPhoto to the UI thread. The pager's onPageSelected stores
 * the chosen style in pos and mustacheResource. When a share target is picked, a background task
 * draws every mustache into mutable, writes the file, then restores every pixel it changed.
 * mutable, _faces, pos and mustacheResource are shared between the UI thread and scheduler
 * threads.
 */
package com.zentetor.mustache.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.SlidingMenu;
import com.zentetor.mustache.MustacheActivity;
import com.zentetor.mustache.R;
import com.zentetor.mustache.database.PhotoDao;
import com.zentetor.mustache.domain.Face;
import com.zentetor.mustache.domain.Photo;
import com.zentetor.mustache.domain.PointF;
import com.zentetor.mustache.domain.Purchases;
import com.zentetor.mustache.util.Images;
import com.zentetor.mustache.util.ThreadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FragmentMustachePhoto extends SherlockFragment{

	private ImageView image;
	/**
	 * Must be set through setPhoto before onActivityCreated runs, since the background load reads
	 * its id and fileName.
	 */
	private Photo _photo;
	private List<Face> _faces;
	/**
	 * Mutable ARGB_8888 copy of the photo, shown in image and edited in place by the share task,
	 * which puts back every pixel it changes before it ends.
	 */
	private Bitmap mutable;
	private ViewPager pager;
	/**
	 * Defaults to style 1 so a share made before any page change matches the first pager page.
	 */
	private int mustacheResource = R.raw.mustache1;
	private int pos = 1;
	private View root;
	private TextView progressText;
	Handler handler = new Handler();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_show_mustache, container, false);
		image = (ImageView) root.findViewById(R.id.image);
		pager = (ViewPager) root.findViewById(R.id.pager);
		progressText = (TextView) root.findViewById(R.id.progress_text);
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ThreadHelper.getScheduler().submit(loadFacesFromDatabase);
	}
	
	public void setPhoto(Photo photo){
		_photo = photo;
	}
	
	private Runnable loadFacesFromDatabase = new Runnable(){
		
		@Override
		public void run(){
			try{
				// When the photo has no faces, nothing is shown, the pager is never set up and the
				// menu is not refreshed.
				_faces = PhotoDao.getInstance().getFaces(_photo.id);
				if(!_faces.isEmpty()){
					Bitmap photo = Images.loadImage(getActivity(), 1024,1024, Uri.parse(_photo.fileName));
					// The copy is needed because Bitmap.setPixel throws on an immutable bitmap,
					// and the share task draws through setPixel.
					mutable = photo.copy(Bitmap.Config.ARGB_8888, true);
					getActivity().runOnUiThread(new Runnable(){

						@Override
						public void run() {
							image.setImageBitmap(mutable);
							// setUpPager passes image.getWidth()/getHeight() to the pages, so it
							// runs after the ImageView has had time to be laid out.
							handler.postDelayed(setUpPager, 500);
						}
						
					});
					// Refreshes the options menu so onCreateOptionsMenu can build the share intent
					// from the loaded photo.
					getActivity().runOnUiThread(afterPhoto);
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.mustache_photo_menu, menu);
		MenuItem item = menu.findItem(R.id.share);
        // Until a target is picked, the share intent streams the original photo. On selection,
        // EXTRA_STREAM is replaced with the rendered copy before the intent starts.
        ShareCompat.IntentBuilder b = ShareCompat.IntentBuilder.from(getActivity());
        b.setType("image/jpeg");
        b.setStream(Uri.parse(_photo.fileName));
        b.setSubject("http://share.example/mustache");
        
        ShareActionProvider p = (ShareActionProvider) item.getActionProvider();
        p.setShareIntent(b.getIntent());
        p.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener(){
			@Override
			public boolean onShareTargetSelected(ShareActionProvider source,
					final Intent intent) {
				// Takes a snapshot of the style at tap time, so paging while the render runs does
				// not change which mustache is drawn.
				final int pos = FragmentMustachePhoto.this.pos;
				final int mustacheResource = FragmentMustachePhoto.this.mustacheResource;
				ThreadHelper.getScheduler().submit(new Runnable(){

					@Override
					public void run() {
						
						// Shows the progress text once. The finally block removes the post if it
						// is still pending and hides the text.
						handler.post(generatingPhoto);
						try{
						
							// Face coordinates belong to the resized photo, so they are scaled to
							// mutable. A resizedWidth of 512 and a mutable width of 1024 give a
							// scale of 2.
							float scale = (float)mutable.getWidth()/_photo.resizedWidth;
							InputStream in = getResources().openRawResource(mustacheResource);
							Bitmap mustachep = BitmapFactory.decodeStream(in);
							in.close();
							
							//mutable uses the face coordniates that are on resized photo.
							//scale is used to get the right coordinates on the full sized photo
							
							List<int[][]> undos = new ArrayList<int[][]>();
							
							//get the rescaled mustach for this photo.
							for(Face f : _faces){
								PointF leftMouth = f.getMouthLeft();
								int leftX = (int) (leftMouth.x*scale);
								int leftY = (int) (leftMouth.y*scale);
								 
								PointF rightMouth = f.getMouthRight();
								int rightX = (int) (rightMouth.x*scale);
								int rightY = (int) (rightMouth.y*scale);
								
								// Only the nose's y is used. It anchors the vertical position,
								// while the mouth corners set width and angle.
								int noseY = (int) (f.getNose().y*scale);
								
								float deltaY = rightY - leftY;
								float deltaX = rightX - leftX;
								double radians = Math.atan2(deltaY, deltaX);
								// The mustache is rotated to match the tilt of the mouth line.
								// With left (200,400) and right (300,420), atan2(20,100) gives
								// about 11.3 degrees.
								float degrees = (float) (radians * 180.0 / Math.PI);
								 {
									Matrix matrix = new Matrix();
									matrix.setRotate(degrees, 0, 0);
									 				
		
									//mustache down a little
									double longDist = Math.sqrt(Math.pow((rightX - leftX),2)+Math.pow((rightY - leftY),2));
									// Works out to the vertical gap between the mouth corners: for
									// the example, about 101.98 times sin(11.3°), which is about
									// 20. That gap is taken off noseY below, to raise the anchor
									// on tilted faces.
									double offset = Math.sin(Math.toRadians(Math.abs(degrees)))*longDist;
									
									int resId = getResources().getIdentifier(
											 "mustache"+pos+"_width_scale", 
											 "integer", 
											 getActivity().getPackageName());
									
									// Each style has an integer resource named after pos.
									// getIdentifier returns 0 when it is missing, and getInteger
									// then throws, which the outer catch handles.
									float wScale = getResources().getInteger(resId)/100.0f;
									wScale/=2;
									
									// Widens the mouth span by wScale on each side. A width_scale of
									// 20 gives wScale 0.1, so leftX 200 becomes 190, rightX 300 becomes
									// 310, and fieldWidth is 120.
									int mouthWidth = rightX - leftX;
									leftX -= mouthWidth*wScale;
									rightX += mouthWidth*wScale;
									int fieldWidth = rightX - leftX;
									
									// Scales the rotated mustache so its width equals fieldWidth,
									// with its height scaled by the same factor to keep the aspect
									// ratio.
									float factor = (float)fieldWidth/mustachep.getWidth();
									Bitmap rotatedBitmap = Bitmap.createBitmap(mustachep, 0, 0, mustachep.getWidth(),
											mustachep.getHeight(), matrix, true);
									Bitmap rsb = Bitmap.createScaledBitmap(rotatedBitmap, fieldWidth, (int) (rotatedBitmap.getHeight()*factor), true);
										
									noseY-=offset;
									
									//set y coord
									resId = getResources().getIdentifier(
									 "mustache"+pos+"_y_offset", 
									 "integer", 
									 getActivity().getPackageName());
									 
									 //offset over nose --> mouth
									 leftY = noseY + (int) ((leftY-noseY)*getResources().getInteger(resId)/100.0f);
										
									// Holds the original pixels under this mustache, indexed
									// [row][column]. Cells that were never drawn stay 0, so the
									// restore pass skips them by their zero alpha.
									int[][] undo = new int[rsb.getHeight()][rsb.getWidth()];
									undos.add(undo);
									
									for(int i=0;i<rsb.getWidth();i++){
										for(int j=0;j<rsb.getHeight();j++){
											int x = leftX+i;
											int y = leftY+j;
											int pixel = rsb.getPixel(i, j);
											// Transparent mustache pixels and pixels outside the
											// photo are skipped. Column 0 and row 0 are excluded
											// too, because the bounds use > 0.
											if(android.graphics.Color.alpha(pixel) != 0 && 
													x>0 &&
													x<mutable.getWidth() && 
													y > 0&&
													y<mutable.getHeight()){
												undo[j][i] = mutable.getPixel(leftX+i, leftY+j);
												mutable.setPixel(leftX+i, leftY+j, pixel);
											}
										}
									}
								}
								
							}
							
							//file for the shared copy
							Uri uri = Uri.parse(_photo.fileName);
							File f = new File(Images.getAlbumDir(getActivity()), uri.getLastPathSegment()+"_share.jpg");
							
							try{
								int[][] revert = null;
								
								// The overlay is stamped onto the bottom-left corner only when
								// both sides exceed 500 pixels. Its original rows are saved in
								// revert so they can be put back after the file is written.
								if(mutable.getWidth()>500 && mutable.getHeight() > 500){
									InputStream adIn = getResources().openRawResource(R.raw.ad_overlay);
									Bitmap ad = BitmapFactory.decodeStream(adIn);
									adIn.close();
									revert = new int[ad.getHeight()][ad.getWidth()];
									
									for(int i=0;i<ad.getHeight();i++){
										for(int j=0;j<ad.getWidth();j++){
											revert[i][j] = mutable.getPixel(j, mutable.getHeight()-ad.getHeight()+i);
											mutable.setPixel(j, mutable.getHeight()-ad.getHeight()+i, ad.getPixel(j, i));
										}
									}
								}
							
								FileOutputStream out = new FileOutputStream(f);
								mutable.compress(Bitmap.CompressFormat.JPEG, 100, out);
								out.close();
								
								// Undo runs in the reverse order of drawing: the overlay first,
								// then the mustaches. The overlay area may sit over mustache
								// pixels, and those must come back before the mustache undo
								// restores the photo beneath.
								if(revert != null){
									//revert advertisement overlay
									for(int i=0;i<revert.length;i++){
										for(int j=0;j<revert[i].length;j++){
											int y = mutable.getHeight()-revert.length+i;
											mutable.setPixel(j, y, revert[i][j]);
										}
									}
								}
								
								//reverting mustaches
								Iterator<int[][]> iter = undos.iterator();
								
								// Repeats the placement math from the drawing pass. It needs only
								// leftX and leftY, and undos is read in the same face order, so
								// each saved block returns to where it was taken from.
								for(Face fc : _faces){
									PointF leftMouth = fc.getMouthLeft();
									int leftX = (int) (leftMouth.x*scale);
									int leftY = (int) (leftMouth.y*scale);
									 
									PointF rightMouth = fc.getMouthRight();
									int rightX = (int) (rightMouth.x*scale);
									int rightY = (int) (rightMouth.y*scale);
									
									int noseY = (int) (fc.getNose().y*scale);
									
									//same nose offset as used when the mustache was drawn
									float deltaY = rightY - leftY;
									float deltaX = rightX - leftX;
									float degrees = (float) (Math.atan2(deltaY, deltaX) * 180.0 / Math.PI);
									double longDist = Math.sqrt(Math.pow((rightX - leftX),2)+Math.pow((rightY - leftY),2));
									noseY-=Math.sin(Math.toRadians(Math.abs(degrees)))*longDist;
									
									int resId = getResources().getIdentifier(
											 "mustache"+pos+"_width_scale", 
											 "integer", 
											 getActivity().getPackageName());
									
									float wScale = getResources().getInteger(resId)/100.0f;
									wScale/=2;
									
									int mouthWidth = rightX - leftX;
									leftX -= mouthWidth*wScale;

									//set y coord
									resId = getResources().getIdentifier(
									 "mustache"+pos+"_y_offset", 
									 "integer", 
									 getActivity().getPackageName());
									 
									 //offset over nose --> mouth
									 leftY = noseY + (int) ((leftY-noseY)*getResources().getInteger(resId)/100.0f);
									
									int[][] revertCanvas = iter.next();
									for(int i=0;i<revertCanvas.length;i++){
										for(int j=0;j<revertCanvas[i].length;j++){
											int x = leftX+j;
											int y = leftY+i;
											int pixel = revertCanvas[i][j];
											if(android.graphics.Color.alpha(pixel) != 0 && 
													x>0 &&
													x<mutable.getWidth() && 
													y > 0 &&
													y<mutable.getHeight()){
												mutable.setPixel(x, y, pixel);
											}
										}
									}
								}
							
								 
								// Points the chosen app at the rendered copy instead of the
								// original photo.
								intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
								startActivity(intent);
								
							}catch(Exception e){
								e.printStackTrace();
							}
						}catch(Exception e){
							e.printStackTrace();
						}finally{
							handler.removeCallbacks(generatingPhoto);
							handler.post(hideGenerating);
						}
					}
					
				});
				return true;
			}
        });
	}
	
	private Runnable afterPhoto = new Runnable(){

		@Override
		public void run() {
			getActivity().invalidateOptionsMenu();
		}
		
	};
	
	private Runnable setUpPager = new Runnable(){

		@Override
		public void run() {
			// Values 0 to 26 stand for mustache styles 1 to 27.
			List<Integer> original = new ArrayList<Integer>();
			for(int i=0;i<27;i++){
				original.add(i);
			}
			
			final List<Integer> ads = new ArrayList<Integer>(original);
			
			if(!PreferenceManager.getDefaultSharedPreferences(getActivity()).contains(Purchases.REMOVE_ADS.getSku())){
				// Each insert grows the list, so without the ad-removal purchase, nulls land at
				// indices 4, 9, 14, 19 and 24. Every fifth page becomes an ad, for 32 pages in
				// all.
				for(int i=0;i<27;i++){
					if(i%5 == 4){
						ads.add(i, null);
					}
				}
			}
			pager.setAdapter(new FragmentPagerAdapter(getSherlockActivity().getSupportFragmentManager()){

				@Override
				public int getCount() {
					return ads.size();
				}

				@Override
				public Fragment getItem(int position) {
					Fragment f;
					if(ads.get(position) == null){
						Bundle b = new Bundle();
						f = new FragmentAd();
						f.setArguments(b);
					}else{
					
						f = new FragmentMustacheOverlay();
						Bundle b = new Bundle();
						b.putSerializable("faces", (Serializable) _faces);
						// Sends the on-screen view size and the bitmap size so the overlay page
						// can map face coordinates. This is why setUpPager waits for layout.
						b.putInt("width", image.getWidth());
						b.putInt("height", image.getHeight());
						b.putInt("photoWidth", mutable.getWidth());
						b.putInt("photoHeight", mutable.getHeight());
						b.putInt("position", ads.get(position));
						b.putSerializable("photo", _photo);
						f.setArguments(b);
					}
					return f;
				}
				
			});
			
			pager.setOffscreenPageLimit(2);
			
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

				// Counts every page selection, including repeat visits, not distinct pages.
				int totalPages = 0;
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
					
				}

				@Override
				public void onPageSelected(int position) {
					totalPages++;
					MustacheActivity a = (MustacheActivity) getActivity();
					
					//sliding menu opens from anywhere on the first page, from the edge elsewhere
					if(position == 0){
						a.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					}
					else{
						a.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					}
					
					if(ads.get(position) != null){
						// Maps a pager value to its style number. Value 0 becomes 1, so page 0
						// picks the raw resource mustache1 and sets pos to 1. Ad pages leave the
						// current style unchanged.
						position = ads.get(position)+1;
						mustacheResource = getResources().getIdentifier(
							 "mustache"+position, 
							 "raw", 
							 a.getPackageName());
						pos = position;
						
						Map<String, String> m = new HashMap<String, String>();
						m.put("Mustache", String.valueOf(position));
						m.put("Total_Pages", String.valueOf(totalPages));
						FlurryAgent.logEvent("Mustache_Paged", m);
						
					}
				}});
		}
		
	};
	
	private Runnable hideGenerating = new Runnable(){

		@Override
		public void run() {
			progressText.setVisibility(View.GONE);
		}
		
	};
	
	private Runnable generatingPhoto = new Runnable(){

		private int dots = 0;
		@Override
		public void run() {
			// Builds 0 to 3 dots. dots goes back to 0 after 3, so each later post shows the next
			// step of the cycle.
			String d = "";
			for(int i=0;i<dots;i++){
				d+=".";
			}
			if(progressText.getVisibility() != View.VISIBLE){
				progressText.setVisibility(View.VISIBLE);
			}
			progressText.setText("Mustachifying photo"+d);
			dots++;
			if(dots>3){
				dots=0;
			}
			
		}
		
	};
	
}
