/*
 * Text view that draws ShadeDrawer decorations over its text and keeps the drawer's size in step
 * with its own.
 */
package org.telbelor.greenpower.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class ShadedTextView extends TextView {

	private String tag = getClass().getSimpleName();
    private boolean lineBottom;
    private boolean lineTop;
    private boolean shadedCornerTop;
    private boolean shadedCornerBottom;
    private boolean triangle;
    private ShadeDrawer shadeDrawer;

	public ShadedTextView(Context context) {
		this(context, null);
	}

	public ShadedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    public ShadedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Missing attributes default to true. Without any AttributeSet, as when created in code,
        // all flags remain false and the drawer paints nothing.
        if (attrs != null) {
            String schema = "http://batterysaverapp.com/schemas";
            lineBottom = attrs.getAttributeBooleanValue(schema, "lineBottom", true);
            lineTop = attrs.getAttributeBooleanValue(schema, "lineTop", true);
            shadedCornerTop = attrs.getAttributeBooleanValue(schema, "shadedCornerTop", true);
            shadedCornerBottom = attrs.getAttributeBooleanValue(schema, "shadedCornerBottom", true);
            triangle = attrs.getAttributeBooleanValue(schema, "triangle", true);
        }
        shadeDrawer = new ShadeDrawer(context, lineTop, lineBottom, shadedCornerTop, triangle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Called after super.onDraw, so the overlays cover the text rather than sit beneath it.
        shadeDrawer.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The drawer needs this size before its first draw; until then the lines and triangle are
        // placed in a 0x0 area.
        super.onSizeChanged(w, h, oldw, oldh);
        shadeDrawer.setSize(w, h);
    }

}
