/*
 * Runs one coloring screen: it loads an outline picture from assets using the category and picture
 * index passed in the launching Intent, then builds the drawing Surface over it the first time the
 * window gets focus. Taps on the pen, mode, zoom, undo, brush-size, sound, export and share
 * buttons change public fields on that Surface or act on what it has drawn. Shaking the device,
 * measured through the accelerometer, clears the picture. Background music and the sensor listener
 * follow the activity lifecycle, and the shared isSound flag decides whether music resumes.
 */
package com.obnenia.kidcoloring;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import vn.edu.eltano.colorme.quickaction.ActionItem;
import vn.edu.eltano.colorme.quickaction.QuickAction;
import vn.edu.eltano.colorme.surface.Surface;
import vn.edu.eltano.colorme.utils.CoreLib;

public class PaintingActivity extends Activity implements View.OnClickListener {
    /**
     * Outline bitmap for the chosen picture; the Surface is built from it and its size, and a
     * shake resets the Surface background to it.
     */
    private Bitmap mask;
    /**
     * Stays null until the first onWindowFocusChanged, so every handler that touches it needs the
     * window to have had focus first.
     */
    private Surface imageView;
    private ImageView ivZoom;
    private ImageView ivSound;
    private ImageView ivExport;
    private ImageView ivUndo;
    private ImageView ivBrush;
    private ImageView ivPaintBucket;
    private ImageView ivShare;
    /**
     * Sized to the mask and centered horizontally; export and share put it back on the Surface
     * after capturing an image.
     */
    private RelativeLayout.LayoutParams layoutParams;
    //SensorManager
    private SensorManager mSensorManager;
    /**
     * Smoothed change in acceleration magnitude; a shake is detected when it goes above 8.
     */
    private float mAccel;
    private float mAccelCurrent;
    private float mAccelLast;
    //Background Music
    private MediaPlayer mediaPlayerBackground;
    //QuickAction
    private static final int ID_BRUSH = 1;
    private static final int ID_FILL = 2;
    private static final int ID_ERASER = 3;
    /**
     * Popup that lists the brush, fill and eraser modes; it opens from the paint-bucket button,
     * and its icon there shows the current mode.
     */
    private QuickAction mQuickActionSelectModeDraw;
    //Flag
    private boolean isSound = true;
    //ROOT
    private RelativeLayout rlRoot;
    //color
    private ImageView[] ivColor = new ImageView[10];
    //Save Directory
    File wallpaperDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/Color And Draw");
    /**
     * Index of the picture inside its category row of mNames; it comes from the "id" Intent extra
     * and must be below that row's length (9, 12, 8 or 12).
     */
    private int mId;
    /**
     * Category index from the "CATE" extra; it selects both a folder in cateName and a row in
     * mNames, so it must be 0 to 3.
     */
    private int cate;
    //color random
    int[] colorRandom = {
            Color.parseColor("#736AFF"), Color.parseColor("#CCFB5D"),
            Color.parseColor("#FFE87C"), Color.parseColor("#FAAFBA"),
            Color.parseColor("#F75D59"), Color.parseColor("#A23BEC")};
    /**
     * Rows line up with cateName entries, and each name is also the file name used for the asset
     * and for export.
     */
    private String[][] mNames = {
            {
                    "maybay_stroke", "oto_stroke", "tauhoa_stroke",
                    "tauthuy_stroke", "tructhang_stroke", "xebus_stroke", "xedap_stroke", "xemay_stroke",
                    "xetai_stroke"}, {"1_stroke", "2_stroke", "3_stroke", "4_stroke",
                    "5_stroke", "6_stroke", "7_stroke", "8_stroke",
                    "9_stroke", "10_stroke", "11_stroke", "12_stroke"}, {"bacsi_stroke", "congan_stroke",
                    "cuuhoa_stroke", "daubep_stroke", "nongdan_stroke",
                    "thaygiao_stroke", "thodien_stroke", "vanphong_stroke"}, {"bachtuoc_stroke", "cong_stroke", "ga_stroke", "gau_stroke", "haicau_stroke",
                    "huou_stroke",
                    "khi_stroke", "ran_stroke", "rua_stroke",
                    "soc_stroke", "sutu_stroke", "voi_stroke"}};
    /**
     * Index of the selected pen, used as an index into ivColor, bgColor and color; it starts at 3
     * without the matching selected drawable being shown.
     */
    private int posColor = 3;
    /**
     * Normal pen drawables by pen index, filled in onCreate; bgColorSelected holds the highlighted
     * versions at the same indices.
     */
    private int[] bgColor = new int[7];

