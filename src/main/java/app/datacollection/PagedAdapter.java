/*
 * Holds the item list, asks its PageLoader for the next offset and limit, and decides when paging
 * ends. requestNextPage sets loading and calls the loader. The result comes back through
 * onPageResult, which appends through addPage or replaces through replaceItems, then clears
 * loading. Paging stops once 1000 are counted as loaded, or on a short, oversized or empty page.
 * While paging can go on and data exists, one extra loading row is counted.
 */
package app.datacollection;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvira.library.views.adapters.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class PagedAdapter<T> extends BaseRecyclerAdapter implements AccountManager<T> {
    /**
     * Grows by the request limit for each non-empty page, not by the number of rows received, and
     * serves as the next offset.
     */
    private int loadedCount = 0;
    private int pageSize = 50;
    private int requestLimit = 50;
    private boolean autoLoad = true;
    private boolean endReached = false;
    private boolean loading = false;
    private boolean showLoadingItem = true;
    private final PageLoader loader;
    protected ArrayList<T> items;

    private void setRequestLimit(int limit) {
        this.requestLimit = limit;
    }

    /**
     * With limit 50, a page of 20 ends paging because it is under 25. A page of 51 ends it too, as
     * does an empty page after the first one, or a loaded count already at 950 or more. A limit of
     * 0 or less always ends it. Only non-empty pages add rows.
     */
    protected void addPage(List<T> list) {
        int limit = getRequestLimit();
        if (limit <= 0) {
            this.endReached = true;
        }
        if (this.loadedCount > 0 && (list == null || list.size() == 0 || this.loadedCount >= 1000 - limit)) {
            this.endReached = true;
        }
        if (list != null && list.size() > 0 && list.size() < limit / 2) {
            this.endReached = true;
        }
        if (list != null && list.size() > 0 && list.size() > limit) {
            this.endReached = true;
        }
        if (list != null && list.size() > 0) {
            addUniqueItems(list);
            this.loadedCount += limit;
            if (this.loadedCount < 0) {
                this.loadedCount = 0;
            }
        }
        notifyDataSetChanged();
    }

    public int getRequestLimit() {
        return this.requestLimit;
    }

    public PagedAdapter(Context context, PageLoader loader) {
        super(context);
        this.loader = loader;
        this.items = new ArrayList<>();
        resetState(false);
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public T getItem(int position) {
        if (position >= this.items.size() || position < 0) {
            return null;
        }
        return this.items.get(position);
    }

    @Override
    public int getItemCount() {
        int count = getDataCount();
        // Adds one row for the loading indicator while paging may go on and data exists, so 50
        // items give 51.
        return (!this.showLoadingItem || this.endReached || count <= 0) ? count : count + 1;
    }

    public int getDataCount() {
        return this.items.size();
    }

    public List<T> getItems() {
        return this.items;
    }

    public int getLoadedCount() {
        return this.loadedCount;
    }

    public int toDataPosition(int itemPosition) {
        return itemPosition;
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public int getInitialPageSize() {
        return getPageSize();
    }

    public boolean isLoading() {
        return this.loading;
    }

    public void requestMoreIfIdle() {
        if (isLoading()) {
            return;
        }
        requestNextPage();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (this.autoLoad) {
            requestNextPage();
        }
    }

    public void onPageResult(List<T> data, boolean append) {
        if (append) {
            addPage(data);
        } else {
            replaceItems(data);
        }
        this.loading = false;
    }

    /**
     * The first request runs when autoLoad is on; later ones run only while the loading row is
     * shown. A refused request marks the end. The first page uses the initial page size and later
     * pages use the page size.
     */
    protected void requestNextPage() {
        int mayRequest;
        if (this.loader == null || isLoading()) {
            return;
        }
        int offset = getLoadedCount();
        if (offset == 0 && this.autoLoad) {
            mayRequest = 1;
        } else {
            mayRequest = this.showLoadingItem ? 1 : 0;
        }
        if (mayRequest != 0 && !this.endReached && offset < 1000) {
            this.loading = true;
            int limit = offset == 0 ? getInitialPageSize() : getPageSize();
            setRequestLimit(limit);
            this.loader.requestPage(this, offset, limit);
        } else {
            this.endReached = true;
        }
        notifyDataSetChanged();
    }

    /**
     * Passing true clears the rows, the loaded count and the request limit. Both cases allow
     * paging again, but the loading flag is left as it is.
     */
    public void resetState(boolean reset) {
        if (reset) {
            this.loadedCount = 0;
            this.items.clear();
            setRequestLimit(getInitialPageSize());
        }
        this.endReached = false;
        notifyDataSetChanged();
    }

    /**
     * A null list keeps the rows and goes to addPage, which ends paging if anything was loaded
     * before.
     */
    public void replaceItems(List<T> items) {
        resetState(items != null);
        addPage(items);
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * A change allows paging again, since the end may have been set only because the loading row
     * was off.
     */
    public void setShowLoadingItem(boolean showLoadingItem) {
        if (this.showLoadingItem != showLoadingItem) {
            this.showLoadingItem = showLoadingItem;
            this.endReached = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Entries already in the list, compared by equals, are skipped, so duplicates across pages are
     * dropped; each entry is checked with a linear scan.
     */
    protected void addUniqueItems(List<T> data) {
        if (data == null) {
            return;
        }
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        for (int i = 0; i < data.size(); i++) {
            T t = data.get(i);
            if (!this.items.contains(t)) {
                this.items.add(t);
            }
        }
    }
}
