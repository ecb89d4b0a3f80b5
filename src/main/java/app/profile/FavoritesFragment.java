/*
 * Shows the user's favorites as a sectioned vertical list and opens the matching screen when an
 * entry is tapped. The favorites JSON travels through the fragment arguments as a string:
 * newInstance stores it, onCreate parses it back, and onViewCreated hands the parsed object to a
 * new FavoritesAdapter. The fragment also adds an options menu to its host activity. It registers
 * as a MenuProvider in onAttach, removes itself in onDetach, and handles the share action.
 */
package app.profile;

import com.zenvira.whitenoise.market.R;
import app.market.MarketUtils;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvira.library.JsonHelper;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.market.WebClient.MarketClient;

import org.json.JSONObject;

public class FavoritesFragment extends Fragment implements MenuProvider {
    /**
     * Stays null when there are no arguments or parsing fails; the adapter then shows no rows.
     */
    private JSONObject favorites;
    private FavoritesAdapter adapter;

    private void registerMenu() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).addMenuProvider(this);
        }
    }

    public static FavoritesFragment newInstance(JSONObject favorites) {
        Bundle args = new Bundle();
        // The argument must be non-null because toString is called on it. It is stored as a String
        // under "favorites", which onCreate reads back with getString, so the key must match
        // there.
        args.putSerializable("favorites", favorites.toString());

        FavoritesFragment fragment = new FavoritesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Header rows are ignored. The kind selects the destination, read from the same id fields the
     * adapter hashes for stable ids. The kind-4 placeholder matches no branch and does nothing.
     */
    private void onItemClick(View view, int position) {
        FavoritesAdapter.Item item = (FavoritesAdapter.Item)adapter.getItem(position);
        if (item == null) return;

        if (item.viewType == 0) {
            return;

        } else if (item.kind == 2) {
            String tag = JsonHelper.getString(item.json, "Value");
            MarketUtils.showCategory(getActivity(), tag);

        } else if (item.kind == 3) {
            String userId = JsonHelper.getString(item.json, "userId");
            MarketUtils.showProfile(getActivity(), userId, 0);

        } else if (item.kind == 1) {
            String soundId = JsonHelper.getString(item.json, "Uid");
            MarketUtils.showSoundDetails(getActivity(), soundId, false);

        }

    }

    private void unregisterMenu() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).removeMenuProvider(this);
        }
    }

    @Override
    public void onMenuClosed(@NonNull Menu menu) {
        MenuProvider.super.onMenuClosed(menu);
    }

    /**
     * Share builds its URL by putting the resolved base URL into a template whose only content is
     * the placeholder, so the URL equals that base URL. It returns true to consume the item; other
     * items return false so they are left for other handlers.
     */
    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            final FragmentActivity activity = getActivity();

            final String title = "White Noise Market";
            final String text = "White Noise Market sounds can be downloaded for free!";
            String url = "{host}";
            url = url.replace("{host}", MarketClient.resolveBaseUrl(activity));

            MarketUtils.shareText(activity, title, text, url);
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Registration needs the host activity, which getActivity returns once super.onAttach has
        // run.
        registerMenu();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            try {
                // A missing key yields "", which the JSONObject constructor rejects. That failure
                // is logged and favorites stays null.
                String rawJson = args.getString("favorites", "");
                favorites = new JSONObject(rawJson);

            } catch (Exception e) {
                Log.e("FavoritesFragment", "Failed to parse favorites: " + e.getMessage());

            }

        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorites, container, false);
    }

    @Override
    public void onDetach() {
        unregisterMenu();

        super.onDetach();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView list = view.findViewById(R.id.recycler_view);
        if (list != null) {
            LinearLayoutManager manager = new LinearLayoutManager(getActivity());
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            list.setLayoutManager(manager);
            adapter = new FavoritesAdapter(view.getContext());
            // Data is loaded before the adapter is attached, and taps are routed to onItemClick.
            adapter.setData(favorites);
            list.setAdapter(adapter);
            adapter.setOnItemClickListener((view1, position) -> {
                FavoritesFragment.this.onItemClick(view1, position);
            });

        }

    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        MenuProvider.super.onPrepareMenu(menu);

    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // Adds the menu resource that holds the share action handled in onMenuItemSelected.
        menuInflater.inflate(R.menu.menu_options, menu);

    }

}
