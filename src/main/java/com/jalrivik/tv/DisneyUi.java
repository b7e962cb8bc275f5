/*
 * Shared look and sizing helpers: green-on-dark palette constants, typeface caching, device-class
 * detection, a scale factor that turns design units into pixels, and factories for focus-aware
 * backgrounds, text views and buttons. Nearly every size passes through px, which calls scale, so
 * the layouts grow with the screen in the same way. television chooses between the TV and touch
 * layouts, and its emulator probe result is kept in a static field for the life of the process.
 */
package com.jalrivik.tv;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

final class DisneyUi {
    static final int WHITE = 0xffffffff;
    static final int BACKGROUND = 0xff050b07;
    static final int SURFACE = 0xff0d1b12;
    static final int BLUE = 0xff1db954;
    static final int MUTED = 0xffb9d7c3;
    /**
     * Null until the first probe; afterwards it holds the answer, so the package lookups run at
     * most once while it is set.
     */
    private static Boolean ldPlayer;
    static Typeface regular;
    static Typeface bold;

    private DisneyUi() {
    }

    /**
     * Fills each cache field on first use with the platform default or default bold typeface and
     * returns it.
     */
    static synchronized Typeface font(Context context, boolean heavy) {
        if (heavy) {
            if (bold == null) {
                bold = Typeface.DEFAULT_BOLD;
            }
            return bold;
        }
        if (regular == null) {
            regular = Typeface.DEFAULT;
        }
        return regular;
    }

