/*
 * Computes one uniform scale and a centring offset that place an image in a view, either showing
 * the whole image (fit) or filling the view and cropping (cover). The result is immutable, and any
 * non-positive size yields the identity placement.
 */
package com.jalvizo.launcher;

public final class ArtPlacement {
    /**
     * The same factor is used on both axes, so the aspect ratio is kept.
     */
    public final float scale;
    /**
     * dx and dy are applied after scaling. They are negative when cover crops that axis.
     */
    public final float dx;
    public final float dy;

    private ArtPlacement(final float scale, final float dx, final float dy) {
        this.scale = scale;
        this.dx = dx;
        this.dy = dy;
    }

    // Letterboxed: the whole image is visible and centred.
    public static ArtPlacement fit(final int imageWidth, final int imageHeight,
            final int viewWidth, final int viewHeight) {
        if (!valid(imageWidth, imageHeight, viewWidth, viewHeight)) return identity();
        // A 200x100 image in a 100x100 view gives scale min(0.5, 1) = 0.5, which draws it at
        // 100x50 with dx 0 and dy (100 - 50) / 2 = 25.
        return centred(Math.min((float) viewWidth / imageWidth,
                (float) viewHeight / imageHeight), imageWidth, imageHeight, viewWidth, viewHeight);
    }

    // Fill: the view is covered and the overflow cropped.
    public static ArtPlacement cover(final int imageWidth, final int imageHeight,
            final int viewWidth, final int viewHeight) {
        if (!valid(imageWidth, imageHeight, viewWidth, viewHeight)) return identity();
        // The same 200x100 image in a 100x100 view gives scale max(0.5, 1) = 1, with dx (100 -
        // 200) / 2 = -50 and dy 0.
        return centred(Math.max((float) viewWidth / imageWidth,
                (float) viewHeight / imageHeight), imageWidth, imageHeight, viewWidth, viewHeight);
    }

    private static boolean valid(final int imageWidth, final int imageHeight,
            final int viewWidth, final int viewHeight) {
        return imageWidth > 0 && imageHeight > 0 && viewWidth > 0 && viewHeight > 0;
    }

    /**
     * The image is drawn unscaled at the origin.
     */
    private static ArtPlacement identity() {
        return new ArtPlacement(1f, 0f, 0f);
    }

    private static ArtPlacement centred(final float scale, final int imageWidth, final int imageHeight,
            final int viewWidth, final int viewHeight) {
        return new ArtPlacement(scale, (viewWidth - imageWidth * scale) / 2f,
                (viewHeight - imageHeight * scale) / 2f);
    }
}
