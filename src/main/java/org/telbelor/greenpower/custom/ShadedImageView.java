/*
 * Image view that overlays ShadeDrawer decorations after its normal drawing and passes the drawer
 * its size on every layout change.
 */
package org.telbelor.greenpower.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ShadedImageView extends ImageView {

    private boolean lineBottom;
    private boolean lineTop;
    private boolean shadedCornerTop;
    private boolean shadedCornerBottom;
    private boolean triangle;
    private ShadeDrawer shadeDrawer;

    public ShadedImageView(Context context) {
		this(context, null);
	}

	public ShadedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    public ShadedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Each custom-namespace attribute defaults to true when absent from the XML. With no
        // attribute set at all, as when built from code, every flag stays false and nothing is
        // drawn.
        if (attrs != null) {
            String schema = "http://batterysaverapp.com/schemas";
            lineBottom = attrs.getAttributeBooleanValue(schema, "lineBottom", true);
            lineTop = attrs.getAttributeBooleanValue(schema, "lineTop", true);
            shadedCornerTop = attrs.getAttributeBooleanValue(schema, "shadedCornerTop", true);
            shadedCornerBottom = attrs.getAttributeBooleanValue(schema, "shadedCornerBottom", true);
            triangle = attrs.getAttributeBooleanValue(schema, "triangle", true);
        }
        // Built once per view; its bitmaps are shared with every other ShadeDrawer.
        shadeDrawer = new ShadeDrawer(context, lineTop, lineBottom, shadedCornerTop, triangle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super runs first, so the decorations land on top of the image.
        super.onDraw(canvas);
        shadeDrawer.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        shadeDrawer.setSize(w, h);
    }
}
