/*
 * Draws a set of line icons as a Drawable that rebuilds its shape from its name on every draw
 * call, so nothing is loaded from bitmaps. Icon holds a name, a colour and its own paint. Its draw
 * method maps the canvas onto a 32 by 32 unit grid sized to the bounds, resets the paint, then
 * picks the shape by name in one switch. Most shapes are stroked outlines made with the line
 * helper, which joins coordinate pairs into an open path, and a few switch the paint to fill. The
 * footballer shape uses a static path held by the enclosing class.
 */
package com.jalrivik.tv;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Groups the icon drawable with the static path that its footballer case draws.
 */
class CineStyle {
    /**
     * Draws one named icon in one colour, and stays sharp at any bounds size because the shape is
     * built from code each time. A name with no matching case falls through to a plain circle, and
     * a null name makes the string switch throw NullPointerException.
     */
    static final class Icon extends Drawable {
        /**
         * The paint belongs to each instance and is changed during draw, so draw resets its
         * colour, stroke and style at the start of every call. Anti-aliasing smooths the diagonal
         * strokes and arcs.
         */
        final String name; final int color; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Starts with square bounds of size pixels, so the grid scale is size/32 on both axes
         * until setBounds is called with other bounds. For example, size 48 gives a scale of 1.5.
         */
        Icon(String name, int size, int color) { this.name = name; this.color = color; setBounds(0,0,size,size); }
        /**
         * Takes x,y pairs and joins them in order into one open path drawn with the current paint.
         * To close an outline, the first pair must be repeated at the end. An odd count of values
         * throws when pts[i + 1] is read.
         */
        void line(Canvas c, float... pts) { Path p = new Path(); p.moveTo(pts[0], pts[1]); for (int i = 2; i < pts.length; i += 2) p.lineTo(pts[i], pts[i + 1]); c.drawPath(p, paint); }
        /**
         * Saves the canvas so the translate and scale are undone at restore. Shapes use 0 to 32
         * units and the stroke width of 2 scales with them, so 64 px bounds give a scale of 2 and
         * 4 px strokes. Non-square bounds stretch the icon because x and y scale separately.
         */
        @Override public void draw(Canvas c) {
            // Icons are drawn on a 32x32 grid scaled to the bounds
            c.save(); c.translate(getBounds().left, getBounds().top); c.scale(getBounds().width() / 32f, getBounds().height() / 32f);
            // Runs on every call because the fill cases and the two colour changes below leave the
            // paint altered. Without it, drawing the play icon once would make the next icon fill
            // instead of stroke.
            paint.setColor(color); paint.setStrokeWidth(2f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStyle(Paint.Style.STROKE);
            switch (name) {
                case "football":
                    // A pentagon outline in the middle, with five spokes running from its corners
                    // toward the rim.
                    c.drawCircle(16, 16, 13, paint); line(c, 16, 9, 23, 14, 20, 22, 12, 22, 9, 14, 16, 9);
                    line(c, 16, 9, 16, 3); line(c, 23, 14, 28, 11); line(c, 20, 22, 24, 27); line(c, 12, 22, 8, 27); line(c, 9, 14, 4, 11); break;
                case "max-live":
                    c.drawRoundRect(new RectF(2, 9, 30, 30), 5, 5, paint); line(c, 10, 2, 16, 8, 22, 2);
                    line(c, 9, 23, 14, 17, 18, 21, 23, 15); break;
                case "tvplay":
                    c.drawRoundRect(new RectF(3, 10, 29, 29), 3, 3, paint); line(c, 9, 3, 16, 9, 23, 3);
                    line(c, 13, 15, 22, 20, 13, 25, 13, 15); break;
                case "home":
                    line(c, 3, 14, 16, 3, 29, 14);
                    line(c, 7, 12, 7, 28, 13, 28, 13, 19, 19, 19, 19, 28, 25, 28, 25, 12); break;
                case "search": c.drawCircle(13, 13, 9, paint); line(c, 20, 20, 29, 29); break;
                case "profile":
                    // The oval reaches y 39, past the grid, but only its upper half is drawn, and
                    // that half stays between y 19 and 29.
                    c.drawCircle(16, 9, 6, paint); c.drawArc(new RectF(4, 19, 28, 39), 180, 180, false, paint); break;
                case "settings": {
                    Path gear = new Path();
                    for (int i = 0; i < 32; i++) {
                        double a = Math.PI * i / 16;
                        // There are 32 vertices 11.25 degrees apart. The radius is 14 when i % 4
                        // is 0 or 3 and 11 otherwise, giving 14, 11, 11, 14, 14 and so on. Each
                        // pair of outer points (31 and 0, 3 and 4, and so on) forms a tooth, which
                        // makes 8 teeth centred every 45 degrees.
                        float r = i % 4 == 0 || i % 4 == 3 ? 14 : 11;
                        float x = 16 + (float) Math.cos(a) * r, y = 16 + (float) Math.sin(a) * r;
                        if (i == 0) gear.moveTo(x, y); else gear.lineTo(x, y);
                    }
                    gear.close(); c.drawPath(gear, paint); c.drawCircle(16, 16, 5, paint); break;
                }
                case "grid":
                    // Draws a two by two grid of squares 10 units wide on a 12-unit pitch, leaving
                    // a 2-unit gap, so x spans 5 to 15 and 17 to 27.
                    for (int y = 0; y < 2; y++)
                        for (int x = 0; x < 2; x++)
                            c.drawRoundRect(new RectF(5 + x * 12, 5 + y * 12, 15 + x * 12, 15 + y * 12), 2, 2, paint);
                    break;
                case "lock":
                    c.drawRoundRect(new RectF(7, 14, 25, 28), 2, 2, paint);
                    // Android arc angles run clockwise from the right with y pointing down. A
                    // start of 180 with a sweep of 180 therefore goes from the left through the
                    // top, drawing only the upper half of the oval as the shackle.
                    c.drawArc(new RectF(10, 5, 22, 19), 180, 180, false, paint); break;
                case "palette":
                    c.drawCircle(15, 16, 12, paint);
                    c.drawCircle(21, 9, 1.5f, paint); c.drawCircle(12, 10, 1.5f, paint);
                    c.drawCircle(8, 16, 1.5f, paint); c.drawCircle(14, 25, 1.5f, paint); break;
                case "bell": {
                    Path bell = new Path();
                    bell.moveTo(5, 24); bell.quadTo(9, 20, 9, 12); bell.cubicTo(9, 2, 23, 2, 23, 12);
                    bell.quadTo(23, 20, 27, 24); bell.close(); c.drawPath(bell, paint);
                    c.drawArc(new RectF(12, 23, 20, 30), 0, 180, false, paint); line(c, 16, 2, 16, 4); break;
                }
                case "plus": line(c, 16, 5, 16, 27); line(c, 5, 16, 27, 16); break;
                case "check": line(c, 6, 16, 13, 23, 27, 8); break;
                // Switches to fill for the triangle; the reset at the top of draw puts stroke back
                // for the next call.
                case "play": { paint.setStyle(Paint.Style.FILL); Path p = new Path(); p.moveTo(7, 3); p.lineTo(28, 16); p.lineTo(7, 29); p.close(); c.drawPath(p, paint); break; }
                case "info": c.drawCircle(16, 16, 13, paint); line(c, 16, 14, 16, 23); c.drawCircle(16, 8, 1, paint); break;
                case "arrow": line(c, 12, 6, 22, 16, 12, 26); break;
                // Same screen and antenna as tvplay, without the play triangle.
                case "tv": c.drawRoundRect(new RectF(3, 10, 29, 29), 3, 3, paint); line(c, 9, 3, 16, 9, 23, 3); break;
                case "headphones":
                    c.drawArc(new RectF(5, 4, 27, 27), 180, 180, false, paint);
                    line(c, 5, 16, 5, 24, 10, 24, 10, 17); line(c, 27, 16, 27, 24, 22, 24, 22, 17); break;
                case "gift":
                    c.drawRoundRect(new RectF(5, 11, 27, 28), 2, 2, paint); line(c, 5, 16, 27, 16); line(c, 16, 11, 16, 28);
                    c.drawRoundRect(new RectF(4, 7, 28, 13), 2, 2, paint);
                    line(c, 16, 7, 12, 3, 8, 4, 9, 8, 16, 8, 23, 4, 24, 8, 20, 9, 16, 7); break;
                case "qr": {
                    int[][] corners = {{3, 3}, {20, 3}, {3, 20}};
                    for (int[] xy : corners) { c.drawRect(xy[0], xy[1], xy[0] + 9, xy[1] + 9, paint); c.drawRect(xy[0] + 3, xy[1] + 3, xy[0] + 6, xy[1] + 6, paint); }
                    line(c, 20, 20, 25, 20, 25, 25, 30, 25); line(c, 20, 25, 20, 30, 25, 30); line(c, 29, 17, 29, 20); break;
                }
                case "popcorn":
                    line(c, 4, 12, 28, 12, 25, 29, 7, 29, 4, 12); line(c, 12, 15, 13, 26); line(c, 20, 15, 19, 26);
                    c.drawArc(new RectF(4, 5, 13, 15), 145, 210, false, paint); c.drawArc(new RectF(10, 2, 21, 13), 180, 180, false, paint);
                    c.drawArc(new RectF(19, 5, 28, 15), 205, 192, false, paint); break;
                case "movie-reel":
                    c.drawCircle(16, 16, 13, paint);
                    // Four holes at radius 7, spaced every 90 degrees, land at (23,16), (16,23),
                    // (9,16) and (16,9).
                    for (int i = 0; i < 4; i++) { double a = Math.PI * i / 2; c.drawCircle(16 + (float) Math.cos(a) * 7, 16 + (float) Math.sin(a) * 7, 2.5f, paint); }
                    c.drawCircle(16, 16, 1, paint); line(c, 23, 26, 30, 29); break;
                case "film":
                    c.drawRoundRect(new RectF(3, 12, 29, 29), 2, 2, paint);
                    line(c, 3, 12, 2, 5, 27, 1, 29, 9, 3, 12); line(c, 8, 4, 12, 10); line(c, 18, 3, 22, 9);
                    line(c, 12, 17, 21, 21, 12, 25, 12, 17); break;
                case "layers": line(c, 2, 10, 16, 3, 30, 10, 16, 17, 2, 10); line(c, 2, 17, 16, 24, 30, 17); line(c, 2, 23, 16, 30, 30, 23); break;
                case "game":
                    c.drawRoundRect(new RectF(2, 7, 30, 27), 8, 8, paint); line(c, 8, 13, 8, 21); line(c, 4, 17, 12, 17);
                    c.drawCircle(22, 13, 1, paint); c.drawCircle(26, 19, 1, paint); break;
                case "kids":
                    c.drawCircle(6, 6, 4, paint); c.drawCircle(26, 6, 4, paint); c.drawCircle(16, 17, 13, paint);
                    c.drawCircle(11, 14, 1, paint); c.drawCircle(21, 14, 1, paint); c.drawArc(new RectF(10, 17, 22, 25), 0, 180, false, paint); break;
                case "epg":
                    // Three rows at y 8, 16 and 24, each made of a dot and a line.
                    for (int y = 8; y <= 24; y += 8) { c.drawCircle(6, y, 1.5f, paint); line(c, 11, y, 28, y); }
                    break;
                case "subtitles":
                    c.drawRoundRect(new RectF(2, 6, 30, 26), 3, 3, paint);
                    c.drawArc(new RectF(7, 11, 14, 21), 55, 250, false, paint); c.drawArc(new RectF(18, 11, 25, 21), 55, 250, false, paint); break;
                case "audio": {
                    paint.setStyle(Paint.Style.FILL); Path p = new Path();
                    p.moveTo(4, 13); p.lineTo(10, 13); p.lineTo(18, 6); p.lineTo(18, 26); p.lineTo(10, 19); p.lineTo(4, 19); p.close(); c.drawPath(p, paint);
                    // Goes back to stroke within the same case so the arc after the filled speaker
                    // is an outline. The arc starts at -55 and sweeps 110, so it is centred on the
                    // right side.
                    paint.setStyle(Paint.Style.STROKE); c.drawArc(new RectF(15, 8, 29, 24), -55, 110, false, paint); break;
                }
                case "cup":
                    line(c, 8, 3, 24, 3, 24, 14, 20, 21, 12, 21, 8, 14, 8, 3);
                    line(c, 8, 6, 2, 6, 2, 15, 10, 17); line(c, 24, 6, 30, 6, 30, 15, 22, 17);
                    line(c, 16, 21, 16, 28); line(c, 8, 29, 24, 29); break;
                case "star": {
                    Path star = new Path();
                    for (int i = 0; i < 10; i++) {
                        double a = -Math.PI / 2 + Math.PI * i / 5;
                        // Ten vertices 36 degrees apart, starting at -90 degrees, which points
                        // straight up because canvas y grows downward. Even i use radius 14 and
                        // odd i use 6, so i = 0 lands at (16, 2) and the path alternates between
                        // point and notch.
                        float r = i % 2 == 0 ? 14 : 6, x = 16 + (float) Math.cos(a) * r, y = 16 + (float) Math.sin(a) * r;
                        if (i == 0) star.moveTo(x, y); else star.lineTo(x, y);
                    }
                    star.close(); c.drawPath(star, paint); break;
                }
                case "footballer":
                    paint.setStyle(Paint.Style.FILL);
                    // Fills the shared static path and a ball circle in the icon colour, then
                    // strokes a small outline over the ball in a fixed dark colour. That colour
                    // stays on the paint only until the next draw resets it.
                    c.drawPath(FOOTBALLER, paint); c.drawCircle(28, 21, 3.1f, paint);
                    paint.setColor(0xff132235); line(c, 26.5f, 20.8f, 27.6f, 19.6f, 29, 20, 29.3f, 21.6f, 27.6f, 22.2f, 26.5f, 20.8f);
                    break;
                case "calendar":
                    c.drawRoundRect(new RectF(4, 6, 28, 29), 2, 2, paint); line(c, 4, 13, 28, 13); line(c, 10, 2, 10, 9); line(c, 23, 2, 23, 9); break;
                case "document":
                    c.drawRoundRect(new RectF(7, 3, 25, 29), 2, 2, paint); line(c, 11, 10, 21, 10); line(c, 11, 16, 21, 16); line(c, 11, 22, 18, 22); break;
                case "screen": c.drawRoundRect(new RectF(3, 5, 29, 23), 2, 2, paint); line(c, 16, 23, 16, 28); line(c, 10, 29, 22, 29); break;
                // Both arcs start at 224 and sweep 92 degrees, so they are centred on 270, which
                // is straight up, above the dot.
                case "wifi": c.drawArc(new RectF(0, 6, 32, 32), 224, 92, false, paint); c.drawArc(new RectF(6, 13, 26, 33), 224, 92, false, paint); c.drawCircle(16, 26, 1.8f, paint); break;
                case "sort": line(c, 4, 6, 28, 6); line(c, 4, 16, 22, 16); line(c, 4, 26, 16, 26); break;
                case "back": line(c, 21, 5, 10, 16, 21, 27); line(c, 10, 16, 29, 16); break;
                case "explore": c.drawCircle(16, 16, 13, paint); line(c, 22, 9, 18, 19, 9, 23, 13, 13, 22, 9); break;
                case "heart": {
                    Path h = new Path(); h.moveTo(16, 28); h.cubicTo(-8, 12, 4, -3, 16, 9); h.cubicTo(28, -3, 40, 12, 16, 28); c.drawPath(h, paint); break;
                }
                case "clock": c.drawCircle(16, 16, 13, paint); line(c, 16, 7, 16, 17, 23, 21); break;
                case "swap": line(c, 5, 10, 27, 10, 21, 4); line(c, 27, 10, 21, 16); line(c, 27, 22, 5, 22, 11, 16); line(c, 5, 22, 11, 28); break;
                case "trash": c.drawRoundRect(new RectF(8, 8, 24, 28), 2, 2, paint); line(c, 5, 8, 27, 8); line(c, 12, 4, 20, 4); line(c, 13, 12, 13, 24); line(c, 19, 12, 19, 24); break;
                // The arc leaves a 75-degree gap between 320 and 35 degrees, and the arrowhead is
                // drawn near the upper end of that gap.
                case "refresh": c.drawArc(new RectF(5, 5, 27, 27), 35, 285, false, paint); line(c, 26, 5, 27, 13, 19, 11); break;
                case "pause":
                    paint.setStyle(Paint.Style.FILL); c.drawRect(7,4,13,28,paint); c.drawRect(19,4,25,28,paint); break;
                case "next":
                    // A filled triangle plus a bar on the right. The previous icon mirrors it with
                    // every x replaced by 32 minus x, so the bar at 25 to 28 becomes 4 to 7.
                    paint.setStyle(Paint.Style.FILL); Path n=new Path(); n.moveTo(5,5); n.lineTo(23,16); n.lineTo(5,27); n.close(); c.drawPath(n,paint); c.drawRect(25,5,28,27,paint); break;
                case "previous":
                    paint.setStyle(Paint.Style.FILL); Path pr=new Path(); pr.moveTo(27,5); pr.lineTo(9,16); pr.lineTo(27,27); pr.close(); c.drawPath(pr,paint); c.drawRect(4,5,7,27,paint); break;
                case "chevron-up": line(c,6,21,16,11,26,21); break;
                case "chevron-down": line(c,6,11,16,21,26,11); break;
                case "fit": line(c,12,5,5,5,5,12); line(c,20,5,27,5,27,12); line(c,5,20,5,27,12,27); line(c,20,27,27,27,27,20); break;
                case "window": c.drawRect(3,6,29,26,paint); c.drawRect(17,9,26,17,paint); break;
                // Ignores the color field and fills a rounded rectangle and a triangle in two
                // fixed colours, which stay on the paint only until the next draw resets it.
                case "youtube": paint.setStyle(Paint.Style.FILL); paint.setColor(0xffff0033); c.drawRoundRect(new RectF(0,4,32,28),6,6,paint); paint.setColor(0xffffffff); Path yt=new Path(); yt.moveTo(13,10); yt.lineTo(23,16); yt.lineTo(13,22); yt.close(); c.drawPath(yt,paint); break;
                case "trending": line(c,3,27,12,17,19,20,29,5); line(c,21,5,29,5,29,13); break;
                case "bookmark": line(c,7,3,25,3,25,29,16,22,7,29,7,3); break;
                case "anime": c.drawArc(new RectF(3,3,29,29),40,310,false,paint); c.drawArc(new RectF(9,7,25,25),20,300,false,paint); line(c,22,25,29,29); break;
                // Any name without a case, including a misspelt one, draws a plain circle instead
                // of failing.
                default: c.drawCircle(16, 16, 11, paint);
            }
            // Undoes the translate and scale so later drawing on the same canvas is unaffected;
            // every case ends in break, so it reaches this call.
            c.restore();
        }
        /**
         * getOpacity reports TRANSLUCENT because only the shapes are painted and the rest of the
         * bounds stays transparent.
         */
        @Override public void setAlpha(int a) {} @Override public void setColorFilter(ColorFilter cf) {} @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }


    /**
     * Static and shared by every Icon; the footballer case fills it under the same 32-unit grid
     * transform as the other shapes.
     */
    private static final Path FOOTBALLER = new Path();
}
