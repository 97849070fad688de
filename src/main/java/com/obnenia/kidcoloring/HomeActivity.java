/*
 * Shows a home screen of four image buttons that each act on a single click listener. Three of
 * them open MainActivity with an integer "ID" extra that picks the row of thumbnails it shows, and
 * the fourth only shows a toast.
 */
package com.obnenia.kidcoloring;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public class HomeActivity extends Activity implements View.OnClickListener {
  private ImageView ivPT, ivHH, ivDV, ivNN;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.home_activity);
    ivPT = (ImageView) findViewById(R.id.ivpt);
    ivPT.setOnClickListener(this);

    ivHH = (ImageView) findViewById(R.id.ivhh);
    ivHH.setOnClickListener(this);

    ivDV = (ImageView) findViewById(R.id.ivdv);
    ivDV.setOnClickListener(this);

    ivNN = (ImageView) findViewById(R.id.ivnn);
    ivNN.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // Maps the tapped view to a category, so ivpt gives 0, ivhh gives 1 and ivnn gives 2;
    // MainActivity uses these values as row indexes into its items array.
    switch (v.getId()) {
    case R.id.ivpt:
      startActivity(new Intent(this, MainActivity.class).putExtra("ID", 0));
      break;
    case R.id.ivhh:
      startActivity(new Intent(this, MainActivity.class).putExtra("ID", 1));
      break;
    case R.id.ivnn:
      startActivity(new Intent(this, MainActivity.class).putExtra("ID", 2));
      break;
    // This button starts no activity, so it has no category value.
    case R.id.ivdv:
      Toast.makeText(getBaseContext(), "Coming Soon!", Toast.LENGTH_LONG).show();
      break;
    default:
      break;
    }
  }
}
