/*
 * Full-screen vertical panel offering a play-or-return button and a retry button, each running the
 * Runnable it was given. In overlay mode it uses the launcher's background colour, a large title
 * and centred content; in cold mode it uses a translucent scrim and a smaller error message,
 * pushed down the screen by two weighted spacers. All sizes are given in dp and converted with the
 * display density.
 */
package com.jalvizo.launcher;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class FallbackView extends LinearLayout {

    /**
     * The spacer weights split the free height 85:15, so in cold mode the label and buttons sit
     * about 85% of the way down.
     */
    private static final float COLD_SPACE_ABOVE = 0.85f;
    private static final float COLD_SPACE_BELOW = 0.15f;
    /**
     * ARGB with alpha 0x66, roughly 40% black over whatever lies behind.
     */
    private static final int COLD_SCRIM_COLOR = 0x66000000;
    private static final int PRIMARY_COLOR = 0xFFF2A516;
    private static final int RETRY_COLOR = 0xFF2F80ED;

    FallbackView(Context context, boolean overlay,
                 final Runnable onPlay, final Runnable onRetry) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(overlay ? LauncherActivity.BACKGROUND_COLOR : COLD_SCRIM_COLOR);
        // A clickable view consumes taps on its empty areas, so they do not reach views beneath
        // it.
        setClickable(true);

        if (!overlay) addView(new View(context), spacer(COLD_SPACE_ABOVE));

        TextView label = new TextView(context);
        label.setText(overlay ? "CAR TOWN" : "Could not reach Car Town");
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, overlay ? 44 : 20);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setGravity(Gravity.CENTER);
        label.setShadowLayer(dp(3), 0, dp(1), Color.BLACK);
        addView(label, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        // The play button is optional: a null onPlay leaves only RETRY, while onRetry is not
        // checked and must be non-null or its click throws.
        if (onPlay != null) buttons.addView(
                button(overlay ? "BACK TO GAME" : "PLAY", PRIMARY_COLOR, onPlay),
                buttonParams());
        buttons.addView(button("RETRY", RETRY_COLOR, onRetry), buttonParams());
        LayoutParams row = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The gap above the buttons is 32 dp in overlay mode and 16 dp in cold mode.
        row.topMargin = dp(overlay ? 32 : 16);
        addView(buttons, row);

        if (!overlay) addView(new View(context), spacer(COLD_SPACE_BELOW));
    }

    /**
     * Zero height plus a weight lets the LinearLayout hand out leftover height by weight alone.
     */
    private static LayoutParams spacer(float weight) {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, weight);
    }

    private Button button(String text, int color, final Runnable action) {
        Button b = new Button(getContext());
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setMinWidth(dp(180));
        b.setPadding(dp(28), dp(12), dp(28), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(12));
        b.setBackground(bg);
        b.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { action.run(); }
        });
        return b;
    }

    private LayoutParams buttonParams() {
        LayoutParams p = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        p.leftMargin = dp(12);
        p.rightMargin = dp(12);
        return p;
    }

    /**
     * Rounds dp times the display density; for example 12 dp at density 2.75 gives 33 px.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
