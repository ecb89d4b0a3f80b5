package ids;

import com.zenvira.whitenoise.market.R;

/**
 * Holds a view id resource.
 */
public final class ViewIds {

    /**
     * Set once in the static initializer and final afterwards.
     */
    public static final int resourceId;

    static {
        resourceId = R.id.view_id_full_tracksList;
    }
}
