/*
 * Draws a mustache over each detected face of a displayed photo. Once the activity exists, a
 * background task reads the fragment arguments and loads the mustache image picked by position.
 * For each face it scales the mouth and nose points from resized-photo space to display space,
 * then rotates, stretches and places the mustache. View changes are posted to a handler in order:
 * the container is created before any mustache view is added to it.
 */
package com.zentetor.mustache.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.zentetor.mustache.R;
import com.zentetor.mustache.domain.Face;
import com.zentetor.mustache.domain.Photo;
import com.zentetor.mustache.domain.PointF;
import com.zentetor.mustache.util.ThreadHelper;

import java.util.List;

public class FragmentMustacheOverlay extends SherlockFragment {

    RelativeLayout root;

    /**
     * Created with the fragment, so it is bound to the looper of the thread that constructs the
     * fragment; the background task posts all view changes through it.
     */
    Handler        handler = new Handler();

    /**
     * Assigned only inside the first posted runnable. The per-face runnables are posted later to
     * the same handler, so they run after it and see this field set.
     */
    RelativeLayout centered;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        root = (RelativeLayout) inflater.inflate(R.layout.fragment_mustache_overlay, null);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bitmap decoding and geometry run off the caller's thread; the runnable still uses
        // getActivity() and getResources(), so the fragment must stay attached while it runs.
        ThreadHelper.getScheduler().submit(runnable);
    }

    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            Bundle extras = getArguments();
            List<Face> faces = (List<Face>) extras.getSerializable("faces");
            final Photo photo = (Photo) extras.getSerializable("photo");
            final int imageWidth = extras.getInt("width");
            final int imageHeight = extras.getInt("height");

            // Arguments carry a zero-based position, but resource names start at 1, so position 0
            // selects "mustache1".
            int position = extras.getInt("position") + 1;
            final int resId = getResources().getIdentifier("mustache" + position, "raw",
                    getActivity().getPackageName());
            final Bitmap mustache = BitmapFactory.decodeStream(getResources().openRawResource(resId));

            // Maps resized-photo coordinates to display pixels: a 720-wide display of a 360-wide
            // resized photo gives 2.0.
            final float scale = (float) imageWidth / photo.resizedWidth;

            handler.post(new Runnable() {
                public void run() {
                    // Spans the full width with the image's displayed height and is centered
                    // vertically, so face coordinates measured from the image's top edge line up
                    // with it.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, imageHeight);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    centered = new RelativeLayout(getActivity());
                    root.addView(centered, params);
                }
            });

            for (Face face : faces) {
                PointF mouthLeft = face.getMouthLeft();
                final int x1 = (int) (mouthLeft.x * scale);
                final int y1 = (int) (mouthLeft.y * scale);
                PointF mouthRight = face.getMouthRight();
                int x2 = (int) (mouthRight.x * scale);
                int y2 = (int) (mouthRight.y * scale);
                int noseY = (int) (face.getNose().y * scale);

                float deltaY = y2 - y1;
                float deltaX = x2 - x1;

                // Tilt of the mouth line in degrees: a rise of 100 over a run of 100 gives 45.
                float angle = (float) (Math.atan2(deltaY, deltaX) * 180d / Math.PI);

                Matrix matrix = new Matrix();
                matrix.setRotate(angle, 0, 0);

                // vertical rise of the mouth line, used to lift the nose anchor
                double hyp = Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow((y2 - y1), 2));
                // Equals the absolute vertical gap between the corners. For example, a run of 30
                // and a rise of 40 give hyp 50 and sin 0.8, so adj is 40.
                double adj = hyp * Math.sin(Math.toRadians(Math.abs(angle)));

                int scaleId = getResources().getIdentifier(
                        "mustache" + position + "_width_scale",
                        "integer",
                        getActivity().getPackageName());
                // The resource value is a percentage, halved to give the widening on each side: 40
                // becomes 0.2.
                float mulScaleFactor = (float) getResources().getInteger(scaleId) / 100f / 2;

                // Widens the mouth span on each side: x1 100 and x2 200 with 0.2 give 80 and
                // 220, width 140.
                int newX1 = (int) (x1 - (x2 - x1) * mulScaleFactor);
                int newX2 = (int) (x2 + (x2 - x1) * mulScaleFactor);

                int newWidth = newX2 - newX1;

                // The same ratio scales the height, so the aspect is kept: a 200-wide mustache and
                // a newWidth of 140 give 0.7.
                float widthRatio = (float) newWidth / mustache.getWidth();

                final Bitmap rotated = Bitmap.createBitmap(mustache, 0, 0, mustache.getWidth(),
                        mustache.getHeight(), matrix, true);
                final Bitmap newStache = Bitmap.createScaledBitmap(rotated, newWidth,
                        (int) (rotated.getHeight() * widthRatio), true);

                // Lifts the nose anchor by the mouth tilt found above.
                noseY = (int) (noseY - adj);

                scaleId = getResources().getIdentifier(
                        "mustache" + position + "_y_offset",
                        "integer",
                        getActivity().getPackageName());
                int yOffsetPercent = getResources().getInteger(scaleId);

                int yDiff = y1 - noseY;
                // Places the top edge at a percentage of the way from the lifted nose to the left
                // mouth corner. With noseY 100, y1 160 and a value of 50, the result is 130.
                int newY1 = noseY + (int) (yDiff * yOffsetPercent / 100f);

                handler.post(new Runnable() {
                    public void run() {
                        ImageView iv = new ImageView(getActivity());
                        iv.setImageBitmap(newStache);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // The margins position the bitmap's top-left corner inside the centered
                        // container, in display pixels.
                        params.leftMargin = newX1;
                        params.topMargin = newY1;
                        centered.addView(iv, params);
                    }
                });
            }
        }
    };

}
