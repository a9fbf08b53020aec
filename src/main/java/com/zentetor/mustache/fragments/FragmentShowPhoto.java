/*
 * Shows one stored photo scaled to the fragment's measured size and, when the user asks for an
 * automatic mustache, uploads a downsized copy to S3 and then sends its public URL to a face
 * detection web service. All slow work runs on the scheduler from ThreadHelper, and results reach
 * the views through handler posts or runOnUiThread. The photo record is saved through PhotoDao
 * after each step (dimensions, resized file, url, faces checked), so a later tap skips the upload
 * once url is set. The parms map gathers analytics fields across upload and detection, and found
 * faces go to OnFacesReadyListener after a delay.
 */
package com.zentetor.mustache.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.flurry.android.FlurryAgent;
import com.zentetor.mustache.R;
import com.zentetor.mustache.database.PhotoDao;
import com.zentetor.mustache.domain.FaceResponse;
import com.zentetor.mustache.domain.Photo;
import com.zentetor.mustache.util.Images;
import com.zentetor.mustache.util.ThreadHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class FragmentShowPhoto extends SherlockFragment {
	/**
	 * The photo being shown; worker threads change its fields and save it after each change, and
	 * it is kept in saved state under the key "photo".
	 */
	private Photo _photo;
	private Photo _scaledPhoto;
	/**
	 * Kept so a second tap cancels a running upload before a new one is submitted.
	 */
	private Future<?> uploadPhotoFuture;
	private Future<?> getFaceCoordinatesFuture;

	/**
	 * May be null; detection results are then only saved and shown as text.
	 */
	private OnFacesReadyListener onFacesReadyListener;

	/**
	 * Handle to the pending decode, so loadFile can cancel an earlier one before it submits a new
	 * one.
	 */
	private Future<?> loadFile;

	private ImageView image;

	private View addMustache;
	private View addAutoMustache;
	private View addManualMustache;

	/**
	 * Formats a fraction as a percent with up to two decimals, e.g. 0.4567 becomes "45.67%".
	 */
	private static DecimalFormat FORMATTER = new DecimalFormat("#.##%");

	private double _percent;

	private TextView progressBar;

	private ViewGroup root;

	private TextView countDown;

	/**
	 * Held for the whole decode in loadFile, so two decode tasks never update the photo's
	 * dimensions at the same time.
	 */
	private Object sync = new Object();

	/**
	 * Bound to the looper of the thread that builds the fragment; worker code posts through it to
	 * reach the views.
	 */
	private Handler handler = new Handler();

	public void setOnFacesReadyListener(OnFacesReadyListener onFacesReadyListener) {
		this.onFacesReadyListener = onFacesReadyListener;
	}

	public static interface OnFacesReadyListener {
		void onFaces(Photo photo, FaceResponse faces);
	}

	/**
	 * Must be called before onActivityCreated unless saved state brings a photo back, because the
	 * click handler and loadFile read _photo.
	 */
	public void setPhoto(Photo photo) {
		this._photo = photo;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view itself.
		this.root = (ViewGroup) inflater.inflate(R.layout.fragment_show_photo,
				container, false);

		image = (ImageView) root.findViewById(R.id.image);

		addMustache = root.findViewById(R.id.add_mustache);
		// Both buttons sit inside addMustache, which stays hidden until a bitmap has been shown.
		addAutoMustache = addMustache.findViewById(R.id.add_mustache_auto);
		addManualMustache = addMustache.findViewById(R.id.add_mustache_manual);

		progressBar = (TextView) root.findViewById(R.id.progress_bar);
		countDown = (TextView) root.findViewById(R.id.countdown);
		return root;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A photo from saved state replaces the one given to setPhoto.
		if (savedInstanceState != null && savedInstanceState.containsKey("photo")) {
			_photo = (Photo) savedInstanceState.getSerializable("photo");
		}

		addAutoMustache.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty url means the photo is not uploaded yet; the upload then submits
				// faceDetect itself when it succeeds, while a photo with a url goes straight to
				// detection.
				if (TextUtils.isEmpty(_photo.url)) {
					if (uploadPhotoFuture != null) {
						uploadPhotoFuture.cancel(true);
					}
					uploadPhotoFuture = ThreadHelper.getScheduler().submit(uploadPhoto);
				} else {
					ThreadHelper.getScheduler().submit(faceDetect);
				}
			}
		});

		// Does nothing while root has no measured size; setVisibility calls it again when the view
		// becomes visible.
		loadFile();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (_photo != null) {
			outState.putSerializable("photo", _photo);
		}
	}

	private void loadFile() {
		if (loadFile != null) {
			loadFile.cancel(true);
		}
		// The target size comes from the root's measured size, so a zero width or height would
		// make the ratios below divide by zero.
		if (_photo != null && root.getMeasuredWidth() > 0 && root.getMeasuredHeight() > 0) {
			loadFile = ThreadHelper.getScheduler().submit(new Runnable() {

				@Override
				public void run() {
					synchronized (sync) {
						try {
							BitmapFactory.Options options = Images
									.getImageSize(getActivity(),
											Uri.parse(_photo.fileName));

							// The real pixel size is stored on the photo and saved before any
							// bitmap is decoded.
							_photo.width = options.outWidth;
							_photo.height = options.outHeight;
							PhotoDao.getInstance().savePhoto(_photo);

							int maxWidth = root.getMeasuredWidth();
							int maxHeight = root.getMeasuredHeight();
							// For a 3000 by 2000 photo in a 600 by 800 root, percentX is 5 and
							// percentY is 2.5, so the width branch gives scale 600 / 3000 = 0.2.
							float percentX = (float) _photo.width / maxWidth;
							float percentY = (float) _photo.height / maxHeight;
							float scale;
							// I can display a picture that is fit
							if (percentY < percentX) {
								scale = (float) maxWidth / (float) _photo.width;
							} else {
								scale = (float) maxHeight / (float) _photo.height;
							}

							// Decode bounds are 30 percent larger than the root, e.g. 780 by 1040
							// for a 600 by 800 root.
							final Bitmap bitmap = Images.loadImage(getActivity(), (int) (maxWidth * 1.3), (int) (maxHeight * 1.3),
									Uri.parse(_photo.fileName));

							// The bitmap is set and the buttons shown on the handler's thread,
							// because views may only be touched there.
							handler.post(new Runnable() {

								@Override
								public void run() {
									image.setImageBitmap(bitmap);
									addMustache.setVisibility(View.VISIBLE);
								}
							});

						} catch (Exception ex) {
							// Any failure leaves the image empty and the buttons hidden; the error
							// is only printed.
							ex.printStackTrace();
						}
					}
				}
			});
		}
	}

	/**
	 * Sends the uploaded photo's url to the face service, stores the parsed result, updates the
	 * status text and then notifies the listener; it relies on _photo.url already being set.
	 */
	private Runnable faceDetect = new Runnable() {

		@Override
		public void run() {
			// parms is shared with uploadPhoto, so this event also carries the fields added during
			// an earlier upload.
			parms.put("url", _photo.url);

			HashMap<String, String> params = new HashMap<String, String>(
					parms);

			// Timed event, closed in the finally block at the end of run.
			FlurryAgent.logEvent("Face_Detect", params, true);

			URL url;
			Uri uri;
			// The base URL comes from the "face_api_url" preference, with a fixed default;
			// appendQueryParameter encodes each value, including the photo url.
			Uri.Builder builder = Uri.parse(PreferenceManager
					.getDefaultSharedPreferences(getActivity()).getString("face_api_url",
					"https://rekognition.com/func/api/")).buildUpon()
					.appendQueryParameter("api_key", "YOUR_REKOGNITION_API_KEY")
					.appendQueryParameter("api_secret",
							"YOUR_REKOGNITION_API_SECRET")
					.appendQueryParameter("urls",
							_photo.url);
			uri = builder.appendQueryParameter("jobs",
					"face_age_glass_part_age").build();

			handler.post(new Runnable() {
				@Override
				public void run() {
					progressBar.setText("Detecting faces...");
				}
			});

			try {
				try {
					url = new URL(uri.toString());
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					// The whole body is read line by line into one string, with each line ended by
					// '\n', before JSON parsing.
					BufferedReader rd = new BufferedReader(
							new InputStreamReader(conn.getInputStream()));

					String data;
					StringBuilder result = new StringBuilder();
					while ((data = rd.readLine()) != null) {
						result.append(data).append('\n');
					}
					rd.close();
					JSONObject json = new JSONObject(result.toString());
					final FaceResponse response = new FaceResponse(json);

					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// One face gives "Found 1 face", three give "Found 3 faces".
							progressBar.setText(String.format("Found %s %s", response.getFaces().size(), response.getFaces().size() == 1 ? "face" : "faces"));
						}
					});
					
					parms.put("Faces_Response", result.toString());
					parms.put("Number_Of_Faces", String.valueOf(response.getFaces().size()));
					parms.put("Face_Api_Quota", String.valueOf(response.getQuota()));
					FlurryAgent
							.logEvent(
									"Faces_Detected",
									new HashMap<String, String>(parms)
									);
					
					// The result is stored and facesChecked set even when no face was found, so an
					// empty result is saved for the photo too.
					PhotoDao.getInstance().saveFace(_photo.id, response);
					_photo.facesChecked = true;
					PhotoDao.getInstance().savePhoto(_photo);
					
					if (!response.getFaces().isEmpty()) {
						// The listener runs 3000 ms later, so the "Found N faces" text is on
						// screen for three seconds first.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (onFacesReadyListener != null) {
									onFacesReadyListener.onFaces(_photo, response);
								}
							}
						}, 3000);
					} else {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								progressBar.setText("Face detection only works with humans.  We couldn't find any faces in this photo.");								
							}
						});
					}
				} catch (Exception ex) {
					// Connection, reading, JSON parsing and saving failures all end here; the
					// message is logged and one generic text is shown.
					parms.put("Exception", ex.getMessage());
					FlurryAgent.logEvent("Face_Detect_Error", new HashMap<String, String>(parms));
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							progressBar.setText("Some sort of error happened.  We were to lazy to figure out what error, so check your internet connection and try again.");
						}
					});
				}
			} finally {
				// The finally block ends the timed event on success and failure alike.
				FlurryAgent.endTimedEvent("Face_Detect");
			}
		}

	};

	/**
	 * Analytics fields gathered over upload and detection; entries are never removed, so later
	 * events also include earlier keys.
	 */
	Map<String, String> parms = new HashMap<String, String>();

	/**
	 * Resizes the photo, records the new size, uploads it with device metadata as a public object,
	 * stores its resource url and then submits faceDetect.
	 */
	private Runnable uploadPhoto = new Runnable() {

		@Override
		public void run() {

			AmazonS3Client s3Client;
			try {
				s3Client = new AmazonS3Client(
						new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY_ID",
								"YOUR_AWS_SECRET_ACCESS_KEY"));
				// An "s3_endpoint" preference overrides the client's endpoint; without it the
				// client keeps its default.
				String endpoint = PreferenceManager.getDefaultSharedPreferences(getActivity())
						.getString("s3_endpoint", null);
				if (endpoint != null) {
					s3Client.setEndpoint(endpoint);
				}

				parms.put("Id", _photo.id);
				parms.put("Hash", _photo.hash);
				parms.put("Width", String.valueOf(_photo.width));
				parms.put("Height", String.valueOf(_photo.height));

				HashMap<String, String> params = new HashMap<String, String>(
						parms);
				FlurryAgent.logEvent("Resize_Photo", params, true);
				// first resize the image so we aren't uploading a ton of
				// bytes
				File resizedFile = Images.resizeImage(getActivity(), 800, 800,
						100, "_800", Uri.parse(_photo.fileName));

				FlurryAgent.endTimedEvent("Resize_Photo");

				Uri resizedFileUri = Uri.fromFile(resizedFile);
				_photo.resizedFileName = resizedFileUri.toString();

				// The resized dimensions are read back from the file instead of being assumed to
				// be 800.
				BitmapFactory.Options imageSize = Images.getImageSize(getActivity(),
						resizedFileUri);

				parms.put("Resized_Width", String.valueOf(imageSize.outWidth));
				parms.put("Resized_Height", String.valueOf(imageSize.outHeight));
				FlurryAgent.logEvent("Photo_Resized", parms);

				_photo.resizedHeight = imageSize.outHeight;
				_photo.resizedWidth = imageSize.outWidth;

				PhotoDao.getInstance().savePhoto(_photo);

				// The object key is the photo id plus ".jpg", the same key used later to build the
				// url.
				PutObjectRequest request = new PutObjectRequest(
						"happymustache", _photo.id + ".jpg", resizedFile);

				final ObjectMetadata metadata = new ObjectMetadata();
				Map<String, String> userMetadata = new HashMap<String, String>();
				userMetadata.put("board", Build.BOARD);
				userMetadata.put("brand", Build.BRAND);
				userMetadata.put("cpu_abi", Build.CPU_ABI);
				userMetadata.put("device", Build.DEVICE);
				userMetadata.put("display", Build.DISPLAY);
				userMetadata.put("fingerprint", Build.FINGERPRINT);
				userMetadata.put("host", Build.HOST);
				userMetadata.put("id", Build.ID);
				userMetadata.put("manufacturer", Build.MANUFACTURER);
				userMetadata.put("model", Build.MODEL);
				userMetadata.put("product", Build.PRODUCT);
				userMetadata.put("screenWidth", String.valueOf(getResources()
						.getDisplayMetrics().widthPixels));
				userMetadata.put("screenHeight", String.valueOf(getResources()
						.getDisplayMetrics().heightPixels));

				userMetadata.put("densityPixels", String.valueOf(getResources()
						.getDisplayMetrics().densityDpi));

				// build version
				userMetadata.put("version_codename", Build.VERSION.CODENAME);
				userMetadata
						.put("version_incremental", Build.VERSION.INCREMENTAL);
				userMetadata.put("version_release", Build.VERSION.RELEASE);
				userMetadata.put("version_sdk_int",
						String.valueOf(Build.VERSION.SDK_INT));

				// CPU_ABI2 and HARDWARE are read only on Froyo or later, and SERIAL only on
				// Gingerbread or later.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					userMetadata.put("cpu_abi2", Build.CPU_ABI2);
					userMetadata.put("hardware", Build.HARDWARE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						userMetadata.put("serial", Build.SERIAL);
					}
				}

				// The device fields are also copied into the analytics map.
				parms.putAll(userMetadata);

				metadata.setUserMetadata(userMetadata);
				request.setMetadata(metadata);

				// Public read lets the face service fetch the photo from the url it is sent.
				request.withCannedAcl(CannedAccessControlList.PublicRead);

				// Held as a double so the percent division below is done in floating point.
				final double fileLength = request.getFile().length();

				request.setProgressListener(new ProgressListener() {
					long transfered = 0;

					@Override
					public void progressChanged(ProgressEvent event) {
						// Each event reports the bytes sent since the last one, so they are
						// summed; 250000 of 1000000 bytes formats as "25%".
						transfered += event.getBytesTransfered();
						final double percent = transfered / (double) fileLength;

						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								progressBar.setVisibility(View.VISIBLE);
								progressBar.setText(FORMATTER.format(percent)
										+ " uploaded.");
							}
						});
					}
				});

				FlurryAgent.logEvent("Upload_Photo_Amazon", parms, true);
				// The flag lets the url be saved only after putObject has returned normally.
				boolean success = false;
				try {
					s3Client.putObject(request);
					success = true;
				} catch (Exception ex) {
					parms.put("Exception", ex.getMessage());
					FlurryAgent.logEvent("Upload_Photo_Amazon_Failed", parms);
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							progressBar.setText("Upload failed son.  Try again.");
						}
					});
				} finally {
					FlurryAgent.endTimedEvent("Upload_Photo_Amazon");
				}

				if (success) {
					// url is set only after a successful upload, so after a failure the next tap
					// uploads again.
					_photo.url = s3Client.getResourceUrl("happymustache",
							_photo.id + ".jpg");
					PhotoDao.getInstance().savePhoto(_photo);
					ThreadHelper.getScheduler().submit(faceDetect);
				}
			} catch (Exception e) {
				// Resize, metadata or save errors are only printed; nothing is shown to the user.
				e.printStackTrace();
			}
		}
	};

	/**
	 * Reloads the image whenever the root turns visible from another state, which covers a root
	 * that had no size in onActivityCreated; root must already exist.
	 */
	public void setVisibility(int visible) {
		if (visible == View.VISIBLE && root.getVisibility() != View.VISIBLE) {
			loadFile();
		}
		root.setVisibility(visible);
	}

	private Runnable updateProgress = new Runnable() {

		@Override
		public void run() {
			// Text is set only while the bar is turning visible; if it is already visible this
			// does nothing.
			if (progressBar.getVisibility() != View.VISIBLE) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setText(FORMATTER.format(_percent) + " uploaded.");
			}
		}
	};

	private Runnable updateDetecting = new Runnable() {

		@Override
		public void run() {
		}
	};

	private void showUploadError(Exception ex) {
	}
}
