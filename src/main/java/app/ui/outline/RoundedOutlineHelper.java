/*
 * Clips a View to a rounded-rectangle outline derived from the inherited shape and bounds.
 * updateOutline recomputes the corner radius and then decides whether the outline can clip. It can
 * when the shape is a plain round rect, or when one side is square and can be hidden by enlarging
 * the bounds. When neither holds, or forceClip is set, clipping to the outline is turned off and
 * the view is invalidated so the default clip is used instead.
 */
package app.ui.outline;

import android.graphics.Outline;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.android.material.shape.ShapeAppearanceModel;

class RoundedOutlineHelper extends OutlineHelper {
    RoundedOutlineHelper(View view) {
        installOutlineProvider(view);
    }

    /**
     * Set by updateOutline when the outline provider can express the shape, and read by
     * shouldUseDefaultClip.
     */
    private boolean clipApplied = false;
    /**
     * Radius passed to setRoundRect. It starts as the default corner size and is replaced by the
     * shared opposite radius in applyAsymmetricCorners.
     */
    private float cornerRadius = 0f;

    private float computeCornerRadius() {
        if (shape != null && bounds != null)
            return shape.defaultCornerSize.getCornerSize(bounds);
        return 0;
    }

    private void installOutlineProvider(View view) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Leaves the outline empty when there is no shape or the bounds have no area.
                if (shape == null || bounds.isEmpty())
                    return;
                outline.setRoundRect(
                        (int) bounds.left,
                        (int) bounds.top,
                        (int) bounds.right,
                        (int) bounds.bottom,
                        cornerRadius
                );
            }
        });
    }

    private boolean canUseRoundRect() {
        if (bounds.isEmpty())
            return false;
        if (shape != null) {
            return shape.isRoundRect(bounds);
        }
        return false;
    }

    // When one side has two square corners and the opposite pair shares a radius,
    // grow the bounds past that side so a single round rect clips correctly.
    private boolean applyAsymmetricCorners() {
        // Only shapes that are not already a plain round rect, and whose four corners are all
        // RoundedCornerTreatment, are tried here.
        if (bounds.isEmpty() || shape == null || !allowAsymmetric || shape.isRoundRect(bounds) || !allCornersRounded(shape))
            return false;
        // Each corner size is resolved against the current bounds, so relative sizes become
        // pixels.
        float tl = shape.getTopLeftCornerSize().getCornerSize(bounds);
        float tr = shape.getTopRightCornerSize().getCornerSize(bounds);
        float bl = shape.getBottomLeftCornerSize().getCornerSize(bounds);
        float br = shape.getBottomRightCornerSize().getCornerSize(bounds);
//left side square
        if (tl == 0 && bl == 0 && tr == br) {
            // Moving the left edge out by the radius pushes the left rounded corners outside the
            // view, so the visible left side stays square. For example, bounds 0..100 with tr = br
            // = 16 become -16..100 with radius 16.
            bounds.set(bounds.left - tr, bounds.top, bounds.right, bounds.bottom);
            cornerRadius = tr;
            return true;
//top side square
        } else if (tl == 0 && tr == 0 && bl == br) {
            bounds.set(bounds.left, bounds.top - bl, bounds.right, bounds.bottom);
            cornerRadius = bl;
            return true;
//right side square
        } else if (tr == 0 && br == 0 && tl == bl) {
            bounds.set(bounds.left, bounds.top, bounds.right + tl, bounds.bottom);
            cornerRadius = tl;
            return true;
//bottom side square
        } else if (bl == 0 && br == 0 && tl == tr) {
            bounds.set(bounds.left, bounds.top, bounds.right, bounds.bottom + tl);
            cornerRadius = tl;
            return true;
        }
        return false;
    }

    private static boolean allCornersRounded(ShapeAppearanceModel shape) {
        return shape.getTopLeftCorner() instanceof RoundedCornerTreatment &&
                shape.getTopRightCorner() instanceof RoundedCornerTreatment &&
                shape.getBottomLeftCorner() instanceof RoundedCornerTreatment &&
                shape.getBottomRightCorner() instanceof RoundedCornerTreatment;
    }

    @Override
    void updateOutline(View view) {
        cornerRadius = computeCornerRadius();
        // applyAsymmetricCorners runs only when canUseRoundRect fails, and it may enlarge bounds
        // and overwrite cornerRadius for the outline provider.
        clipApplied = canUseRoundRect() || applyAsymmetricCorners();

        view.setClipToOutline(!shouldUseDefaultClip());

        if (shouldUseDefaultClip())
            view.invalidate();
        else
            view.invalidateOutline();
    }

    @Override
    boolean shouldUseDefaultClip() {
        return !clipApplied || forceClip;
    }
}
