/*
 * Lists the category tags fetched through MarketClient, with favorites grouped first, and opens a
 * chosen tag's sounds as a nested page. A ViewAnimator holds two pages: child 0 is the category
 * list and child 1 hosts a SoundCollectionFragment for the tag. currentTag, the toolbar and the
 * options menu follow whichever page is shown. loadCategories passes the fetched or cached result
 * to parseCategories, which fills tags, rebuilds the rows in updateList and swaps the loading view
 * for the list. The views bound in onCreateView must exist before onViewCreated builds the
 * adapter, starts the first load and opens any tag named in the arguments.
 */
package app.category;

import app.marketdata.MarketJsonParser;
import app.market.MarketUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.views.LoadingView;
import com.zenvira.whitenoise.market.MainActivity;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.WebClient.MarketClient;
import com.zenvira.whitenoise.market.WebClient.MarketFlags;
import com.zenvira.whitenoise.market.WebClient.ProfileData;

import java.util.ArrayList;
import java.util.List;

import app.market.adapter.SoundCollectionFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryListFragment extends Fragment {
    private static final String TAG = "CategoryListFragment";
    private CategoryAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private LoadingView loadingView;
    private ViewAnimator contentAnimator;
    /**
     * Set while a fetch is in flight, so loadCategories ignores further requests until
     * finishLoading clears it.
     */
    private boolean loading = false;
    /**
     * Fetched tags in server order, minus nulls and any whose value is "feature"; updateList
     * builds the rows from this list.
     */
    private final ArrayList<JSONObject> tags = new ArrayList<>();
    /**
     * Tag whose sounds are shown on page 1; it is empty while the list page is shown.
     */
    private String currentTag = "";

    /**
     * Shows the list, stops the pull-to-refresh spinner and clears the loading flag, all only
     * while the view exists.
     */
    private void finishLoading() {
        if (isViewReady()) {
            showContent();
            refreshLayout.setRefreshing(false);
            recyclerView.stopScroll();
            this.loading = false;
        }
    }

    private int getDisplayedChild() {
        return this.contentAnimator != null ? this.contentAnimator.getDisplayedChild() : 0;
    }

    /**
     * True only while the tag page is shown and a tag is set. With no animator the displayed child
     * counts as 0, so the result is false.
     */
    private boolean hasCurrentTag() {
        return getDisplayedChild() != 0 && this.currentTag != null && this.currentTag.length() > 0;
    }

    private boolean hasTagDescription() {
        String tagDescription = MarketUtils.getTagDescription(this.currentTag);
        return tagDescription != null && tagDescription.length() > 0;
    }

    private void showContent() {
        if (isViewReady()) {
            this.loadingView.stopAnimating();
            this.loadingView.hide();
            this.recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isLoading() {
        return this.loading;
    }

    private boolean isViewReady() {
        return getView() != null;
    }

    /**
     * Pull-to-refresh path; it passes a cache time of 0 to fetchCategories.
     */
    private void refreshCategories() {
        loadCategories(0);
    }

    /**
     * Handles a row tap from the base adapter's listener. Header rows have no JSON and are
     * ignored, while a category row opens its tag's sounds with animation.
     */
    private void onCategoryClicked(View view, int position) {
        CategoryAdapter.CategoryItem item = this.adapter.getItem(position);
        if (item != null && item.json != null) {
            String tagValue = MarketJsonParser.getValue(item.json);
            Log.d(TAG, "Tapped item " + MarketJsonParser.getLabel(item.json));
            showTagSounds(tagValue, true);
        }
    }

    private void onStateChanged(boolean success) {
        if (success) {
            updateList();
        }
    }

    /**
     * Handles a tap on a category row's button. It toggles that tag's favorite state and, when
     * MarketFlags reports success, rebuilds the rows so the tag moves into or out of the favorites
     * section.
     */
    private void toggleFavorite(CategoryAdapter.ItemViewHolder itemViewHolder) {
        if (itemViewHolder.json != null) {
            MarketFlags flags = MarketFlags.getInstance(getActivity());
            flags.toggleFavorite(2, itemViewHolder.json, new MarketFlags.FavoriteCallback() {
                public void onResult(boolean success) {
                    CategoryListFragment.this.onStateChanged(success);
                }
            });
        }
    }

    private void loadCategories(int cacheTime) {
        // While a load is already in progress this call does nothing, so repeated pull-to-refresh
        // gestures do not start parallel fetches.
        if (!isLoading()) {
            this.loading = true;
            // The loading message replaces the list only when it is empty, so a refresh keeps the
            // current rows on screen.
            if (this.adapter == null || this.adapter.getItemCount() == 0) {
                showLoadingMessage("Downloading Categories", true);
            }
            // A cached value returned by fetchCategories is parsed at once with an empty message,
            // and no callback runs. Otherwise (null) the callbacks parse with their own message.
            // cacheTime goes to fetchCategories: refreshCategories passes 0 and the first load
            // passes 86400.
            JSONObject cached = MarketClient.getInstance(getActivity()).fetchCategories(new MarketClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Log.d(TAG, "Successfully retrieved category tags.");
                    CategoryListFragment.this.parseCategories(response, "No categories found.");
                }

                @Override
                public void onError(MarketClient.ApiException error) {
                    Log.e(TAG, "Failed to retrieve tags with error: " + error.getErrorMessage());
                    String[] errorMessagesFromInfo = MarketUtils.getErrorMessagesFromInfo(CategoryListFragment.this.getContext(), error, "There was a problem fetching categories.");
                    CategoryListFragment.this.parseCategories(null, errorMessagesFromInfo[1]);
                }
            }, cacheTime);
            if (cached != null) {
                parseCategories(cached, "");
            }
        }
    }

    /**
     * Restores the list-page toolbar: no up arrow and the drawer enabled. This happens only when
     * the host is a MainActivity.
     */
    private void configureToolbar() {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            ActionBar supportActionBar = mainActivity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(false);
            }
            mainActivity.setDrawerEnabled(true);
        }
    }

    /**
     * currentTag is always cleared, but the swap back to child 0 happens only while the tag page
     * is shown. Before leaving, the first child fragment has its preview paused if it is a
     * SoundCollectionFragment. The animations are the reverse of those set in showTagSounds.
     */
    private void resetSubpage() {
        this.currentTag = "";
        if (this.contentAnimator != null && this.contentAnimator.getDisplayedChild() != 0) {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (!fragments.isEmpty()) {
                Fragment fragment = fragments.get(0);
                if (fragment instanceof SoundCollectionFragment) {
                    ((SoundCollectionFragment) fragment).pausePreview();
                }
            }
            this.contentAnimator.setInAnimation(getActivity(), R.anim.fragment_left_out);
            this.contentAnimator.setOutAnimation(getActivity(), R.anim.fragment_right_in);
            this.contentAnimator.setDisplayedChild(0);
        }
    }

    /**
     * Sets the title through MainActivity.setTitle when the host is a MainActivity. Any
     * AppCompatActivity host also gets the title on its support action bar.
     */
    private void setActionBarTitle(String title) {
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.setTitle(title);
        }

        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            ActionBar supportActionBar = appCompatActivity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setTitle(title);
            }
        }
    }

    /**
     * Does nothing without an activity or before the view is bound. Otherwise it puts the toolbar
     * in sub-page mode (drawer off, up arrow on), titles it with the tag's label, and replaces the
     * child fragment in R.id.container with a new SoundCollectionFragment for the tag.
     */
    private void showTagSounds(String tag, boolean animate) {
        FragmentActivity activity = getActivity();
        if (activity != null && this.contentAnimator != null) {
            this.currentTag = tag;
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).setDrawerEnabled(false);
            }
            if (activity instanceof AppCompatActivity) {
                ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
            String tagLabel = MarketUtils.getTagLabel(tag);
            setActionBarTitle(tagLabel);
            SoundCollectionFragment fragment = SoundCollectionFragment.newInstance("tag", tag, "No Sounds Loaded.");
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment, "SoundCollectionFragment");
            // Unlike commit, commitAllowingStateLoss does not throw when the fragment's state has
            // already been saved.
            transaction.commitAllowingStateLoss();
            // animate is false when the tag comes from the arguments, so the page appears without
            // animation.
            if (animate) {
                this.contentAnimator.setInAnimation(getActivity(), R.anim.fragment_right_out);
                this.contentAnimator.setOutAnimation(getActivity(), R.anim.fragment_left_in);
            } else {
                this.contentAnimator.setInAnimation(null);
                this.contentAnimator.setOutAnimation(null);
            }
            // Child 1 is the tag page. Showing it makes hasCurrentTag true, which the menu rebuild
            // below relies on.
            this.contentAnimator.setDisplayedChild(1);
            TMAnalytics.setCurrentScreen(tagLabel);
            // Rebuilds the options menu so the info item appears only if this tag has a
            // description.
            invalidateMenu();
        }
    }

    private void invalidateMenu() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Hides the list and shows the loading view with a message. animate chooses between a running
     * spinner and a stopped one; the stopped form is used for empty and error messages.
     */
    private void showLoadingMessage(String message, boolean animate) {
        if (isViewReady()) {
            if (animate) {
                this.loadingView.startAnimating();
            } else {
                this.loadingView.stopAnimating();
            }
            this.loadingView.setText(message);
            this.loadingView.show();
            this.recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * With a response, replaces tags with the Results array. saveTagInfo gets every entry, while
     * nulls and entries whose value is "feature" in any letter case are left out of tags. A null
     * response, which is the error path, leaves tags as they were, so an earlier list stays
     * visible. The list is then shown, and the message replaces it only when no rows result.
     */
    private void parseCategories(JSONObject response, String noDataMessage) {
        if (response != null) {
            JSONArray results = MarketJsonParser.getJSONArrayForKey("Results", response);
            MarketUtils.saveTagInfo(results);
            this.tags.clear();
            for (int i = 0; i < results.length(); i++) {
                JSONObject tag = MarketJsonParser.getJSONObjectFromArray(results, i);
                if (tag != null && !"feature".equalsIgnoreCase(MarketJsonParser.getValue(tag))) {
                    this.tags.add(tag);
                }
            }
        }
        // updateList has to run before the count check below so that check sees the new rows.
        updateList();
        finishLoading();
        if (this.adapter == null || this.adapter.getItemCount() == 0) {
            showLoadingMessage(noDataMessage, false);
        }
    }

    /**
     * Returns to the list page and restores the toolbar and menu. onDetach also calls this.
     */
    public void resetView() {
        configureToolbar();
        resetSubpage();
        invalidateMenu();
    }

    /**
     * Returns true when the back press was used to leave the tag page. On the list page it returns
     * false so the host handles the press.
     */
    public boolean handleBackPress() {
        if (this.contentAnimator == null || this.contentAnimator.getDisplayedChild() == 0) {
            return false;
        }
        returnToRoot();
        return true;
    }

    private void returnToRoot() {
        setActionBarTitle(getString(R.string.screen_title_categories));
        configureToolbar();
        resetSubpage();
        invalidateMenu();
    }

    /**
     * Does nothing while the fragment is not added. When the logged-in session marks at least one
     * tag as a favorite, a favorites header and those tags come first, followed by an all header
     * and every tag, so favorites appear twice. For example, three tags with one favorite give six
     * rows: header, favorite, header, then the three tags. With no favorites or no session, the
     * three tags are listed without headers.
     */
    public void updateList() {
        if (isAdded()) {
            ArrayList<JSONObject> favoriteTags = new ArrayList<>();
            ArrayList<JSONObject> allTags = new ArrayList<>();
            LoginManager loginManager = LoginManager.getInstance(getActivity());
            ProfileData session = loginManager.getSession();
            for (int i = 0; i < this.tags.size(); i++) {
                JSONObject tag = this.tags.get(i);
                if (session != null && session.isFavorite(2, tag)) {
                    favoriteTags.add(tag);
                }
                allTags.add(tag);
            }
            ArrayList<CategoryAdapter.CategoryItem> rows = new ArrayList<>();
            if (favoriteTags.size() > 0) {
                rows.add(new CategoryAdapter.CategoryItem(getString(R.string.category_header_favs)));
                for (int i = 0; i < favoriteTags.size(); i++) {
                    rows.add(new CategoryAdapter.CategoryItem(favoriteTags.get(i)));
                }
            }
            if (allTags.size() > 0) {
                // The all header is added only to separate this section from the favorites section
                // above it.
                if (rows.size() > 0) {
                    rows.add(new CategoryAdapter.CategoryItem(getString(R.string.category_header_all)));
                }
                for (int i = 0; i < allTags.size(); i++) {
                    rows.add(new CategoryAdapter.CategoryItem(allTags.get(i)));
                }
            }
            if (this.adapter != null) {
                this.adapter.setItems(rows);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called on this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The info item is offered only on the tag page, and only when the tag has a description.
        if (hasCurrentTag() && hasTagDescription()) {
            menuInflater.inflate(R.menu.menu_list_info, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_category_list, viewGroup, false);
        if (view == null) {
            return null;
        }
        this.recyclerView = view.findViewById(R.id.recycler_view);
        this.refreshLayout = view.findViewById(R.id.refresh_layout);
        this.loadingView = view.findViewById(R.id.loading_view);
        this.contentAnimator = view.findViewById(R.id.content_animator);
        MarketUtils.applySwipeColors(this.refreshLayout);
        // Pull-to-refresh reloads with a zero cache time.
        this.refreshLayout.setOnRefreshListener(() -> CategoryListFragment.this.refreshCategories());
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Puts the list page and the list-page toolbar back, so the host keeps neither the
        // disabled drawer nor the up arrow set for the tag page.
        resetView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow shown on the tag page returns to the list.
        if (menuItem.getItemId() == android.R.id.home) {
            returnToRoot();
            return true;
        } else if (menuItem.getItemId() == R.id.menu_item_info) {
            // The dialog falls back to a generic title when the tag has no label. The superclass
            // result is returned even after the dialog is shown.
            if (hasCurrentTag() && hasTagDescription()) {
                String tagLabel = MarketUtils.getTagLabel(this.currentTag);
                String tagDescription = MarketUtils.getTagDescription(this.currentTag);
                if (tagLabel == null || tagLabel.length() <= 0) {
                    tagLabel = getString(R.string.lbl_information);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(tagLabel);
                builder.setMessage(tagDescription);
                builder.setPositiveButton(R.string.btn_ok, null);
                builder.create().show();
            }
            return super.onOptionsItemSelected(menuItem);
        } else if (menuItem.getItemId() == R.id.menu_item_share) {
            // Share is handled here only on the list page; on the tag page the item is passed to
            // the superclass.
            if (getDisplayedChild() != 0) {
                return super.onOptionsItemSelected(menuItem);
            }
            Log.d(TAG, "Share button pressed on category list.");
            MarketUtils.shareMarket(getActivity());
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter needs the views bound in onCreateView. Row taps open a tag, and taps on a
        // row's button toggle its favorite.
        this.adapter = new CategoryAdapter(getActivity());
        this.adapter.setOnItemClickListener((itemView, position) -> CategoryListFragment.this.onCategoryClicked(itemView, position));
        this.adapter.setItemClickListener(new CategoryAdapter.ItemClickListener() {
            @Override
            public void onItemClick(CategoryAdapter.ItemViewHolder itemViewHolder) {
                CategoryListFragment.this.toggleFavorite(itemViewHolder);
            }
        });
        this.recyclerView.setAdapter(this.adapter);
        // Cache lifetime of one day, in seconds.
        loadCategories(86400);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A non-empty tag in the arguments opens that tag's page at once, while the category
            // load started above continues.
            String tag = arguments.getString("tag", "");
            if (tag != null && tag.length() > 0) {
                showTagSounds(tag, false);
            }
        }
    }
}
