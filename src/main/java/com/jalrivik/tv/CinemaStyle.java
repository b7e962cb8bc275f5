/*
 * Builds custom-drawn TV chrome: a stateful rounded drawable with a gradient fill and layered
 * glow, a section heading row, and a chevron button. The drawable tracks the focused and pressed
 * states and redraws itself, so a view using it as a background needs no selector. heading and
 * arrow size everything through DisneyUi.px, so they follow the same screen scale as the rest of
 * the interface, and arrow reuses the drawable as its background.
 */
package com.jalrivik.tv;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class CinemaStyle {
    static final int NAVY = 0xFF050B07;
    static final int GOLD = 0xFF1DB954;
    static final int CYAN = 0xFF1DB954;

    private CinemaStyle() {
    }

    /**
     * Rounded background whose look depends on focus; edgeOnly skips the gradient fill and draws
     * only the outlines.
     */
    static final class Surface extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final int accent;
        final float radius;
        final boolean edgeOnly;
        boolean focus;

        Surface(int accent, float radius, boolean edgeOnly) {
            this.accent = accent;
            this.radius = radius;
            this.edgeOnly = edgeOnly;
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        protected boolean onStateChange(int[] states) {
            // Focus is recomputed from scratch on each change, so leaving both states clears it; a
            // pressed state counts as focused.
            focus = false;
            for (int state : states) {
                if (state == android.R.attr.state_focused || state == android.R.attr.state_pressed) {
                    focus = true;
                }
            }
            invalidateSelf();
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            // Pulls the shape 2 px inside the bounds so that part of each centred stroke stays
            // inside them.
            RectF rect = new RectF(getBounds());
            rect.inset(2, 2);
            if (!edgeOnly) {
                paint.setStyle(Paint.Style.FILL);
                // The gradient runs top to bottom of the inset rect, and the shader is cleared
                // after the fill so the strokes below use plain colours.
                paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
                        new int[]{0xed102719, 0xf0061009}, null, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(rect, radius, radius, paint);
                paint.setShader(null);
            }
            paint.setStyle(Paint.Style.STROKE);
            // Soft glow: three widening, fading outlines.
            for (int step = 3; step >= 1; step--) {
                // Division binds before the shift, so alpha is the base divided by step, placed in
                // the top byte over the accent's RGB. Focused, steps 3, 2, 1 give alpha 13, 20, 40
                // at widths 9, 6, 3; unfocused gives 5, 7, 15 at widths 6, 4, 2, so wider strokes
                // are fainter.
                paint.setColor((focus ? 0x28 : 0x0f) / step << 24 | (accent & 0x00FFFFFF));
                paint.setStrokeWidth((focus ? 3 : 2) * step);
                canvas.drawRoundRect(rect, radius, radius, paint);
            }
            // Final crisp edge: white at 2.5 px when focused, the accent at 1 px otherwise.
            paint.setStrokeWidth(focus ? 2.5f : 1f);
            paint.setColor(focus ? 0xffffffff : accent);
            canvas.drawRoundRect(rect, radius, radius, paint);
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
        public void getOutline(Outline outline) {
            // The outline follows the full bounds, not the inset rectangle used for drawing.
            outline.setRoundRect(getBounds(), radius);
        }
    }

    /**
     * Returns a horizontal row with three parts: a bold title that has an icon on its left, is
     * WRAP_CONTENT wide and is 36 units tall; a fading rule that takes the leftover width through
     * weight 1; then each action view, appended at 30 by 30 units with 7 units of spacing.
     */
    static LinearLayout heading(MainActivity activity, String title, String icon,
                                int accent, View... actions) {
        int height = DisneyUi.px(activity, 36);
        LinearLayout row = activity.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = DisneyUi.text(activity, title, 20);
        label.setTypeface(DisneyUi.font(activity, true));
        label.setCompoundDrawables(
                new CineStyle.Icon(icon, DisneyUi.px(activity, 24), accent), null, null, null);
        label.setCompoundDrawablePadding(DisneyUi.px(activity, 8));
        row.addView(label, new LinearLayout.LayoutParams(WRAP_CONTENT, height));

        View line = new View(activity) {
            final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                // The rule sits at 65% of the view's height and fades across the full width from
                // the accent to the same RGB with zero alpha; the shader is rebuilt on each draw,
                // so it follows size changes.
                float y = getHeight() * 0.65f;
                pen.setShader(new LinearGradient(0, y, getWidth(), y,
                        new int[]{accent, accent & 0x00ffffff}, null, Shader.TileMode.CLAMP));
                pen.setStrokeWidth(2);
                canvas.drawLine(0, y, getWidth(), y, pen);
            }
        };
        LinearLayout.LayoutParams lineParams =
                new LinearLayout.LayoutParams(0, DisneyUi.px(activity, 24), 1);
        lineParams.leftMargin = DisneyUi.px(activity, 8);
        row.addView(line, lineParams);

        for (View action : actions) {
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(DisneyUi.px(activity, 30),
                            DisneyUi.px(activity, 30));
            params.leftMargin = DisneyUi.px(activity, 7);
            row.addView(action, params);
        }
        return row;
    }

    /**
     * Creates a focusable button that draws a white chevron over a Surface background and runs
     * action on click; next picks the pointing direction and the spoken description.
     */
    static Button arrow(MainActivity activity, boolean next, Runnable action) {
        Button button = new Button(activity) {
            final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                float cx = getWidth() / 2f;
                float cy = getHeight() / 2f;
                // Sizes come from the shorter side. For a 60 by 60 button, half width is 5.4, half
                // height 10.2 and stroke 4.5; with next, the points run from x 24.6 to a tip at
                // 35.4, so the chevron points right, while direction -1 mirrors it.
                float scale = Math.min(getWidth(), getHeight());
                float halfWidth = scale * 0.09f;
                float halfHeight = scale * 0.17f;
                float direction = next ? 1 : -1;
                pen.setColor(0xffffffff);
                pen.setStyle(Paint.Style.STROKE);
                pen.setStrokeWidth(scale * 0.075f);
                pen.setStrokeCap(Paint.Cap.ROUND);
                pen.setStrokeJoin(Paint.Join.ROUND);
                Path chevron = new Path();
                chevron.moveTo(cx - direction * halfWidth, cy - halfHeight);
                chevron.lineTo(cx + direction * halfWidth, cy);
                chevron.lineTo(cx - direction * halfWidth, cy + halfHeight);
                canvas.drawPath(chevron, pen);
            }
        };
        button.setId(View.generateViewId());
        button.setText("");
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        button.setContentDescription(next ? "Próximos títulos" : "Títulos anteriores");
        // Stock minimums and padding are cleared so the caller's layout params alone set the size.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(0, 0, 0, 0);
        button.setBackground(new Surface(0xff3d6550, DisneyUi.px(activity, 24), false));
        return button;
    }
}
