/*
 * Binds paged JSON items to grid cells that each show one web image from the item's image URL.
 * Items reach it through PagedAdapter from the PageLoader given to the constructor. Each item id
 * is the hash of its URL. Each bind sets the cell's size limits and its transparent placeholder
 * before handing the cell the URL.
 */
package app.avatar;

import app.marketdata.MarketJsonParser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvira.library.views.adapters.BaseRecyclerAdapter;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.WebImageView;

import app.datacollection.PagedAdapter;
import app.datacollection.PageLoader;

import org.json.JSONObject;

public class AvatarAdapter extends PagedAdapter<JSONObject>
{
    private int imageSize = 0;
    /**
     * Fully transparent, so nothing shows until the image loads.
     */
    private final Drawable placeholder = new ColorDrawable(Color.TRANSPARENT);

    public AvatarAdapter(Context context, PageLoader pageLoader)
    {
        super(context, pageLoader);
    }

    @Override
    public long getItemId(int dataPosition)
    {
        JSONObject item = getItem(dataPosition);
        // With no item at this position, the position itself is the id. Otherwise the id is the
        // URL's hash, so with stable ids on, the same URL keeps the same id across reloads.
        if (item == null)
            return dataPosition;

        String imageUrl = MarketJsonParser.getImageUrl(item);
        return imageUrl.hashCode();
    }

    @Override
    public void onBindViewHolder(BaseRecyclerAdapter.ViewHolder holder, int dataPosition)
    {
        super.onBindViewHolder(holder, dataPosition);

        JSONObject item = getItem(dataPosition);
        // A position with no item is left as the base class bound it.
        if (item == null)
            return;

        AvatarViewHolder viewHolder = (AvatarViewHolder)holder;

        String imageUrl = MarketJsonParser.getImageUrl(item);
        viewHolder.image.setDefaultSize(this.imageSize);
        viewHolder.image.setMaxSize(this.imageSize);
        viewHolder.image.setImageFlags(1);
        viewHolder.image.setDefaultImageDrawable(this.placeholder);
        // The URL is set last, after the size limits and placeholder are in place.
        viewHolder.image.setImageWebUrl(imageUrl);
    }

    @Override
    public BaseRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the cell to the parent itself.
        View itemView = LayoutInflater.from(this.mContext).inflate(R.layout.cell_avatar, parent, false);
        return new AvatarViewHolder(itemView);
    }

    private static class AvatarViewHolder extends BaseRecyclerAdapter.ViewHolder
    {
        WebImageView image;

        AvatarViewHolder(View view)
        {
            super(view);
            this.image = view.findViewById(R.id.avatar_cell_image);
        }
    }
}
