/*
 * Paints soft shadow pieces on a Canvas, each placed by the caller's matrix. Corner wedges are
 * filled with a radial gradient and straight edges with a vertical linear gradient. setBaseColor
 * derives three alpha levels of one color, and both gradients use them. The static stop and color
 * arrays are shared by every instance and refilled on each draw call. The oval and bounds passed
 * in are changed in place.
 */
package app.ui.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowRenderer {

    /**
     * Stops 0 and 3 stay fixed; drawCorner rewrites stops 1 and 2 for each corner.
     */
    private static final float[] radialStops = new float[]{0, 0, 0.5f, 1};
    private static final float[] linearStops = new float[]{0, 0.5f, 1};
    private static final int[] radialColors = new int[4];
    private static final int[] linearColors = new int[3];

    private int midColor;
    private int softColor;
    private int transparentColor;

    private final Path arcPath = new Path();
    private final Paint clipPaint = new Paint();
    private final Paint fillPaint = new Paint();
    private final Paint radialPaint;
    private final Paint linearPaint;

    public ShadowRenderer() {
        this(Color.BLACK);
    }

    public ShadowRenderer(int shadowColor) {

        setBaseColor(shadowColor);

        clipPaint.setColor(Color.TRANSPARENT);

        radialPaint = new Paint(Paint.DITHER_FLAG);
        radialPaint.setStyle(Paint.Style.FILL);

        linearPaint = new Paint(radialPaint);
    }

    /**
     * A negative sweep draws inside the oval, darkest at its edge and fading inward. Otherwise the
     * oval is grown by shadowSize on every side and the wedge of the original oval is clipped out.
     * The shadow then lies only outside the original edge, darkest there.
     */
    public void drawCorner(Canvas dst, Matrix matrix, RectF oval, int shadowSize, float startAngle, float sweepAngle) {
        boolean drawShadowInsideBounds = sweepAngle < 0;

        Path path = arcPath;
        if (drawShadowInsideBounds) {
            radialColors[0] = Color.TRANSPARENT;
            radialColors[1] = transparentColor;
            radialColors[2] = softColor;
            radialColors[3] = midColor;
        } else {
            path.rewind();
            path.moveTo(oval.centerX(), oval.centerY());
            path.arcTo(oval, startAngle, sweepAngle);
            path.close();

            oval.inset(-shadowSize, -shadowSize);

            radialColors[0] = Color.TRANSPARENT;
            radialColors[1] = midColor;
            radialColors[2] = softColor;
            radialColors[3] = transparentColor;
        }

        float radiusInnerEdge = oval.width() / 2;
        if (radiusInnerEdge <= 0) {
            return;
        }

        // The inner stop falls where the original edge sits on the gradient radius. For example, a
        // grown width of 40 with shadowSize 10 gives radius 20 and stops 0.5 and 0.75.
        float startRatio = 1f - shadowSize / radiusInnerEdge;
        radialStops[1] = startRatio;
        radialStops[2] = (1 - startRatio) / 2 + startRatio;

        RadialGradient shader = new RadialGradient(
                oval.centerX(),
                oval.centerY(),
                radiusInnerEdge,
                radialColors,
                radialStops,
                Shader.TileMode.CLAMP);
        radialPaint.setShader(shader);
        dst.save();
        dst.concat(matrix);

        // Scale y so the circular gradient follows the oval's aspect ratio
        float scaleY = oval.height() / oval.width();
        dst.scale(1, scaleY);

        if (!drawShadowInsideBounds) {
            dst.clipPath(path, Region.Op.DIFFERENCE);
            dst.drawPath(path, clipPaint);
        }

        dst.drawArc(oval, startAngle, sweepAngle, true, radialPaint);

        dst.restore();
    }

    /**
     * Extends the rectangle upward by shadowSize and leaves its bottom unchanged, so top 0, bottom
     * 20, size 5 becomes top -5, bottom 20. The gradient runs from clear at the top to midColor at
     * the bottom.
     */
    public void drawEdge(Canvas dst, Matrix matrix, RectF bounds, int shadowSize) {
        bounds.bottom += shadowSize;
        bounds.offset(0, -shadowSize);
        linearColors[0] = transparentColor;
        linearColors[1] = softColor;
        linearColors[2] = midColor;
        final LinearGradient shader = new LinearGradient(
                bounds.left,
                bounds.top,
                bounds.left,
                bounds.bottom,
                linearColors,
                linearStops,
                Shader.TileMode.CLAMP);
        linearPaint.setShader(shader);
        dst.save();
        dst.concat(matrix);
        dst.drawRect(bounds, linearPaint);
        dst.restore();
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    /**
     * Keeps the color's RGB and sets alphas 0x44, 0x14 and 0. fillPaint changes at once, and the
     * gradients pick up the new values on the next draw call.
     */
    public void setBaseColor(int color) {
        midColor = ColorUtils.setAlphaComponent(color, 0x44);
        softColor = ColorUtils.setAlphaComponent(color, 0x14);
        transparentColor = ColorUtils.setAlphaComponent(color, 0x00);
        fillPaint.setColor(midColor);
    }
}
