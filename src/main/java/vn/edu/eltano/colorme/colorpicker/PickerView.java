/*
 * Shows a colour strip with a glow marker; dragging inside it reads the strip pixel under the
 * finger into the linked Surface's colorDraw and moves the marker horizontally. setmPaintingView
 * must be called, and the view drawn once, before any drag.
 */
package vn.edu.eltano.colorme.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.facebook.android.R;

import vn.edu.eltano.colorme.surface.Surface;
import vn.edu.eltano.colorme.utils.CoreLib;

public class PickerView extends ImageView {
	
	private Context mContext;
	/**
	 * Integer.MIN_VALUE marks the marker as unplaced; the first onDraw centres it.
	 */
	private int x = Integer.MIN_VALUE;
	private Bitmap btmColorPicker;
	private Bitmap btmColorBubleGlow;
	private Surface mPaintingView;
	
	public PickerView(Context context) {
		super(context);
		mContext = context;
		btmColorBubleGlow = CoreLib.getBitmapFromAsset(context, "images/paint/ColorBubleGlow48.png");
	}
	public PickerView(Context context, AttributeSet attrs){
		super(context,attrs);
		mContext = context;
		btmColorBubleGlow = CoreLib.getBitmapFromAsset(context, "images/paint/ColorBubleGlow48.png");
	}
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);		 
		if (btmColorPicker == null){
			// Scaling to the view's size makes touch coordinates index the bitmap directly.
			btmColorPicker = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.com_facebook_top_background);
			btmColorPicker = Bitmap.createScaledBitmap(btmColorPicker, getWidth(), getHeight(), false);
		}
		if (x==Integer.MIN_VALUE){  
			x = (getWidth()-btmColorBubleGlow.getWidth())/2;
		}		
		Paint p = new Paint();
		canvas.drawBitmap(btmColorBubleGlow, x, (getHeight()-btmColorBubleGlow.getHeight())/2, p);
		
	}
	@Override
	public boolean onTouchEvent(MotionEvent event){
		boolean eventConsumed = true;
		switch(event.getAction()) {
		// Consuming ACTION_DOWN is what makes the following ACTION_MOVE events reach this view.
		case MotionEvent.ACTION_DOWN:
			break;

		case MotionEvent.ACTION_MOVE:		
			// The strict bounds keep the truncated coordinates within 0..width-1 and 0..height-1,
			// so getPixel stays in range.
			if (event.getX()>0 && event.getX()<getWidth() && event.getY()>0 && event.getY()<getHeight()){
				mPaintingView.colorDraw = btmColorPicker.getPixel((int)event.getX(), (int)event.getY());				
				// Centres the marker on the finger: a 48-pixel glow and a touch at x 100 give x
				// 76.
				x = (int) (event.getX() - btmColorBubleGlow.getWidth()/2);
				this.invalidate();
			}
			break;
		default:
			eventConsumed = super.onTouchEvent(event);
		}
		return eventConsumed;
	}
	public Surface getmPaintingView() {
		return mPaintingView;
	}
	public void setmPaintingView(Surface mPaintingView) {
		this.mPaintingView = mPaintingView;
	}	
}
