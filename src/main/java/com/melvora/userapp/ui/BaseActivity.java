/*
 * Base screen that builds its views in code: small helpers create styled text, buttons, inputs,
 * cards and images sized in dp, and toolbar and bottomNav add the header and tab bar. While the
 * screen is resumed, a main-thread handler calls onRealtimeTick every five seconds so subclasses
 * can refresh. A counter shared with ApiClient through beginLoading and endLoading attaches a
 * centred progress overlay to the window's decor view while any request is open. The overlay is
 * removed when the last request answers. Subclasses must assign page before calling toolbar, and
 * requireLogin uses a null page to tell that nothing was built.
 */
package com.melvora.userapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvora.userapp.util.SessionManager;

/**
 * Common base of the screens: colours, the view helpers the screens build themselves with, the
 * header, the bottom bar, the login gate, the 5-second realtime tick and the loading pulse.
 */
public class BaseActivity extends Activity {
    protected static final int ORANGE = Color.rgb(244, 81, 30);
    protected static final int GREEN = Color.rgb(22, 138, 68);
    protected static final int DARK = Color.rgb(38, 35, 33);
    protected static final int MUTED = Color.rgb(120, 113, 108);
    protected static final int LINE = Color.rgb(232, 225, 218);
    private static final int CREAM = Color.rgb(255, 248, 242);
    /**
     * Used both as the tick interval and as the delay before the first tick after a resume.
     */
    private static final long TICK_MS = 5000L;

    /** The screen's vertical root. */
    protected LinearLayout page;
    /**
     * Bound to the main looper, so onRealtimeTick runs on the UI thread.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself after each tick, so ticks continue until onPause removes it; time spent
     * in a tick adds to the gap before the next one.
     */
    private final Runnable tick = new Runnable() { @Override public void run() { onRealtimeTick(); ticker.postDelayed(this, TICK_MS); } };
    /**
     * The overlay currently attached to the decor view, or null when none is shown.
     */
    private View pulse;
    /**
     * Number of open requests for this screen; the pulse shows while it is above zero, unless
     * hidePageLoading clears it.
     */
    private int loading = 0;

    /**
     * Removing first stops repeated resumes from stacking two tick chains; the first tick comes
     * five seconds after resume, not at once.
     */
    @Override protected void onResume() { super.onResume(); ticker.removeCallbacks(tick); ticker.postDelayed(tick, TICK_MS); }
    /**
     * Ticking stops before the pause, so no tick runs on a paused screen.
     */
    @Override protected void onPause() { ticker.removeCallbacks(tick); super.onPause(); }

    /** Called every 5 seconds while the screen is resumed. */
    protected void onRealtimeTick() {}

