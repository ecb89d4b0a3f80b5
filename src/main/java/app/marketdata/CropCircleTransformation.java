/*
 * Picasso transformation that crops a bitmap to its centred square and paints it as an
 * anti-aliased circle on a new transparent ARGB_8888 bitmap, recycling the input.
 * transformDrawable sends a copy of a BitmapDrawable's bitmap through the same path, so the
 * drawable's own bitmap is not recycled.
 */
package app.marketdata;

import com.squareup.picasso.Transformation;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.zenvira.library.Log;

public class CropCircleTransformation implements Transformation {


    @Override
    public Bitmap transform(Bitmap source) {
        if (source == null)
            return null;

        if (source.isRecycled()) {
            Log.e("CircleTransformation", "CircleTransformation error: Bitmap source has been recycled!");
            return null;
        }

        // The square's side is the shorter edge, and x and y are the offsets that centre it. For
        // example, a 300x200 source gives size 200, x 50 and y 0.
        int size = Math.min(source.getWidth(), source.getHeight());

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(squaredBitmap);
        Paint paint = new Paint();

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (x != 0 || y != 0) {
            // source isn't square, move viewport to center
            Matrix matrix = new Matrix();
            // Shifting the shader by -x,-y makes it sample the source from (x,y), so the circle
            // drawn over 0..size shows the central square.
            matrix.setTranslate(-x, -y);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        source.recycle();
        return squaredBitmap;
    }

    @Override
    public String key() {
        // A constant cache key is enough because the transform takes no parameters.
        return "CropCircleTransformation()";
    }

    public Bitmap transformDrawable(Drawable drawable) {
        if (drawable == null || !(drawable instanceof BitmapDrawable)) {
            Log.e("CircleTransformation", "CircleTransformation error: Drawable must be a BitmapDrawable.");
            return null;
        }
        Bitmap source = ((BitmapDrawable)drawable).getBitmap();
        if (source == null)
            return null;
        return this.transform(source.copy(Bitmap.Config.ARGB_8888, false));
    }
}
