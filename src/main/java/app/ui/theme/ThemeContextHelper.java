/*
 * Builds the context a view should inflate with when its materialThemeOverlay attribute names a
 * style, by wrapping the given context in a ContextThemeWrapper for that overlay. The view's own
 * theme attribute, if set, is then applied on top and wins over the overlay. Without an overlay
 * the context is returned unchanged.
 */
package app.ui.theme;

import com.zenvira.whitenoise.market.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

public class ThemeContextHelper {
    private static final int[] THEME_ATTRS = new int[]{android.R.attr.theme, R.attr.theme};
    private static final int[] STYLE_ATTRS = new int[]{R.attr.materialThemeOverlay};

    // Prefers android:theme and falls back to the app's own theme attribute.
    private static int resolveThemeStyle(Context context, AttributeSet attrs) {
        // getResourceId returns 0 when an attribute is absent, and the fallback depends on that.
        TypedArray ta = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        int theme = ta.getResourceId(0, 0);
        int appTheme = ta.getResourceId(1, 0);
        ta.recycle();
        return theme != 0 ? theme : appTheme;
    }

    private static int readStyleAttr(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The default style attribute and resource are searched too, so an overlay that comes from
        // a style is also found.
        TypedArray ta = context.obtainStyledAttributes(attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
        int styleRes = ta.getResourceId(0, 0);
        ta.recycle();
        return styleRes;
    }

    public static Context wrapContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleRes = readStyleAttr(context, attrs, defStyleAttr, defStyleRes);
        // Wrapping is skipped when the context is already a wrapper for this same overlay, which
        // avoids a second layer.
        boolean alreadyWrapped = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == styleRes;

        if (styleRes != 0 && !alreadyWrapped) {
            Context wrapped = new ContextThemeWrapper(context, styleRes);
            int themeStyle = resolveThemeStyle(context, attrs);
            if (themeStyle != 0) {
                // Passing force as true lets the view's theme override values the overlay set.
                wrapped.getTheme().applyStyle(themeStyle, true);
            }
            return wrapped;
        }
        return context;
    }
}
