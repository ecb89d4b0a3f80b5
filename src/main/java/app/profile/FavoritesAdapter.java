/*
 * Flattens a favorites JSON object into one list of rows for a RecyclerView: each section gets a
 * header row, followed by that section's entries or by a single placeholder row. setData rebuilds
 * the list from the "Tags", "Users" and "Sounds" arrays in that order. The view type, stable id
 * and binding calls all read rows from that same list by position. Every row uses one inflated
 * layout: the holder is reset, then its header, content and stats groups are shown according to
 * the row's viewType and kind. The kinds used are 1 sounds, 2 categories, 3 users and 4 the empty
 * placeholder.
 */
package app.profile;

import com.zenvira.whitenoise.market.R;
import app.market.MarketUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.zenvira.library.JsonHelper;
import com.zenvira.library.views.adapters.BaseRecyclerAdapter;
import com.zenvira.whitenoise.market.WebClient.WebImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoritesAdapter extends BaseRecyclerAdapter {
    private final LayoutInflater inflater;

    /**
     * Flat, ordered rows: adapter position N is index N here. The list is only ever rebuilt as a
     * whole by setData.
     */
    private final List<Item> items = new ArrayList<>();

    public FavoritesAdapter(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Appends one section. A null or empty title, or a null array, skips the section entirely,
     * header included. The parameter named items shadows the field, so the field is reached
     * through this.items.
     */
    private void addSection(String title, JSONArray items, int kind) {
        if (title == null || title.isEmpty()) return;
        if (items == null) return;

        // Add a header item
        this.items.add(new Item(title));

        // If no items to display, then we show an empty item
        if (items.length() == 0) {
            // The placeholder gets an empty object rather than null, and always takes kind 4
            // whatever the section's own kind is.
            JSONObject dummy = new JSONObject();
            this.items.add(new Item(dummy, 4));
        } else {
            // Add each item
            for (int i=0;i<items.length();i++) {
                // Entries for which the helper returns null are dropped without a placeholder. A
                // non-empty array whose entries all resolve to null therefore leaves only the
                // header.
                JSONObject item = JsonHelper.getJSONObjectFromArray(items, i);
                if (item != null) {
                    this.items.add(new Item(item, kind));
                }
            }
        }
    }

    /**
     * Clears and rebuilds every row, then signals a full refresh because positions can shift
     * anywhere. A null argument leaves the list empty. Example: with Tags empty and Sounds holding
     * two objects, the rows are the Categories header, one placeholder, the Sounds header and two
     * sound rows. A Users section appears in between only if the helper returns a non-null array
     * for "Users".
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setData(JSONObject favorites) {
        items.clear();

        if (favorites != null) {
            JSONArray tags = JsonHelper.getJSONArrayForKey("Tags", favorites);
            addSection("Categories", tags, 2);

            JSONArray users = JsonHelper.getJSONArrayForKey("Users", favorites);
            addSection("Users", users, 3);

            JSONArray sounds = JsonHelper.getJSONArrayForKey("Sounds", favorites);
            addSection("Sounds", sounds, 1);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Yields 0 for headers, 1 for every content row including the placeholder, and -1 when the
        // position has no row.
        Item item = (Item)getItem(position);
        if (item == null) return -1;

        return item.viewType;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end return null, and callers treat null as no row.
        if (position >= items.size()) return null;
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Stable ids come from the identifying field of each kind, hashed with String.hashCode:
     * "Value" for categories, "userId" for users, "Uid" for sounds. The row's position is used
     * when that field is empty, and also for headers and placeholders. These are the same fields
     * FavoritesFragment uses to open the tapped entry.
     */
    @Override
    public long getItemId(int index) {
        Item item = (Item)getItem(index);
        if (item == null) return -1;

        if (item.kind == 2) {
            String tag = JsonHelper.getString(item.json, "Value");
            return tag.isEmpty() ? index : tag.hashCode();
        } else if (item.kind == 3) {
            String userId = JsonHelper.getString(item.json, "userId");
            return userId.isEmpty() ? index : userId.hashCode();
        } else if (item.kind == 1) {
            String soundId = JsonHelper.getString(item.json, "Uid");
            return soundId.isEmpty() ? index : soundId.hashCode();
        }

        return index;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Reset first, because holders are recycled and the branches below only set what they
        // show. Without it, a holder that last showed a user could keep that user's stats on a
        // category row.
        super.onBindViewHolder(holder, position);

        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder)holder;
            itemHolder.reset();

            Item item = (Item)getItem(position);
            if (item == null) return;

            if (item.viewType == 0) {
                // Header rows are made non-clickable and disabled so they do not act like entries.
                itemHolder.mRootView.setClickable(false);
                itemHolder.mRootView.setEnabled(false);
                itemHolder.headerText.setText(item.text);
                itemHolder.headerGroup.setVisibility(View.VISIBLE);
                itemHolder.contentGroup.setVisibility(View.GONE);
                itemHolder.statsGroup.setVisibility(View.GONE);

            } else if (item.viewType == 1) {
                // These must be re-enabled and the gravity restored here, because a recycled
                // holder may last have been a header or the placeholder, which change these and
                // are not undone by reset.
                itemHolder.mRootView.setClickable(true);
                itemHolder.mRootView.setEnabled(true);
                itemHolder.titleText.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                itemHolder.headerText.setText(item.text);
                itemHolder.headerGroup.setVisibility(View.GONE);
                itemHolder.contentGroup.setVisibility(View.VISIBLE);
                itemHolder.iconView.setVisibility(View.VISIBLE);

                // Categories show a label and image but no stats, so their stats group stays
                // hidden from reset.
                if (item.kind == 2) {
                    // Render category item
                    String label = JsonHelper.getString(item.json, "Label");
                    itemHolder.titleText.setText(label);
                    String imageUrl = JsonHelper.getString(item.json, "ImageUrl");
                    itemHolder.avatarImage.setImageWebUrl(imageUrl);

                } else if (item.kind == 3) {
                    // Render user item
                    String label = JsonHelper.getString(item.json, "displayName");
                    itemHolder.titleText.setText(label);
                    String avatarUrl = JsonHelper.getString(item.json, "avatarUrl");
                    itemHolder.avatarImage.setImageFlags(1);
                    itemHolder.avatarImage.setImageWebUrl(avatarUrl);

                    // Show some stats for this user item
                    JSONObject stats = JsonHelper.getJSONObjectFrom(item.json, "stats");
                    if (stats.length() > 0) {
                        itemHolder.statsGroup.setVisibility(View.VISIBLE);
                        // Slots 1 to 4 show zen, myUploads, hearts and comments; bindStat picks
                        // the icon from the key name.
                        itemHolder.bindStat(1, stats, "zen");
                        itemHolder.bindStat(2, stats, "myUploads");
                        itemHolder.bindStat(3, stats, "hearts");
                        itemHolder.bindStat(4, stats, "comments");

                    }

                } else if (item.kind == 1) {
                    // Render sound item
                    String label = JsonHelper.getString(item.json, "Label");
                    itemHolder.titleText.setText(label);
                    String imageUrl = JsonHelper.getString(item.json, "ImageUrl");
                    itemHolder.avatarImage.setImageFlags(1);
                    itemHolder.avatarImage.setImageWebUrl(imageUrl);

                    // Sound stats fill the slots as Hearts, Comments, Downloads and Minutes. The
                    // icon match in bindStat ignores case, so these keys still get their icons.
                    JSONObject stats = JsonHelper.getJSONObjectFrom(item.json, "Stats");
                    if (stats.length() > 0) {
                        itemHolder.statsGroup.setVisibility(View.VISIBLE);
                        itemHolder.bindStat(1, stats, "Hearts");
                        itemHolder.bindStat(2, stats, "Comments");
                        itemHolder.bindStat(3, stats, "Downloads");
                        itemHolder.bindStat(4, stats, "Minutes");

                    }

                } else if (item.kind == 4) {
                    // Render empty item
                    itemHolder.mRootView.setClickable(false);
                    // The placeholder cannot be tapped and shows the "none" label centered.
                    // INVISIBLE keeps the icon's space so the row keeps its size; the avatar was
                    // already cleared by reset.
                    itemHolder.mRootView.setEnabled(false);
                    itemHolder.titleText.setText(R.string.label_none);
                    itemHolder.titleText.setGravity(Gravity.CENTER);
                    itemHolder.iconView.setVisibility(View.INVISIBLE);

                }

            }

        }

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every view type inflates the same layout; rows differ only in which groups are made
        // visible during binding.
        View rowView = inflater.inflate(R.layout.row_content_item_2, parent, false);
        return new ItemViewHolder(rowView);
    }

    /**
     * One list row. The header constructor sets viewType 0, kind -1 and leaves json null; the
     * content constructor sets viewType 1 with the given kind and leaves text null.
     */
    public static class Item {
        public String text;
        public int viewType;
        public int kind;
        public JSONObject json;

        public Item(String text) {
            this.text = text;
            viewType = 0;
            kind = -1;

        }

        public Item(JSONObject object, int kind) {
            json = object;
            viewType = 1;
            this.kind = kind;

        }

    }

    private static class ItemViewHolder extends ViewHolder {
        public Group headerGroup;
        public TextView headerText;

        public Group contentGroup;
        public TextView titleText;
        public WebImageView avatarImage;
        public ImageView iconView;

        public Group statsGroup;
        public TextView statValue1;
        public TextView statValue2;
        public TextView statValue3;
        public TextView statValue4;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            headerGroup = itemView.findViewById(R.id.headerGroup);
            headerText = itemView.findViewById(R.id.headerText);

            contentGroup = itemView.findViewById(R.id.contentGroup);
            titleText = itemView.findViewById(R.id.titleText);
            avatarImage = itemView.findViewById(R.id.avatarImage);
            // The image flag is set once when the holder is created; the user and sound branches
            // set it again before loading.
            avatarImage.setImageFlags(1);

            iconView = itemView.findViewById(R.id.iconView);

            statsGroup = itemView.findViewById(R.id.statsGroup);
            statValue1 = itemView.findViewById(R.id.statValue1);
            statValue2 = itemView.findViewById(R.id.statValue2);
            statValue3 = itemView.findViewById(R.id.statValue3);
            statValue4 = itemView.findViewById(R.id.statValue4);

        }

        /**
         * Returns the holder to a blank state: all groups hidden, title and image cleared, icon
         * gone. Each stat slot is also cleared through bindStat with a null key, which attaches no
         * icon.
         */
        public void reset() {
            headerGroup.setVisibility(View.GONE);
            contentGroup.setVisibility(View.GONE);

            titleText.setText("");

            avatarImage.setImageResource(0);

            iconView.setVisibility(View.GONE);

            statsGroup.setVisibility(View.GONE);

            bindStat(1, null, null);
            bindStat(2, null, null);
            bindStat(3, null, null);
            bindStat(4, null, null);

        }

        /**
         * Looks up an icon by matching the key without regard to case; unknown or null keys get no
         * icon. The value is formatted with MarketUtils.formatCountString and written into slot 1
         * to 4, with the icon on the start side. An index outside 1 to 4 changes no view.
         */
        public void bindStat(int index, JSONObject stats, String key) {
            Context context = mRootView.getContext();

            Drawable icon = null;
            // The constant string comes first, so a null key just falls through every comparison.
            if ("hearts".equalsIgnoreCase(key)) {
                icon = ContextCompat.getDrawable(context, R.drawable.ic_small_heart_white);
            } else if ("comments".equalsIgnoreCase(key)) {
                icon = ContextCompat.getDrawable(context, R.drawable.ic_small_message_square);
            } else if ("downloads".equalsIgnoreCase(key)) {
                icon = ContextCompat.getDrawable(context, R.drawable.ic_small_download);
            } else if ("minutes".equalsIgnoreCase(key)) {
                icon = ContextCompat.getDrawable(context, R.drawable.ic_minutes);
            } else if ("myUploads".equalsIgnoreCase(key)) {
                icon = ContextCompat.getDrawable(context, R.drawable.ic_small_upload_cloud);
            } else if ("zen".equalsIgnoreCase(key)) {
                icon = ContextCompat.getDrawable(context, R.drawable.ic_small_pause);
            }

            String value = MarketUtils.formatCountString(JsonHelper.getString(stats, key));

            if (index == 1) {
                statValue1.setText(value);
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(statValue1, icon, null, null, null);

            } else if (index == 2) {
                statValue2.setText(value);
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(statValue2, icon, null, null, null);

            } else if (index == 3) {
                statValue3.setText(value);
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(statValue3, icon, null, null, null);

            } else if (index == 4) {
                statValue4.setText(value);
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(statValue4, icon, null, null, null);

            }

        }

    }

}
