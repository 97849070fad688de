/*
 * Shows a gallery of thumbnails for one category and opens a painting screen for the one tapped.
 * The category comes from the "ID" intent extra and selects a row of drawable ids in items, which
 * ImageAdapter reads. Tapping an item starts PaintingActivity with the item's position and the
 * category. A looping background track follows the shared isSound flag: the sound icon toggles it,
 * and onPause and onResume consult it so a muted track stays silent.
 */
package com.obnenia.kidcoloring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import vn.edu.eltano.colorme.widget.MyGallery;

/**
 * Ứng dụng vẽ tranh cho trẻ em.
 * 
 */
public class MainActivity extends Activity {
  private MyGallery myGallery;
  private MediaPlayer mediaPlayerBackground;
  private ImageView ivSound;

  private boolean isSound = true;
  private int id;
  /**
   * Each row holds the thumbnails of one category, and row lengths are 9, 12, 8 and 12. For
   * example, ID 1 gives the twelve hh_icon drawables at gallery positions 0 to 11.
   */
  private int[][] items = {
      { R.drawable.maybay, R.drawable.oto, R.drawable.tauhoa, R.drawable.tauthuy, R.drawable.tructhang, R.drawable.xebus,
          R.drawable.xedap, R.drawable.xemay, R.drawable.xetai },
      { R.drawable.hh_icon_1, R.drawable.hh_icon_2, R.drawable.hh_icon_3, R.drawable.hh_icon_4, R.drawable.hh_icon_5, R.drawable.hh_icon_6,
          R.drawable.hh_icon_7, R.drawable.hh_icon_8, R.drawable.hh_icon_9, R.drawable.hh_icon_10, R.drawable.hh_icon_11, R.drawable.hh_icon_12 },
      { R.drawable.bacsi, R.drawable.congan, R.drawable.cuuhoa, R.drawable.daubep, R.drawable.nongdan, R.drawable.thaygiao, R.drawable.thodien,
          R.drawable.vanphong },
      { R.drawable.bachtuoc, R.drawable.cong, R.drawable.ga, R.drawable.gau, R.drawable.haicau, R.drawable.huou, R.drawable.khi, R.drawable.ran,
          R.drawable.rua, R.drawable.soc, R.drawable.sutu, R.drawable.voi } };

  void complain(String message) {
    alert("Error: " + message);
  }

  /**
   * Passing a null listener to the neutral button means tapping OK only dismisses the dialog.
   */
  void alert(String message) {
    AlertDialog.Builder bld = new AlertDialog.Builder(this);
    bld.setMessage(message);
    bld.setNeutralButton("OK", null);
    bld.create().show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    // With no "ID" extra this falls back to 0, the first row.
    this.id = getIntent().getIntExtra("ID", 0);

    myGallery = (MyGallery) findViewById(R.id.gallery);
    // The adapter must be built after id is set, because its constructor reads items[id].
    myGallery.setAdapter(new ImageAdapter(getBaseContext()));

    myGallery.setSelection(0);
    myGallery.setSpacing(10);

    myGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The lambda's id parameter shadows the field, so the category is read through
        // MainActivity.this. The "id" extra carries the position within the row and "CATE" carries
        // the row.
        startActivity(new Intent(getBaseContext(), PaintingActivity.class).putExtra("id", position).putExtra("CATE", MainActivity.this.id));
      }
    });
    myGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    // Playback is not started here. Because isSound starts true, the onResume that follows
    // onCreate starts the track.
    mediaPlayerBackground = MediaPlayer.create(getBaseContext(), R.raw.bg);
    mediaPlayerBackground.setLooping(true);
    ivSound = (ImageView) findViewById(R.id.ivsound);
    ivSound.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Flipping isSound here also decides whether onPause and onResume touch the player. A
        // muted player therefore stays paused across lifecycle changes.
        if (isSound) {
          isSound = false;
          mediaPlayerBackground.pause();
          ivSound.setImageResource(R.drawable.sound_off);
        } else {
          isSound = true;
          ivSound.setImageResource(R.drawable.sound);
          mediaPlayerBackground.start();
        }
      }
    });

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // After release the player cannot be used again, so this must be the last call on it.
    mediaPlayerBackground.release();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // When muted the player is already paused, so the check skips a redundant pause.
    if (isSound) {
      mediaPlayerBackground.pause();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Without this check, returning to the screen would restart music the user had turned off.
    if (isSound) {
      mediaPlayerBackground.start();
    }
  }

  public class ImageAdapter extends BaseAdapter {
    int mGalleryItemBackground;
    private Context context;
    private int[] mId;

    public ImageAdapter(Context mContext) {
      context = mContext;
      // The row is captured once, so getCount and getView index the same array of the chosen
      // category.
      mId = items[MainActivity.this.id];
    }

    public int getCount() {
      return mId.length;
    }

    public Object getItem(int position) {
      // Returns the position itself, boxed as an Integer, rather than the drawable id.
      return position;
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      // A new item view is inflated on every call and convertView is not reused. The thumbnail is
      // then set from mId[position].
      View vi = LayoutInflater.from(context).inflate(R.layout.item_galary, null);
      ImageView ivThumb = (ImageView) vi.findViewById(R.id.ivthumb);
      ivThumb.setImageResource(mId[position]);
      return vi;
    }
  }
}
