/*
 * Backs a RecyclerView list that mixes two kinds of row: section headers that show plain text, and
 * category rows built from a JSON object. Each CategoryItem carries its own view type.
 * getItemViewType reports that type, and onCreateViewHolder uses it to inflate either the header
 * layout or the category layout. onBindViewHolder then casts the holder by the same type. Category
 * rows read their label, image URL and favorite state from the JSON, and their button reports
 * clicks to the single ItemClickListener. setItems replaces the whole item list at once.
 */
package app.category;

import app.marketdata.MarketJsonParser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenvira.library.views.adapters.BaseRecyclerAdapter;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.WebImageView;
import com.zenvira.whitenoise.market.WebClient.MarketFlags;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CategoryAdapter extends BaseRecyclerAdapter {

    /**
     * One list row. The JSON constructor makes a category row with type 0, and the text
     * constructor makes a header row with type 1. That type is what the adapter returns as the
     * row's view type.
     */
    public static class CategoryItem {
        public JSONObject json;
        public String text = "";
        public int type;

        public CategoryItem(JSONObject json) {
            this.json = json;
            this.type = 0;
        }

        public CategoryItem(String text) {
            this.text = text;
            this.type = 1;
        }
    }

    /**
     * Receives clicks on a category row's button only, not on the row itself; the holder passed in
     * exposes that row's JSON.
     */
    public interface ItemClickListener {
        void onItemClick(ItemViewHolder itemViewHolder);
    }

    public static class ItemViewHolder extends ViewHolder {
        ImageButton button;
        WebImageView image;
        /**
         * Set on every bind to the bound item's JSON, so a button click can be traced back to the
         * category shown in this recycled holder.
         */
        public JSONObject json;
        TextView title;

        ItemViewHolder(View view) {
            super(view);
            this.image = view.findViewById(R.id.image);
            this.title = view.findViewById(R.id.title);
            this.button = view.findViewById(R.id.button);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        TextView label;

        HeaderViewHolder(View view) {
            super(view);
            this.label = view.findViewById(R.id.title_header);
        }
    }

    private ItemClickListener itemClickListener;
    /**
     * The adapter's own copy of the rows; positions passed to getItem and getItemViewType index
     * into it.
     */
    private final ArrayList<CategoryItem> items = new ArrayList<>();

    public CategoryAdapter(Context context) {
        super(context);
    }

    /**
     * Forwards a button click to the listener if one is set. The view argument is not passed on,
     * and with no listener the click is dropped.
     */
    private void dispatchItemClick(ItemViewHolder itemViewHolder, View view) {
        if (this.itemClickListener != null) {
            this.itemClickListener.onItemClick(itemViewHolder);
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getItemCount() - 1, as
     * ArrayList.get does.
     */
    @Override
    public CategoryItem getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return this.items.get(position).type;
    }

    /**
     * Copies the given rows into the adapter's own list, so later changes to the caller's list do
     * not show. A null argument clears the list. Every row is then redrawn in one pass.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<CategoryItem> list) {
        this.items.clear();
        if (list != null) {
            this.items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        // The holder's type was fixed when onCreateViewHolder made it from getItemViewType, so the
        // casts below match the item at this position.
        int itemViewType = viewHolder.getItemViewType();
        CategoryItem item = getItem(position);
        if (itemViewType == 1) {
            ((HeaderViewHolder) viewHolder).label.setText(item.text);
        } else if (itemViewType == 0) {
            final ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
            // A new listener is set on every bind because recycled holders are reused for other
            // rows. It captures this holder, whose json field is updated just below.
            itemViewHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CategoryAdapter.this.dispatchItemClick(itemViewHolder, view);
                }
            });
            itemViewHolder.json = item.json;
            // With null JSON the title, button and image are left as they are.
            if (itemViewHolder.json != null) {
                String tagLabel = MarketJsonParser.getLabel(itemViewHolder.json);
                String rawImageUrl = MarketJsonParser.getRawImageUrl(itemViewHolder.json);
                itemViewHolder.title.setText(tagLabel);
                MarketFlags flags = MarketFlags.getInstance(this.mContext);
                // The button icon follows the favorite state that MarketFlags reports for this
                // JSON, and the button is made visible on each bind.
                itemViewHolder.button.setImageDrawable(flags.getPlainIcon(flags.isFavorite(2, itemViewHolder.json)));
                itemViewHolder.button.setVisibility(View.VISIBLE);
                itemViewHolder.image.setDefaultImageResource(R.drawable.icon_sound_default);
                itemViewHolder.image.setImageWebUrl(rawImageUrl);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.mContext);
        // Type 1 gets the header layout; any other type, including 0, gets the category layout.
        if (viewType == 1) {
            return new HeaderViewHolder(inflater.inflate(R.layout.cell_category_header, viewGroup, false));
        }
        return new ItemViewHolder(inflater.inflate(R.layout.cell_category, viewGroup, false));
    }
}
