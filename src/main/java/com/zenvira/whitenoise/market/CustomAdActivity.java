/*
 * Promotion screen configured from intent extras: text, subtitle, image resource or image url,
 * background colour, button labels and title. Each button either acts in place, or, when
 * "handle.actions" is false, hands the choice back to the caller as a result code and closes. A
 * non-empty "sound.url" extra is copied to the clipboard as soon as the screen opens.
 */
package com.zenvira.whitenoise.market;

import android.content.ClipData;
import android.content.ClipboardManager;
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
import app.market.MarketUtils;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.market.WebClient.MarketClient;

import org.json.JSONObject;

public class CustomAdActivity extends MarketCoreActivity {

	/**
	 * Defaults to true, so the buttons act in place unless the caller passes "handle.actions" as
	 * false.
	 */
	private boolean handleActions = true;
	
	private void loadImage(String url) {
		// A null or empty url leaves whatever image is already shown.
		if(url == null || url.length() == 0) return;
		
		ImageView img = findViewById(R.id.imgAdImage);
		MarketClient client = MarketClient.getInstance(this);
		client.loadImage(url, 512, 512, 86400, 0, 0, 0, img);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
       
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
        	actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
        ViewGroup root = findViewById(R.id.layAdRoot);
        ImageView img = findViewById(R.id.imgAdImage);
        TextView txt = findViewById(R.id.txtAdText);
        TextView txtSubtitle = findViewById(R.id.txtAdSubtitle);
        Button positiveButton = findViewById(R.id.button1); // Download
        Button neutralButton = findViewById(R.id.button2); // Website
        Button negativeButton = findViewById(R.id.button3); // Later
        
        Intent intent = getIntent();
        
        if(intent.hasExtra("ad.text")) {
        	String text = intent.getStringExtra("ad.text");
        	txt.setText(text);
        }
        
        if(intent.hasExtra("ad.subtitle")) {
        	String text = intent.getStringExtra("ad.subtitle");
        	txtSubtitle.setText(text);
        }
        
        if(intent.hasExtra("ad.image.id")) {
        	int id = intent.getIntExtra("ad.image.id", 0);
        	// An id of 0 or below is treated as absent, and the layout's own image stays.
        	if(id > 0) {
        		img.setImageResource(id);
        	}
        }
        
        if(intent.hasExtra("ad.background.color")) {
        	int color = intent.getIntExtra("ad.background.color", 0);
        	// A colour of 0 is treated as absent, and the layout background stays.
        	if(color != 0) {
        		root.setBackgroundColor(color);
        	}
        }
        
        if(intent.hasExtra("positive.action")) {
        	String text = intent.getStringExtra("positive.action");
        	positiveButton.setText(text);
        }
        
        if(intent.hasExtra("neutral.action")) {
        	String text = intent.getStringExtra("neutral.action");
        	neutralButton.setText(text);
        }
        
        if(intent.hasExtra("negative.action")) {
        	String text = intent.getStringExtra("negative.action");
        	negativeButton.setText(text);
        }
        
        if(intent.hasExtra("handle.actions")) {
        	// Read only when the extra is present; otherwise the field keeps its default of true.
        	handleActions = intent.getBooleanExtra("handle.actions", true);
        }
        
        if(intent.hasExtra("ad.title")) {
        	String title = intent.getStringExtra("ad.title");
        	if(actionBar != null) {
        		actionBar.setTitle(title);
        	}
        }
        
        // Handled after "ad.image.id", so a loaded url image replaces the resource image.
        if(intent.hasExtra("image.url")) {
        	String url = intent.getStringExtra("image.url");
        	loadImage(url);
        }
        
        if(intent.hasExtra("sound.url")) {
        	String url = intent.getStringExtra("sound.url");
        	if(url != null && url.length() > 0) {
        		// The url serves as both the clip label and the clip text.
        		ClipData clip = ClipData.newPlainText(url, url);
        		ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        		clipboard.setPrimaryClip(clip);
        	}
        }
        
        // Callbacks for buttons
        if(positiveButton != null) {
        	positiveButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.d("CustomAdActivity","Dismissed with positive button / download.");
					
					// In-place mode parses the "sound.item" JSON string and shares that sound,
					// leaving the screen open; a malformed string is only logged. Otherwise result
					// code 2 returns the original intent to the caller and the screen closes.
					if(handleActions) {
						try {
							String data = getIntent().getStringExtra("sound.item");
							if(data != null) {
								JSONObject response = new JSONObject(data);
								MarketUtils.shareSound(CustomAdActivity.this, response);
							}
						}
						catch(Exception e) {
							Log.e("CustomAdActivity", "Error creating JSON Object from string: " + e.getMessage());
						}
					}
					else {
						setResult(2, getIntent());
						finish();
					}
				}
			});
        }
        
        if(neutralButton != null) {
        	neutralButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.d("CustomAdActivity","Dismissed with neutral button / website.");

					// In-place mode opens the feature section of the market help page. Otherwise
					// result code 1 returns the original intent to the caller.
					if(handleActions) {
						String url = Utils.getMarketUrl() + "help#feature";
						Utils.openURL(CustomAdActivity.this, url);
					}
					else {
						setResult(1, getIntent());
						finish();
					}
				}
			});
        }
        
        if(negativeButton != null) {
        	negativeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.d("CustomAdActivity","Dismissed with negative button / later.");
					
					// The negative button ignores handle.actions: it always returns code 0 with
					// the original intent and closes.
					setResult(0, getIntent());
					finish();
				}
			});
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        // Up finishes without calling setResult, so the caller gets the default canceled
	        // result, 0, with no data intent. The "later" button also returns 0, but with the
	        // intent attached.
	        case android.R.id.home:
		        finish();
		        return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
