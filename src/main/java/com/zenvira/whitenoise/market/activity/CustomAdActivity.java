/*
 * Shows a configurable ad screen whose text, subtitle, image, background colour, button labels and
 * action-bar title all come from optional intent extras. Each extra is applied only when present,
 * so the layout's own values remain for any the caller leaves out. The handle.actions flag decides
 * what two of the buttons do. When it is true, positive downloads the item described by the
 * sound.item JSON and neutral opens a market help page, and both leave the screen open. When it is
 * false, positive and neutral finish with result codes 2 and 1. Negative always finishes with code
 * 0, handing back the starting intent.
 */
package com.zenvira.whitenoise.market.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.datacollection.MarketCoreActivity;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.MarketClient;

import db.Uploads;

import org.json.JSONObject;

public class CustomAdActivity extends MarketCoreActivity
{
    /**
     * Defaults to true, so positive and neutral act in place unless the caller passes
     * handle.actions as false.
     */
    private boolean handleActions = true;

    /**
     * A null or empty URL returns at once and leaves whatever image the resource-id extra or the
     * layout put in the view.
     */
    private void loadAdImage(String url)
    {
        if(url == null || url.length() == 0)
            return;

        ImageView imageView = this.findViewById(R.id.adImageView);
        MarketClient loader = MarketClient.getInstance(this);

        // Called after the ad.image.id branch in onCreate, so both can target the same image view
        // when both extras are given.
        loader.loadImage(url, 512, 512, 60 * 60 * 24, 0, 0, 0, imageView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_adview);

        // Setup action bar and add back button
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ViewGroup adRootView = this.findViewById(R.id.AdRootView);
        ImageView imageView = this.findViewById(R.id.adImageView);
        TextView textView = this.findViewById(R.id.adTextView);
        TextView subtitleView = this.findViewById(R.id.adTitleTextView);
        Button positiveButton = this.findViewById(R.id.positiveButton);
        Button neutralButton = this.findViewById(R.id.neutralButton);
        Button negativeButton = this.findViewById(R.id.negativeButton);

        Intent intent = this.getIntent();

        if(intent.hasExtra("ad.text"))
        {
            textView.setText(intent.getStringExtra("ad.text"));
        }

        if(intent.hasExtra("ad.subtitle"))
        {
            subtitleView.setText(intent.getStringExtra("ad.subtitle"));
        }

        if(intent.hasExtra("ad.image.id"))
        {
            int id = intent.getIntExtra("ad.image.id", 0);
            // Zero or negative ids are skipped and the layout's image stays.
            if(id > 0)
            {
                imageView.setImageResource(id);
            }
        }

        if(intent.hasExtra("ad.background.color"))
        {
            int color = intent.getIntExtra("ad.background.color", 0);
            // A colour of 0 counts as unset, so fully transparent black (0x00000000) can never be
            // chosen as the background.
            if(color != 0)
            {
                adRootView.setBackgroundColor(color);
            }
        }

        if(intent.hasExtra("positive.action"))
            positiveButton.setText(intent.getStringExtra("positive.action"));

        if(intent.hasExtra("neutral.action"))
            neutralButton.setText(intent.getStringExtra("neutral.action"));

        if(intent.hasExtra("negative.action"))
            negativeButton.setText(intent.getStringExtra("negative.action"));

        if(intent.hasExtra("handle.actions"))
        {
            // getBooleanExtra falls back to true, so only an explicit false switches the buttons
            // to result-returning mode.
            handleActions = intent.getBooleanExtra("handle.actions", true);
        }

        if(intent.hasExtra("ad.title"))
        {
            String adTitle = intent.getStringExtra("ad.title");
            // Without an action bar, the title extra is read and dropped.
            if(actionBar != null)
                actionBar.setTitle(adTitle);
        }

        if(intent.hasExtra("image.url"))
        {
            String url = intent.getStringExtra("image.url");
            loadAdImage(url);
        }

        if(intent.hasExtra("sound.url"))
        {
            String url = intent.getStringExtra("sound.url");
            // A non-empty sound URL is put on the system clipboard as plain text, with the URL as
            // both label and content. Nothing on screen reports this.
            if(url != null && url.length() > 0)
            {
                ClipData clip = ClipData.newPlainText(url, url);
                ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(clip);
            }
        }

        if(positiveButton != null)
        {
            positiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.d("CustomAdActivity", "Dismissed with positive button / download.");

                    // In handle-actions mode the screen stays open after starting the download.
                    // Any exception from parsing the JSON or from downloadItem is logged, not
                    // shown.
                    if(handleActions)
                    {
                        Intent intent = CustomAdActivity.this.getIntent();
                        try
                        {
                            String jsonStr = intent.getStringExtra("sound.item");
                            // Without a sound.item extra, the click only logs.
                            if(jsonStr != null)
                            {
                                JSONObject json = new JSONObject(jsonStr);
                                Uploads.downloadItem(CustomAdActivity.this, json);
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e("CustomAdActivity", "Error creating JSON Object from string: " + e.getMessage());
                        }
                    }
                    else
                    {
                        // Code 2 marks the positive choice. The caller gets back the same intent
                        // that started this screen, with all its extras.
                        CustomAdActivity.this.setResult(2, CustomAdActivity.this.getIntent());
                        CustomAdActivity.this.finish();
                    }
                }
            });
        }

        if(neutralButton != null)
        {
            neutralButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.d("CustomAdActivity", "Dismissed with neutral button / website.");
                    if(handleActions)
                    {
                        // The help page is the market base URL with "help#feature" appended.
                        String url = Utils.getMarketUrl() + "help#feature";
                        Utils.openURL(CustomAdActivity.this, url);
                    }
                    else
                    {
                        // Code 1 marks the neutral choice.
                        CustomAdActivity.this.setResult(1, CustomAdActivity.this.getIntent());
                        CustomAdActivity.this.finish();
                    }
                }
            });
        }

        if(negativeButton != null)
        {
            negativeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.d("CustomAdActivity", "Dismissed with negative button / later.");
                    // Code 0 equals RESULT_CANCELED. It is the same code a plain back press
                    // produces, and only the returned intent (non-null here) tells the two apart.
                    CustomAdActivity.this.setResult(0, CustomAdActivity.this.getIntent());
                    CustomAdActivity.this.finish();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Finishes without setResult, so the caller sees RESULT_CANCELED with no data intent,
            // unlike the negative button.
            case android.R.id.home:
                // Exit the activity
                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
