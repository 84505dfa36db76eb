/*
 * Detail screen for a banner entry. It reads the "image_url", "text" and "link" extras from the
 * starting intent. The image is loaded in the background by BitmapLoadTask into adImage. The text
 * and link button are shown only when their extras are non-empty, and each button is handled by
 * ActionClickListener (0 for the link, 1 for back).
 */
package com.sd.sota;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.helper.ActionClickListener;
import app.helper.BitmapLoadTask;

import settings2.DpiActivity;

public class main_png extends DpiActivity {

  public ImageView backButton, adImage;
  public TextView adText;
  public Button adLinkButton;
  
  public String imageUrl;
  public String adMessage;
  public String adLink;
  
  @Override
  public final void onBackPressed() {
    super.onBackPressed();
    // Called after super.onBackPressed has finished the activity, so the flip animations replace
    // the default exit transition.
    overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
  }
  
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
    setContentView(R.layout.main_png);
    
    backButton = findViewById(R.id.ivBack);
    adImage = findViewById(R.id.ivAdImage);
    adText = findViewById(R.id.tvAdText);
    adLinkButton = findViewById(R.id.btnAdLink);
    
    imageUrl = getIntent().getStringExtra("image_url");
    adMessage = getIntent().getStringExtra("text");
    adLink = getIntent().getStringExtra("link");
    
    if (imageUrl != null && !imageUrl.isEmpty()) {
      BitmapLoadTask loadTask = new BitmapLoadTask(1);
      // The target view must be set before execute, because the task works on it once it runs.
      loadTask.target = adImage;
      loadTask.execute(imageUrl);
    }
    
    // The text view and link button are made visible only here; otherwise they keep the visibility
    // set in the layout.
    if (adMessage != null && !adMessage.isEmpty()) {
      adText.setText(adMessage);
      adText.setVisibility(View.VISIBLE);
    }
    
    if (adLink != null && !adLink.isEmpty()) {
      adLinkButton.setVisibility(View.VISIBLE);
      // The link listener is bound only when a link exists, so a hidden button never has a
      // handler.
      bindClickListener(new ActionClickListener(this, 0), adLinkButton);
    }
    
    bindClickListener(new ActionClickListener(this, 1), backButton);
  }
  
}
