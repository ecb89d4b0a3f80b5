/*
 * Lets a host report whether shadows are on and accept a background and padding.
 */
package app.ui.shadow;

import android.graphics.drawable.Drawable;

public interface ShadowCallback {
    boolean isShadowEnabled();
    void setBackground(Drawable drawable);
    void setPadding(int left, int top, int right, int bottom);
}