    /**
     * Checks run in order: emulator probe, TV UI mode and the leanback feature, then the absence
     * of a touchscreen; any hit means TV. Only touch devices reach the stored device_type
     * preference, where 1 forces TV and 2 forces mobile; any other value, or a context that is not
     * a MainActivity with a repo, falls back to mobile.
     */
    static boolean television(Context context) {
        UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (ldPlayer(context) || (manager != null
                && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            return true;
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            return true;
        }
        // Touch: User-selectable override (mobile / TV layout).
        if (context instanceof MainActivity && ((MainActivity) context).repo != null) {
            int t = ((MainActivity) context).repo.prefs.getInt("device_type", 0);
            if (t == 1) {
                return true;
            }
            if (t == 2) {
                return false;
            }
        }
        return false;
    }

    /**
     * An emulator marker, an ldplayer model name or any listed package being installed marks the
     * device. A missing package throws NameNotFoundException, which just moves on to the next
     * name. Each return also stores the answer.
     */
    private static boolean ldPlayer(Context context) {
        if (ldPlayer != null) {
            return ldPlayer;
        }
        if (DeviceMode.emulator(Build.MODEL, Build.HARDWARE, Build.FINGERPRINT, Build.SUPPORTED_ABIS)) {
            return ldPlayer = true;
        }
        if (Build.MODEL.toLowerCase(Locale.ROOT).contains("ldplayer")) {
            return ldPlayer = true;
        }
        String[] packages = {"com.ldmnq.launcher3", "com.android.ld.appstore"};
        for (String name : packages) {
            try {
                context.getPackageManager().getPackageInfo(name, 0);
                return ldPlayer = true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return ldPlayer = false;
    }

    static boolean portrait(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels
                > context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Portrait uses the smaller of density and width/360, landscape the smaller of width/960 and
     * height/540. A 1920 by 1080 landscape screen gives 2 either way; a 1080 by 2340 portrait
     * screen with density 2.75 gives min(2.75, 3) = 2.75.
     */
    static float scale(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dp = portrait(context) ? metrics.density : metrics.widthPixels / 960f;
        float bySide = portrait(context) ? metrics.widthPixels / 360f : metrics.heightPixels / 540f;
        return Math.min(dp, bySide);
    }

    static int px(Context context, float dp) {
        // Rounds and clamps to at least 1 px, so 0 or tiny values still give a visible size;
        // px(36) on the 1920 by 1080 example is 72.
        return Math.max(1, Math.round(dp * scale(context)));
    }

    static GradientDrawable box(Context context, int color, int stroke, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(context, radius));
        // A zero stroke colour means no border; any other colour gets a 2-unit border in that
        // colour.
        if (stroke != 0) {
            drawable.setStroke(px(context, 2), stroke);
        }
        return drawable;
    }

    static StateListDrawable surface(Context context, boolean primary) {
        // StateListDrawable uses the first matching entry, so focused is listed before pressed and
        // the empty catch-all goes last; a view that is both focused and pressed shows the focused
        // box.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused},
                box(context, primary ? BLUE : 0xff205735, WHITE, 5));
        states.addState(new int[]{android.R.attr.state_pressed},
                box(context, 0xff198d48, WHITE, 5));
        states.addState(new int[]{}, box(context, primary ? BLUE : SURFACE, 0, 5));
        return states;
    }

    /**
     * Tab-style background. Selected or focused draws a 3-unit bar along the bottom, inset 10
     * units on each side, white when focused and the accent green when only selected; focus also
     * adds a translucent green wash over the whole bounds.
     */
    static Drawable navigation(Context context, boolean selected) {
        return new Drawable() {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            @Override
            public void draw(Canvas canvas) {
                boolean focused = false;
                for (int state : getState()) {
                    if (state == android.R.attr.state_focused
                            || state == android.R.attr.state_pressed) {
                        focused = true;
                    }
                }
                Rect bounds = getBounds();
                if (selected || focused) {
                    paint.setColor(focused ? WHITE : BLUE);
                    canvas.drawRoundRect(bounds.left + px(context, 10),
                            bounds.bottom - px(context, 3), bounds.right - px(context, 10),
                            bounds.bottom, px(context, 2), px(context, 2), paint);
                }
                if (focused) {
                    paint.setColor(0x221db954);
                    canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom,
                            px(context, 4), px(context, 4), paint);
                }
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }

            @Override
            public boolean isStateful() {
                return true;
            }

            @Override
            protected boolean onStateChange(int[] states) {
                // draw reads getState itself, so a state change only needs a redraw.
                invalidateSelf();
                return true;
            }
        };
    }

    static void focus(View view, boolean primary) {
        // A generated id gives focus navigation a target. The default state animator and the API
        // 26+ focus highlight are turned off so that the surface drawable alone shows focus.
        view.setId(View.generateViewId());
        view.setFocusable(true);
        view.setClickable(true);
        view.setStateListAnimator(null);
        if (Build.VERSION.SDK_INT >= 26) {
            view.setDefaultFocusHighlightEnabled(false);
        }
        view.setBackground(surface(view.getContext(), primary));
    }

    static TextView text(Context context, String value, float textSp) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTypeface(font(context, false));
        view.setTextColor(WHITE);
        // Size is set in pixels through px rather than in sp, so text follows the screen scale
        // instead of the user's font scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(context, textSp));
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    static Button button(Context context, String value, String icon, boolean primary,
                         Runnable action) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setTypeface(font(context, true));
        button.setText(value); // text passed directly, no spans
        button.setTextColor(WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(context, 13));
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        // Free the stock minimum width.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setGravity(Gravity.CENTER);
        button.setPadding(px(context, 12), 0, px(context, 12), 0);
        button.setIncludeFontPadding(false);
        button.setSingleLine(true);
        focus(button, primary);
        // Wired last, after focus() has set the background and made the button focusable.
        button.setOnClickListener(view -> action.run());
        return button;
    }

    static void clip(View view, float radius) {
        view.setClipToOutline(true);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View target, Outline outline) {
                // Rounds using the view's current size each time the outline is requested, so the
                // clip follows resizing.
                outline.setRoundRect(0, 0, target.getWidth(), target.getHeight(),
                        px(target.getContext(), radius));
            }
        });
    }
}
