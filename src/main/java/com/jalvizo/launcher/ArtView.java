/*
 * Draws its drawable through a matrix from ArtPlacement, using fit or cover mode chosen at
 * construction. The matrix is recomputed whenever the view's frame or its drawable changes. Static
 * helpers decode splash assets at full resolution and build a cover-mode background layer that
 * shows the blurred splash over a solid colour.
 */
package com.jalvizo.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

final class ArtView extends ImageView {
    // The full-resolution splash artwork and its blurred companion.
    static final String ART_ASSET = "SplashScreen-hd.jpg";
    static final String BLUR_ASSET = "SplashScreen-blur.jpg";

    /**
     * True means fit and false means cover, fixed for the view's life.
     */
    private final boolean fit;

    ArtView(final Context context, final boolean fit) {
        super(context);
        this.fit = fit;
        // With MATRIX, ImageView draws using setImageMatrix instead of its own scaling.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(final int left, final int top, final int right, final int bottom) {
        // The super call comes first so getWidth and getHeight already report the new frame.
        final boolean changed = super.setFrame(left, top, right, bottom);
        place(this, fit, getWidth(), getHeight());
        return changed;
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        super.setImageDrawable(drawable);
        // Before the first layout the size is zero and place does nothing. setFrame places the
        // image later.
        place(this, fit, getWidth(), getHeight());
    }

    static void place(final ImageView imageView, final boolean fit,
            final int viewWidth, final int viewHeight) {
        final Drawable drawable = imageView.getDrawable();
        // Placement works in the content box inside the padding.
        final int width = viewWidth - imageView.getPaddingLeft() - imageView.getPaddingRight();
        final int height = viewHeight - imageView.getPaddingTop() - imageView.getPaddingBottom();
        // With no drawable or no room, the previous matrix is kept.
        if (drawable == null || width <= 0 || height <= 0) return;

        // Drawables with no intrinsic size report -1, which makes ArtPlacement return the identity
        // placement.
        final int imageWidth = drawable.getIntrinsicWidth();
        final int imageHeight = drawable.getIntrinsicHeight();
        final ArtPlacement placement = fit
                ? ArtPlacement.fit(imageWidth, imageHeight, width, height)
                : ArtPlacement.cover(imageWidth, imageHeight, width, height);

        final Matrix matrix = new Matrix();
        matrix.setScale(placement.scale, placement.scale);
        // Translated after scaling, so the offsets are in view pixels.
        matrix.postTranslate(placement.dx, placement.dy);
        imageView.setImageMatrix(matrix);
    }

    // Decodes an asset at full resolution; returns null if it cannot be opened or decoded.
    static Bitmap loadAsset(final Context context, final String assetName) {
        InputStream input = null;
        try {
            input = context.getAssets().open(assetName);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // No downsampling is done. A decode that runs out of memory is caught below and gives
            // null.
            options.inSampleSize = 1;
            final Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            if (bitmap == null) Log.w(LauncherActivity.TAG, "Could not decode " + assetName);
            return bitmap;
        } catch (final IOException | OutOfMemoryError error) {
            Log.w(LauncherActivity.TAG, "Could not load " + assetName, error);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (final IOException ignored) { /* a decoded bitmap is already owned */ }
            }
        }
    }

    static ArtView blurLayer(final Context context) {
        // Cover mode, so the blur fills the whole view.
        final ArtView blurred = new ArtView(context, false);
        // This colour shows when the blur asset cannot be loaded.
        blurred.setBackgroundColor(0xFF2B9AB2);
        final Bitmap bitmap = loadAsset(context, BLUR_ASSET);
        if (bitmap != null) blurred.setImageBitmap(bitmap);
        return blurred;
    }
}
