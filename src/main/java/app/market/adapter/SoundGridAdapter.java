/*
 * Binds sound items to grid cells whose height is set from outside through setItemHeight, and
 * turns any position past the loaded data into a load-more cell. Binding maps each adapter
 * position to a data position, shows either the title and image or the load-more button, and loads
 * images at the current item height. The holder's load-more button shows its spinner and asks the
 * adapter for the next page; a later rebind shows the spinner or the label depending on isLoading.
 */
package app.market.adapter;

import com.zenvira.whitenoise.market.R;
import app.market.MarketUtils;

import app.marketdata.MarketJsonParser;
import app.marketdata.PicassoHelper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.adapters.BaseRecyclerAdapter;
import com.zenvira.whitenoise.market.WebClient.MarketClient;

import app.datacollection.PageLoader;
import app.datacollection.PagedAdapter;

import org.json.JSONObject;

public class SoundGridAdapter extends PagedAdapter<JSONObject> {

    /**
     * Set while attached and cleared on detach, so it is null whenever the adapter is not in a
     * RecyclerView.
     */
    protected RecyclerView recyclerView;
    private RecyclerView.LayoutParams itemLayoutParams;
    /**
     * Zero until setItemHeight runs; it is used as both the width and height requested for each
     * image load.
     */
    private int itemHeight = 0;

    public SoundGridAdapter(Context context, PageLoader loader) {
        super(context, loader);
    }

    /**
     * One less than the page size, so 59 for the grid's page size of 60.
     */
    @Override
    public int getInitialPageSize() {
        return getPageSize() - 1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    /**
     * A non-positive height falls back to 100 density-scaled pixels. One LayoutParams object is
     * shared by every cell, and notifyDataSetChanged rebinds all rows so cells already on screen
     * take the new height.
     */
    public void setItemHeight(int height) {
        if (height <= 0) {
            height = (int) Utils.getPixelsForDensity(mContext, 100);
        }
        itemHeight = height;
        itemLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(BaseRecyclerAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        GridViewHolder gridHolder = (GridViewHolder) holder;
        // Before the first setItemHeight a cell keeps the height from its inflated layout.
        if (itemLayoutParams != null) {
            gridHolder.mRootView.setLayoutParams(itemLayoutParams);
        }

        position = toDataPosition(position);
        JSONObject item = getItem(position);
        // A null item or a position at or past the data count marks the load-more cell; its
        // spinner follows isLoading, so a rebind during a fetch keeps showing progress.
        if (item == null || position >= getDataCount()) {
            gridHolder.contentContainer.setVisibility(View.GONE);
            gridHolder.loadMoreButton.setVisibility(View.VISIBLE);

            if (isLoading()) {
                gridHolder.showProgress();
            } else {
                gridHolder.hideProgress();
            }
            return;
        } else {
            // Visibility is set both ways because a recycled holder may have last shown the
            // load-more cell.
            gridHolder.contentContainer.setVisibility(View.VISIBLE);
            gridHolder.loadMoreButton.setVisibility(View.GONE);
        }

        String imageUrl = MarketJsonParser.getImageUrl(item);
        String title = MarketJsonParser.getLabelOrSoundLabel(item);
        gridHolder.titleText.setText(title);

        if (MarketUtils.isTablet(mContext)) {
            gridHolder.titleText.setTextSize(16);
        }

        if (imageUrl != null && imageUrl.length() > 0) {
            // The URL is stored in the view's tag before loading, and the request is skipped when
            // needsReload returns false.
            if (PicassoHelper.needsReload(gridHolder.iconView, imageUrl)) {
                gridHolder.iconView.setTag(imageUrl);
                MarketClient.getInstance(mContext).loadImage(imageUrl, itemHeight, itemHeight, -1, 0, R.drawable.ic_image_sound_placeholder, 0, gridHolder.iconView);
            }
        } else {
            gridHolder.iconView.setTag(null);
            gridHolder.iconView.setImageResource(R.drawable.ic_image_sound_placeholder);
        }
    }

    @Override
    public BaseRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_sound_grid, parent, false);
        return new GridViewHolder(view);
    }

    protected class GridViewHolder extends BaseRecyclerAdapter.ViewHolder {

        ViewGroup contentContainer;
        TextView titleText;
        ImageView iconView;
        ViewGroup loadMoreButton;
        TextView loadMoreText;
        ProgressBar progressBar;

        GridViewHolder(View view) {
            super(view);

            contentContainer = mRootView.findViewById(R.id.item_container);
            loadMoreButton = mRootView.findViewById(R.id.item_load_more);
            titleText = mRootView.findViewById(R.id.title);
            iconView = mRootView.findViewById(R.id.icon);
            loadMoreText = mRootView.findViewById(R.id.item_load_more_text);
            progressBar = mRootView.findViewById(R.id.item_load_more_progress);

            // Tapping shows the spinner at once, then asks the enclosing adapter for the next
            // page.
            loadMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgress();
                    requestNextPage();
                }
            });
        }

        void hideProgress() {
            loadMoreText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        void showProgress() {
            loadMoreText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
