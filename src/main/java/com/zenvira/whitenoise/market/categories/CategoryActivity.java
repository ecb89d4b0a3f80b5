package com.zenvira.whitenoise.market.categories;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.zenvira.whitenoise.market.R;

import app.datacollection.MarketCoreActivity;
import app.market.MarketUtils;
import app.market.adapter.SoundCollectionFragment;

/**
 * Shows one tag's sounds on their own screen. MarketUtils.showCategory starts it with the tag in
 * the "tag" extra; the title is the tag's display name and the up button closes it.
 */
public class CategoryActivity extends MarketCoreActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_fragment_template);

		super.onCreate(savedInstanceState);

		// A missing tag becomes empty, which the collection shows as an empty list.
		String tag = getIntent().getStringExtra("tag");
		if (tag == null) {
			tag = "";
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(MarketUtils.getTagLabel(tag));
		}

		// Same collection as the category tab opens for a tag. It is only added when none exists,
		// so a recreated activity keeps the restored one.
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag("SoundCollectionFragment") == null) {
			fm.beginTransaction()
			.replace(R.id.fragmentContainer, SoundCollectionFragment.newInstance("tag", tag, "No Sounds Loaded."), "SoundCollectionFragment")
			.commit();
		}
	}
}
