/*
 * Backs the sound list with an in-memory list of JSON objects. setItems replaces the contents and
 * tells the list to redraw. getView inflates or reuses a row and binds one object to it through a
 * fresh ViewHolder. Binding reads the label and image URL through MarketJsonParser and loads the
 * thumbnail through the shared MarketClient, falling back to a default drawable.
 */
package app.sounds;

import com.zenvira.whitenoise.market.R;
import app.marketdata.MarketJsonParser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.market.WebClient.MarketClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SoundAdapter extends BaseAdapter {

    private final Context context;

    /**
     * setItems copies the caller's elements in with addAll, so later changes to the caller's list
     * do not alter the rows.
     */
    private final List<JSONObject> items;

    public SoundAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    /**
     * The list is cleared before the check, so null or empty input empties the adapter;
     * notifyDataSetChanged runs in every case.
     */
    public void setItems(List<JSONObject> sounds) {
        this.items.clear();
        if (sounds != null && sounds.size() > 0) {
            items.addAll(sounds);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public JSONObject getItem(int position) {
        // Out-of-range positions yield null rather than throwing; bind then shows the placeholder.
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids follow row positions, so they change meaning whenever setItems replaces the items.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.layout_sound_item_view, parent, false);
        }

        // A ViewHolder is built on every call rather than kept on the view, so both findViewById
        // lookups run each time a row is shown, whether recycled or not.
        ViewHolder holder = new ViewHolder(view);
        holder.bind(getItem(position));

        return holder.view;
    }

    //------------------------------------------------------------------
    //
    // Inner Classes
    //
    //------------------------------------------------------------------

    private static class ViewHolder {

        public View view;

        public ImageView thumbnail;
        public TextView title;

        public ViewHolder(View v) {
            this.view = v;

            thumbnail = v.findViewById(R.id.thumbnail);
            title = v.findViewById(R.id.title);
        }

        public void bind(JSONObject data) {
            if (data == null) {
                showPlaceholder();
            } else {
                String labelText = MarketJsonParser.getLabelOrSoundLabel(data);
                title.setText(labelText);

                String url = MarketJsonParser.getImageUrl(data);

                if (url != null && url.length() > 0) {
                    // The 60 goes through the density conversion and is used for both the
                    // requested width and height.
                    int sizePixels = (int)Utils.getPixelsForDensity(view.getContext(), 60);
                    MarketClient loader = MarketClient.getInstance(view.getContext());
                    loader.loadImage(url, sizePixels, sizePixels, -1, 0, R.drawable.default_sound, 0, thumbnail);
                } else {
                    // Rows without an image URL get the default drawable directly, so a recycled
                    // row does not keep the previous thumbnail.
                    thumbnail.setImageResource(R.drawable.default_sound);
                }
            }
        }

        /**
         * Clears the title as well, so a recycled row shows no stale text.
         */
        public void showPlaceholder() {
            thumbnail.setImageResource(R.drawable.default_sound);
            title.setText("");
        }
    }
}
