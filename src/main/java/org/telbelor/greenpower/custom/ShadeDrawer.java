/*
 * Paints decorations over a view, each switched on per instance: a fading top-left corner, a top
 * line, a bottom line and a bottom-right triangle. The bitmaps are static and built only by the
 * first constructor call, so every instance shares them and later color or dimension changes are
 * ignored. Owners must call setSize with the view size before draw.
 */
package org.telbelor.greenpower.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import org.telbelor.greenpower.R;

public final class ShadeDrawer {

	private String tag = getClass().getSimpleName();

    private static Bitmap shadowBitmap;
    private static Bitmap lineTopBitmap;
    private static Bitmap lineBottomBitmap;
    private static Bitmap triangleBitmap;
    private int width, height;
    private boolean lineBottomEnabled;
    private boolean lineTopEnabled;
    private boolean shadedCornerEnabled;
    private boolean triangleEnabled;
    private static int shadowRadius;

    public ShadeDrawer(Context context, boolean lineTopEnabled, boolean lineBottomEnabled, boolean shadedCornerEnabled, boolean triangleEnabled) {
        // Every constructor overwrites this, yet shadowBitmap keeps the size from the first call.
        // It must round to at least 1 px, or createBitmap throws.
        shadowRadius = Math.round(context.getResources().getDimension(R.dimen.shadowRadius));
        this.lineTopEnabled = lineTopEnabled;
        this.lineBottomEnabled = lineBottomEnabled;
        this.shadedCornerEnabled = shadedCornerEnabled;
        this.triangleEnabled = triangleEnabled;
        if (lineTopBitmap == null) {
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint rect = new Paint();
            rect.setColor(context.getResources().getColor(R.color.lineTopColor));
            canvas.drawLine(0, 0, 1, 0, rect);
            lineTopBitmap = bitmap;
        }
        if (lineBottomBitmap == null) {
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint rect = new Paint();
            rect.setColor(context.getResources().getColor(R.color.shadowColor));
            canvas.drawLine(0, 0, 1, 0, rect);
            lineBottomBitmap = bitmap;
        }
        if (shadowBitmap == null) {
            Bitmap bitmap = Bitmap.createBitmap(shadowRadius, shadowRadius, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint circle = new Paint();
            circle.setColor(context.getResources().getColor(R.color.shadowColor));

            // Centered on the bitmap's own corner, so only one quarter of the circle lands in it,
            // fading from opaque white to transparent at shadowRadius.
            circle.setShader(new RadialGradient(
                    0,
                    0,
                    shadowRadius,
                    0xFFFFFFFF,
                    0,
                    Shader.TileMode.CLAMP));

            canvas.drawCircle(0, 0, shadowRadius, circle);

            shadowBitmap = bitmap;
        }
        if (triangleBitmap == null) {
            triangleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.triangle);
        }
    }

    public final void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public final void draw(Canvas canvas) {
        Matrix matrix = new Matrix();
        if (shadowBitmap != null && shadedCornerEnabled) {
            canvas.drawBitmap(shadowBitmap, matrix, null);
        }

        // Stretches each 1x1 line bitmap to width by 2 px; with width 0, as when setSize was never
        // called, no line shows.
        matrix.setScale(width, 2f);
        if (lineTopBitmap != null && lineTopEnabled) {
            canvas.drawBitmap(lineTopBitmap, matrix, null);
        }
        if (lineBottomBitmap != null && lineBottomEnabled) {
            // Keeps the scale and moves down, so for height 100 the line covers rows 98 and 99.
            matrix.postTranslate(0, height - 2);
            canvas.drawBitmap(lineBottomBitmap, matrix, null);
        }
        if (triangleBitmap != null && triangleEnabled) {
            // Clears the stretch. For a 200x100 view and a 16x16 triangle, the image starts at
            // (174, 74), 10 px in from the corner.
            matrix.reset();
            matrix.postTranslate(width - triangleBitmap.getWidth() - 10, height - triangleBitmap.getHeight() - 10);
            canvas.drawBitmap(triangleBitmap, matrix, null);
        }
    }
}