    private int[] bgColorSelected = new int[7];

    /**
     * Draw color for each pen index 0 to 6; the pen views get these same indices as their view ids
     * in onCreate.
     */
    int[] color = new int[]{
            Color.RED,
            Color.parseColor("#FFA500"),
            Color.YELLOW,
            Color.GREEN,
            Color.BLUE,
            Color.parseColor("#800080"),
            Color.parseColor("#460082")};

    private String[] cateName = new String[]{
            "phuongtien", "hoathinh", "nghenghiep", "dongvat"
    };

    /**
     * Relies on each pen view's id being its index, set in onCreate, so v.getId() indexes the
     * arrays directly.
     */
    View.OnClickListener penClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Swaps the highlight from the old pen to the tapped one and sets its color; tapping
            // the pen already selected skips this.
            if (v.getId() != posColor) {
                ivColor[v.getId()].setImageResource(bgColorSelected[v.getId()]);
                ivColor[posColor].setImageResource(bgColor[posColor]);
                posColor = v.getId();
                imageView.colorDraw = color[v.getId()];
            }
            // The magic pen (index 6) draws a random color from colorRandom on every tap, and this
            // replaces the color[6] just set above.
            if (v.getId() == 6) {
                Random randomGenerator = new Random();

                // nextInt(n) returns 0 to n-1, so every one of the six entries can be picked.
                int randomInt = randomGenerator.nextInt(colorRandom.length);
                imageView.colorDraw = colorRandom[randomInt];
            }
        }
    };
    private final SensorEventListener mSensorListener = new SensorEventListener() {

        // Acts as a high-pass filter on the acceleration magnitude. At rest the magnitude stays
        // near gravity (about 9.81), so delta is about 0 and mAccel decays by 10% for each event.
        public void onSensorChanged(SensorEvent se) {
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];
            mAccelLast = mAccelCurrent;
            mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = mAccelCurrent - mAccelLast;
            // Example: starting from mAccel 0, a reading whose magnitude jumps from 9.8 to 19.8
            // gives delta 10, so mAccel becomes 10 and passes the threshold of 8.
            mAccel = mAccel * 0.9f + delta;
            // shaking the device clears the drawing
            if (mAccel > 8) {
                // Drops every brush stroke and puts the clean outline back as the background.
                imageView.lines.clear();
                imageView.setBackground(mask);
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake while coloring and hides the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // The Surface is added to this layout later, in onWindowFocusChanged.
        rlRoot = (RelativeLayout) findViewById(R.id.llroot);

        //color
        ivColor[0] = (ImageView) this.findViewById(R.id.ivcolorred);
        // Replaces the layout id with the pen index so that penClickListener can use getId() as an
        // array index.
        ivColor[0].setId(0);
        ivColor[0].setOnClickListener(penClickListener);
        ivColor[1] = (ImageView) this.findViewById(R.id.ivcolororange);
        ivColor[1].setId(1);
        ivColor[1].setOnClickListener(penClickListener);
        ivColor[2] = (ImageView) this.findViewById(R.id.ivcoloryellow);
        ivColor[2].setId(2);
        ivColor[2].setOnClickListener(penClickListener);
        ivColor[3] = (ImageView) this.findViewById(R.id.ivcolorgreen);
        ivColor[3].setId(3);
        ivColor[3].setOnClickListener(penClickListener);
        ivColor[4] = (ImageView) this.findViewById(R.id.ivcolorblue);
        ivColor[4].setId(4);
        ivColor[4].setOnClickListener(penClickListener);
        ivColor[5] = (ImageView) this.findViewById(R.id.ivcolorpuple);
        ivColor[5].setId(5);
        ivColor[5].setOnClickListener(penClickListener);
        ivColor[6] = (ImageView) this.findViewById(R.id.ivcolormagic);
        ivColor[6].setId(6);
        ivColor[6].setOnClickListener(penClickListener);

        // Same order as the color array: red, orange, yellow, green, blue, purple, magic.
        bgColor[0] = R.drawable.pen_red;
        bgColorSelected[0] = R.drawable.pen_red_sel;

        bgColor[1] = R.drawable.pen_orange;
        bgColorSelected[1] = R.drawable.pen_orange_sel;

        bgColor[2] = R.drawable.pen_yellow;
        bgColorSelected[2] = R.drawable.pen_yellow_sel;

        bgColor[3] = R.drawable.pen_green;
        bgColorSelected[3] = R.drawable.pen_green_sel;

        bgColor[4] = R.drawable.pen_blue;
        bgColorSelected[4] = R.drawable.pen_blue_sel;

        bgColor[5] = R.drawable.pen_puple;
        bgColorSelected[5] = R.drawable.pen_puple_sel;

        bgColor[6] = R.drawable.pen_magic;
        bgColorSelected[6] = R.drawable.pen_magic_sel;

        //BACKGROUND MUSIC
        mediaPlayerBackground = MediaPlayer.create(getBaseContext(), R.raw.bg);
        // Created here but started only in onResume and only while isSound is true.
        mediaPlayerBackground.setLooping(true);

        // Both extras are required; getExtras() on an Intent without extras, or an index out of
        // range, fails here or when the asset path is built.
        mId = getIntent().getExtras().getInt("id");
        cate = getIntent().getExtras().getInt("CATE");

        ivZoom = (ImageView) findViewById(R.id.ivzoom);
        ivZoom.setOnClickListener(this);

        ivSound = (ImageView) findViewById(R.id.ivsound);
        ivSound.setOnClickListener(this);

        ivExport = (ImageView) findViewById(R.id.ivexport);
        ivExport.setOnClickListener(this);

        ivUndo = (ImageView) findViewById(R.id.ivundo);
        ivUndo.setOnClickListener(this);

        ivBrush = (ImageView) findViewById(R.id.ivbrush);
        ivBrush.setOnClickListener(this);

        ivPaintBucket = (ImageView) findViewById(R.id.ivpaintbucket);
        ivPaintBucket.setOnClickListener(this);

        ivShare = (ImageView) findViewById(R.id.ivshare);
        ivShare.setOnClickListener(this);

        // Example: cate 3 with mId 2 gives "images/dongvat/ga_stroke.png".
        mask = CoreLib.getBitmapFromAsset(this, "images/" + cateName[cate] + "/" + mNames[cate][mId] + ".png");

        //ActionItems
        ActionItem brush = new ActionItem(ID_BRUSH, getResources().getDrawable(R.drawable.brush));
        ActionItem fill = new ActionItem(ID_FILL, getResources().getDrawable(R.drawable.bucket));
        ActionItem eraser = new ActionItem(ID_ERASER, getResources().getDrawable(R.drawable.eraser));

        //QuickAction
        mQuickActionSelectModeDraw = new QuickAction(getBaseContext());

        //QuickACtion Items
        mQuickActionSelectModeDraw.addActionItem(brush);
        mQuickActionSelectModeDraw.addActionItem(fill);
        mQuickActionSelectModeDraw.addActionItem(eraser);

        //Click
        mQuickActionSelectModeDraw.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // Each choice sets the mode icon and isFill. Brush and fill use the current pen
                // color again, so leaving the eraser brings back the last pen color.
                if (actionId == ID_BRUSH) {
                    ivPaintBucket.setImageResource(R.drawable.brush_hover);
                    imageView.isFill = false;
                    imageView.colorDraw = color[posColor];
                } else if (actionId == ID_FILL) {
                    ivPaintBucket.setImageResource(R.drawable.bucket_hover);
                    imageView.isFill = true;
                    imageView.colorDraw = color[posColor];
                } else if (actionId == ID_ERASER) {
                    ivPaintBucket.setImageResource(R.drawable.eraser_hover);
                    imageView.isFill = false;
                    // -1 is the ARGB int of opaque white (Color.WHITE), so the eraser paints
                    // white.
                    imageView.colorDraw = -1;
                }
            }
        });

        mQuickActionSelectModeDraw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        //Setup ShakeEvent
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Also registered again in onResume and unregistered in onStop.
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        mAccel = 0.00f;
        // Starting both readings at gravity makes the first delta close to 0 when the device is at
        // rest, so the first event does not count as a shake.
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;


    }

    @SuppressLint({"SimpleDateFormat", "SdCardPath"})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivzoom:
                // Flips the Surface's zoom flag and shows the icon for the opposite action.
                if (imageView.inZoom) {
                    ivZoom.setImageResource(R.drawable.ivzoom);
                    imageView.inZoom = false;
                } else {
                    ivZoom.setImageResource(R.drawable.ivunzoom);
                    imageView.inZoom = true;
                }
                break;

            case R.id.ivpaintbucket:
                mQuickActionSelectModeDraw.show(v);
                break;

            case R.id.ivundo:
                // Undo follows the current mode: in fill mode it only reverts fills, and in brush
                // and eraser modes it only removes strokes.
                if (imageView.isFill) {
                    if (imageView.pointCenters.size() > 0) {
                        PointCenter pointCenter = imageView.pointCenters.pop();
                        // Fills the saved point again with the recorded new and old colors, passed
                        // in that order, with tolerance 10.
                        FloodFill filler = new FloodFill(imageView.mMask, pointCenter.getColorNew(), pointCenter.getColorOld());
                        filler.setTolerance(10);
                        try {
                            // If the fill throws, the exception is swallowed and mMask keeps its
                            // earlier value, but the point has already been popped from the stack.
                            imageView.mMask = filler.floodFill(pointCenter.getX(), pointCenter.getY());
                            imageView.invalidate();
                        } catch (Exception e) {

                        }

                    }
                } else {
                    // Removes the most recent stroke; with no strokes nothing happens.
                    if (imageView.lines.size() > 0) {
                        imageView.lines.remove(imageView.lines.size() - 1);
                        imageView.invalidate();
                    }
                }
                break;

            case R.id.ivsound:
                if (isSound) {
                    isSound = false;
                    mediaPlayerBackground.pause();
                    ivSound.setImageResource(R.drawable.sound_off);
                } else {
                    isSound = true;
                    ivSound.setImageResource(R.drawable.sound);
                    mediaPlayerBackground.start();
                }
                break;

            case R.id.ivbrush:
                seekBar();
                break;

            case R.id.ivexport:
                // Creates the save folder on external storage the first time.
                if (!wallpaperDirectory.exists()) {
                    wallpaperDirectory.mkdirs();
                }
                // Leaves zoom before the view is captured, and the original layout params are put
                // back after the save.
                imageView.unZoom();
                // The toast shows only when save returns true; a failed save shows nothing.
                if (imageView.save(mNames[cate][mId], wallpaperDirectory, CoreLib.loadBitmapFromView(imageView))) {
                    Toast.makeText(this, "SAVED", Toast.LENGTH_LONG).show();
                }
                imageView.setLayoutParams(layoutParams);

                break;
            case R.id.ivshare:
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                // The capture goes onto a white-filled bitmap of the same size and config. JPEG
                // has no alpha channel, so transparent areas come out white instead of black.
                Bitmap b = Bitmap.createBitmap(CoreLib.loadBitmapFromView(imageView).getWidth(), CoreLib.loadBitmapFromView(imageView).getHeight(), CoreLib.loadBitmapFromView(imageView).getConfig());
                Canvas canvas = new Canvas(b);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(CoreLib.loadBitmapFromView(imageView), 0, 0, null);

                // Quality 100; the whole image stays in memory until it is written.
                b.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                File f = new File(Environment.getExternalStorageDirectory()
                        + File.separator + "temporary_file.jpg");
                // createNewFile does nothing if the file already exists, and FileOutputStream then
                // truncates it, so each share overwrites the same file.
                try {
                    f.createNewFile();
                    FileOutputStream fo = new FileOutputStream(f);
                    fo.write(bytes.toByteArray());
                    fo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a write error the share is dropped and the layout params are not reset.
                    break;
                }
                imageView.setLayoutParams(layoutParams);
                // Sends the temporary JPEG as a file Uri, with a subject and title built from app
                // strings and the package name, through a chooser.
                Intent shareCaptionIntent = new Intent(Intent.ACTION_SEND);
                shareCaptionIntent.setType("image/*");
                shareCaptionIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                shareCaptionIntent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        "My colorful picture from Kids Coloring. FREE Google Play: "
                                + getBaseContext().getResources()
                                .getString(R.string.app_name)
                                + " - Download Now on the Andriod Market: https://play.google.com/store/apps/details?id="
                                .concat(getBaseContext().getPackageName()));
                shareCaptionIntent.putExtra(Intent.EXTRA_TITLE, getResources().getString(
                        R.string.share_text).concat(getPackageName()));

                startActivity(Intent.createChooser(shareCaptionIntent, getResources().getString(R.string.app_name)));


                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes music only if the user has not muted it; onPause uses the same check.
        if (isSound) {
            mediaPlayerBackground.start();
        }
        // Listens again because onStop unregistered it.
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Window focus can change many times, so the null check makes sure the Surface is created
        // and added only once, when the layout exists.
        if (imageView == null) {
            imageView = new Surface(this, mask);
            // The Surface is exactly the mask's pixel size.
            layoutParams = new RelativeLayout.LayoutParams(
                    mask.getWidth(), mask.getHeight());
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            imageView.setLayoutParams(layoutParams);
            rlRoot.addView(imageView);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isSound) {
            mediaPlayerBackground.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops shake detection while the activity is not visible.
        mSensorManager.unregisterListener(mSensorListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player; it is not used after this.
        mediaPlayerBackground.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Back on key down closes the screen directly; any other key, or a back event that
                // is not a down action, goes to the default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    ret = true;
                    finish();
                }
            }
            break;
        }
        if (!ret)
            ret = super.onKeyDown(keyCode, event);
        return ret;
    }

    public void seekBar() {
        LayoutInflater factory = LayoutInflater.from(this);
        // Dialog content with a label and a SeekBar, both set from the Surface's current brush
        // size.
        final View seekView = factory.inflate(R.layout.brush_size, null);
        final TextView textValue = (TextView) seekView.findViewById(R.id.amount);
        final SeekBar seekBar = (SeekBar) seekView.findViewById(R.id.mSize);

        textValue.setText(getResources().getString(R.string.brush_text) + " " + imageView.size);
        seekBar.setProgress(imageView.size);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(seekView)
                .setCancelable(true)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.brush_size)

                .create();

        // OK applies the slider value to the Surface; Cancel closes the dialog without applying
        // it.
        seekView.findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageView.size = seekBar.getProgress();
                dialog.dismiss();
            }
        });

        seekView.findViewById(R.id.b_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Avoids showing a dialog on an activity that is already finishing.
        if (!isFinishing()) {
            dialog.show();
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int progress,
                                          boolean arg2) {
                // Updates only the label while dragging; the brush size changes only when OK is
                // pressed.
                textValue.setText(getText(R.string.brush_text) + " " + progress);
            }
        });
    }

}