    /**
     * Rounds to the nearest pixel; e.g. at density 1.5, 5 dp is 7.5 and becomes 8.
     */
    protected int dp(int v) { return (int) (getResources().getDisplayMetrics().density * v + .5f); }
    protected LinearLayout root() { LinearLayout l = vertical(); l.setBackgroundColor(CREAM); return l; }
    protected ScrollView scroll() { ScrollView s = new ScrollView(this); s.setFillViewport(true); return s; }
    protected LinearLayout vertical() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * A one-pixel-wide empty view that serves only as vertical spacing.
     */
    protected void gap(LinearLayout parent, int heightDp) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(heightDp))); }
    protected TextView tv(String text, int sp, int colour) { TextView t = new TextView(this); t.setText(text); t.setTextSize(sp); t.setTextColor(colour); return t; }
    protected TextView title(String text) { TextView t = tv(text, 20, DARK); t.setTypeface(null, Typeface.BOLD); t.setGravity(Gravity.CENTER_VERTICAL); return t; }
    /** A white button gets a border in its text colour. */
    protected TextView button(String text, int bg, int fg) {
        TextView b = tv(text, 15, fg); b.setTypeface(null, Typeface.BOLD); b.setGravity(Gravity.CENTER); b.setClickable(true);
        // Only exact white gets the bordered shape; any other colour gets a filled rounded shape
        // with no border.
        b.setBackground(bg == Color.WHITE ? bordered(Color.WHITE, fg, 12) : rounded(bg, 12)); return b;
    }
    protected TextView outline(String text) { return button(text, Color.WHITE, ORANGE); }
    protected LinearLayout card() { LinearLayout c = vertical(); c.setPadding(dp(12), dp(12), dp(12), dp(12)); c.setBackground(bordered(Color.WHITE, LINE, 16)); return c; }
    protected ImageView image(int widthDp, int heightDp) {
        ImageView i = new ImageView(this); i.setScaleType(ImageView.ScaleType.CENTER_CROP); i.setBackgroundColor(0xfff1ebe5);
        // If either size is zero or negative, no layout params are set and the params given to
        // addView decide the size.
        if (widthDp > 0 && heightDp > 0) i.setLayoutParams(new ViewGroup.LayoutParams(dp(widthDp), dp(heightDp)));
        return i;
    }
    protected EditText input(String hint) {
        EditText e = new EditText(this); e.setHint(hint); e.setSingleLine(true); e.setTextSize(15); e.setTextColor(DARK); e.setHintTextColor(MUTED);
        e.setPadding(dp(14), 0, dp(14), 0); e.setBackground(bordered(Color.WHITE, LINE, 14)); return e;
    }
    protected ImageView icon(int res, int colour, int sizeDp) {
        // SRC_IN paints every opaque pixel of the drawable in the given colour.
        ImageView i = new ImageView(this); i.setImageResource(res); i.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
        i.setScaleType(ImageView.ScaleType.CENTER_INSIDE); i.setLayoutParams(new ViewGroup.LayoutParams(dp(sizeDp), dp(sizeDp))); return i;
    }
    protected GradientDrawable rounded(int colour, int radiusDp) { GradientDrawable g = new GradientDrawable(); g.setColor(colour); g.setCornerRadius(dp(radiusDp)); return g; }
    protected GradientDrawable bordered(int fill, int stroke, int radiusDp) { GradientDrawable g = rounded(fill, radiusDp); g.setStroke(dp(1), stroke); return g; }
    protected void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }
    protected void open(Class<?> screen) { startActivity(new Intent(this, screen)); }

    /** The header row: the title and, when back is true, a back control that finishes the screen. */
    protected void toolbar(String text, boolean back) {
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackgroundColor(ORANGE); bar.setPadding(dp(8), 0, dp(16), 0);
        if (back) { TextView b = tv("←", 24, Color.WHITE); b.setGravity(Gravity.CENTER); b.setContentDescription("Back"); b.setOnClickListener(v -> finish()); bar.addView(b, new LinearLayout.LayoutParams(dp(44), dp(44))); }
        TextView t = tv(text, 19, Color.WHITE); t.setTypeface(null, Typeface.BOLD); t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END); t.setPadding(back ? dp(4) : dp(8), 0, 0, 0);
        // Zero width with weight 1 gives the title the rest of the row, so a long title ellipsizes
        // instead of widening the bar.
        bar.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        // Adds to page, so page must already be set; -1 means match parent.
        page.addView(bar, new LinearLayout.LayoutParams(-1, dp(56)));
    }

    /** The bottom bar: Home, Categories, Cart, Orders, Profile; the selected tab is marked, the others open their screen. */
    protected void bottomNav(LinearLayout parent, int selected) {
        String[] labels = {"Home", "Categories", "Cart", "Orders", "Profile"};
        // Indexed in step with labels; selected is an index into both arrays, e.g. 0 marks Home.
        Class<?>[] screens = {MainActivity.class, CategoriesActivity.class, CartActivity.class, OrdersActivity.class, ProfileActivity.class};
        LinearLayout bar = new LinearLayout(this); bar.setBackground(bordered(Color.WHITE, LINE, 0));
        for (int i = 0; i < labels.length; i++) {
            boolean on = i == selected;
            TextView tab = tv(labels[i], 12, on ? ORANGE : MUTED); tab.setGravity(Gravity.CENTER);
            if (on) { tab.setTypeface(null, Typeface.BOLD); tab.setBackground(rounded(0xfffff1e8, 14)); }
            else { Class<?> screen = screens[i]; tab.setOnClickListener(v -> open(screen)); }
            bar.addView(tab, new LinearLayout.LayoutParams(0, -1, 1));
        }
        parent.addView(bar, new LinearLayout.LayoutParams(-1, dp(56)));
    }

    /** Runs r when signed in; otherwise opens the login screen, and a screen with nothing built yet closes itself. */
    protected void requireLogin(Runnable r) {
        // When signed in, r runs at once on this thread.
        if (SessionManager.get().logged()) { r.run(); return; }
        open(LoginActivity.class);
        // Only a screen whose page was never set closes; a screen that has already built itself
        // stays open under the login screen.
        if (page == null) finish();
    }

    /** ApiClient marks each request it starts for this screen; the centred pulse shows while any runs. */
    public void beginLoading() { if (loading++ == 0) showCenterPulse(); }
    /**
     * Calls at zero are ignored, e.g. after hidePageLoading, so the count never goes negative.
     */
    public void endLoading() { if (loading > 0 && --loading == 0) dismissCenterPulse(); }
    /**
     * Drops all open counts; requests still running later call endLoading on zero, which does
     * nothing.
     */
    protected void hidePageLoading() { loading = 0; dismissCenterPulse(); }

    private void showCenterPulse() {
        // Shows no second overlay, and none on a screen that is finishing or destroyed.
        if (pulse != null || isFinishing() || isDestroyed()) return;
        FrameLayout overlay = new FrameLayout(this);
        ProgressBar bar = new ProgressBar(this); bar.setIndeterminate(true); bar.setContentDescription("Loading");
        overlay.addView(bar, new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.CENTER));
        ((ViewGroup) getWindow().getDecorView()).addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        pulse = overlay;
    }

    protected void dismissCenterPulse() {
        // Removes the overlay from whatever parent holds it; clearing pulse lets a later show add
        // a new overlay.
        if (pulse != null && pulse.getParent() instanceof ViewGroup) ((ViewGroup) pulse.getParent()).removeView(pulse);
        pulse = null;
    }
}
