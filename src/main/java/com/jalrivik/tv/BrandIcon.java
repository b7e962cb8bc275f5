/*
 * Draws one of two vector brand marks on a 40x40 design grid scaled to its bounds. Static helpers
 * attach the mark to a TextView as its left compound drawable and set the matching label and
 * content description. The boolean given at construction picks which mark is drawn.
 */
package com.jalrivik.tv;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

public final class BrandIcon extends Drawable {
    private final boolean video; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private int alpha = 255;
    /**
     * Sets bounds at once because setCompoundDrawables uses the drawable's existing bounds.
     */
    public BrandIcon(boolean video, int size) { this.video = video; setBounds(0,0,size,size); }
    /**
     * Scale maps 40 units to the bounds, so 60 px bounds give 1.5; a layer at the icon's alpha,
     * restored at the end, keeps the transform off the caller's canvas and fades the opaque colors
     * together. The video mark is a red rounded rectangle with a white triangle; the other is a
     * green circle with three strokes that move down 7 units and thin from 3.8 to 2.6.
     */
    @Override public void draw(Canvas canvas) { canvas.saveLayerAlpha(null,alpha); canvas.translate(getBounds().left,getBounds().top); canvas.scale(getBounds().width()/40f,getBounds().height()/40f); paint.setStyle(Paint.Style.FILL); if(video){paint.setColor(0xFFFF0033); canvas.drawRoundRect(new RectF(0,6,40,34),8,8,paint); paint.setColor(0xFFFFFFFF); Path p=new Path(); p.moveTo(16,12); p.lineTo(29,20); p.lineTo(16,28); p.close(); canvas.drawPath(p,paint);} else {paint.setColor(0xFF1ED760); canvas.drawCircle(20,20,20,paint); paint.setColor(0xFF06110A); paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); for(int i=0;i<3;i++){paint.setStrokeWidth(3.8f-i*.6f); Path p=new Path(); p.moveTo(9+i,13+i*7); p.cubicTo(15,10+i*7,25,11+i*7,31-i,15+i*7); canvas.drawPath(p,paint);} } canvas.restore(); }
    /**
     * Uses the smaller ratio to a 960x540 reference: 1920x1080 gives 2, so a 60 px icon and 16 px
     * padding.
     */
    private static void apply(TextView v, boolean video){ float s=Math.min(v.getResources().getDisplayMetrics().widthPixels/960f,v.getResources().getDisplayMetrics().heightPixels/540f); v.setCompoundDrawables(new BrandIcon(video,Math.round(30*s)),null,null,null); v.setCompoundDrawablePadding(Math.round(8*s)); v.setText(video?"YouTube":"Spotify"); v.setContentDescription(video?"YouTube Premium":"Spotify — músicas"); }
    public static void youtube(TextView v){apply(v,true);}
    public static void spotify(TextView v){apply(v,false);}
    /**
     * TRANSLUCENT because the marks leave corners of the bounds unpainted; the alpha is kept for the
     * layer that draw opens, the color filter goes on the shared paint, and invalidateSelf redraws.
     */
    @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;} @Override public void setAlpha(int a){alpha=a;invalidateSelf();} @Override public void setColorFilter(ColorFilter f){paint.setColorFilter(f);invalidateSelf();}
}
