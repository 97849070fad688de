/*
 * Displays a line-art bitmap and lets the user color it, either by flood-filling tapped regions or
 * by drawing freehand strokes, with panning and pinch zoom in a separate mode. onTouchEvent maps
 * touches into image coordinates using mPosX, mPosY and mScaleFactor. In fill mode it replaces
 * mMask with FloodFill's result and pushes each fill onto pointCenters; in draw mode it appends
 * Points to the current stroke in lines. onDraw applies the same translate and scale, draws mMask,
 * then renders each stroke as a smoothed cubic path, and save writes a bitmap over white to a
 * timestamped PNG.
 */
package vn.edu.eltano.colorme.surface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.obnenia.kidcoloring.FloodFill;
import com.obnenia.kidcoloring.PointCenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import vn.edu.eltano.colorme.utils.Point;

public class Surface extends View {

	private ScaleGestureDetector mScaleDetector;
	private Paint paint;
	/**
	 * Bitmap that is both shown and flood-filled; each successful fill replaces it with the bitmap
	 * FloodFill returns.
	 */
	public Bitmap mMask;
	/**
	 * True makes a tap flood a region; false makes a drag draw a stroke.
	 */
	public boolean isFill = true;
	/**
	 * Copied into each new Point; onDraw uses it as the stroke width and as the end-cap circle
	 * diameter, in image units.
	 */
	public int size = 5;
	public int colorDraw = Color.GREEN;
	/**
	 * One list per stroke; each ACTION_DOWN in draw mode appends a new empty list here.
	 */
	public List<List<Point>> lines = new ArrayList<List<Point>>();
	private Drawable mImage;
	/**
	 * Stroke that currently receives move points; after a down it is the same list object as the
	 * last entry of lines.
	 */
	public List<Point> points = new ArrayList<Point>();
	/**
	 * Fill history, used to tell whether a tapped color was produced by an earlier fill.
	 */
	public Stack<PointCenter> pointCenters = new Stack<PointCenter>();
	public boolean inZoom = false;
	private float mLastTouchX;
	private float mLastTouchY;
	private float mPosX = 0;
	private float mPosY = 0;
	private Resources resources;
	private int mWidthCanvas, mHeightCanvas;
	private static final int INVALID_POINTER_ID = -1;
	private int mActivePointerId = INVALID_POINTER_ID;
	/**
	 * -10 means not yet computed; the first onDraw replaces it with a fit-to-width scale, e.g.
	 * view width 1080 and image width 540 give 2.0.
	 */
	private float mScaleFactor = -10;

	public Surface(Context context, Bitmap bitmap) {
		super(context);
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleListener());
		mMask = bitmap;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(15);
		resources = getResources();
	}

	/**
	 * Unlike setBitmap, this also requests a redraw.
	 */
	public void setBackground(Bitmap mask) {
		mMask = mask;
		invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mWidthCanvas = getWidth();
		mHeightCanvas = getHeight();

		// Wrapped anew on every draw so a bitmap replaced by a fill is picked up.
		mImage = new BitmapDrawable(mMask);
		mImage.setBounds(0, 0, mImage.getIntrinsicWidth(),
				mImage.getIntrinsicHeight());
		if (mScaleFactor == -10) {
			mScaleFactor = (float) getWidth() / mImage.getIntrinsicWidth();
		}

		// Translate then scale maps image point (x, y) to screen (mPosX + x*s, mPosY + y*s); the
		// touch code applies the inverse.
		canvas.save();
		canvas.translate(mPosX, mPosY);
		canvas.scale(mScaleFactor, mScaleFactor);
		mImage.draw(canvas);
		for (int k = 0; k < lines.size(); k++) {
			List<Point> linePoints = lines.get(k);
			Path path = new Path();
			int i = 0;

			// Strokes with fewer than two points skip the caps and tangent update and produce only
			// a moveTo.
			if (linePoints.size() > 1) {
				// A default Paint fills, so the two circles act as round end caps of radius size /
				// 2.
				Paint temp = new Paint();
				temp.setColor(linePoints.get(0).color);
				canvas.drawCircle(linePoints.get(0).x, linePoints.get(0).y,
						linePoints.get(0).size / 2, temp);
				canvas.drawCircle(linePoints.get(linePoints.size() - 1).x,
						linePoints.get(linePoints.size() - 1).y, linePoints
								.get(0).size / 2, temp);
				paint.setColor(linePoints.get(0).color);
				// Tangents are recomputed only for the last two points; earlier points keep the dx
				// and dy set on earlier draws.
				i = linePoints.size() - 2;
				while (i < linePoints.size()) {
					if (i >= 0) {
						Point point = linePoints.get(i);

						// Each tangent is one third of the neighbor difference, e.g. prev (0,0)
						// and next (30,60) give dx 10, dy 20.
						if (i == 0) {
							Point next = linePoints.get(i + 1);
							point.dx = ((next.x - point.x) / 3);
							point.dy = ((next.y - point.y) / 3);
						} else if (i == linePoints.size() - 1) {
							Point prev = linePoints.get(i - 1);
							point.dx = ((point.x - prev.x) / 3);
							point.dy = ((point.y - prev.y) / 3);
						} else {
							Point next = linePoints.get(i + 1);
							Point prev = linePoints.get(i - 1);
							point.dx = ((next.x - prev.x) / 3);
							point.dy = ((next.y - prev.y) / 3);
						}
					}
					i++;
				}
			}
			boolean first = true;
			// Starts with moveTo, then joins each pair with a cubic whose controls are prev + prev
			// tangent and point − point tangent.
			for (i = 0; i < linePoints.size(); i++) {
				Point point = linePoints.get(i);
				if (first) {
					first = false;
					path.moveTo(point.x, point.y);
				} else {
					Point prev = linePoints.get(i - 1);
					path.cubicTo(prev.x + prev.dx, prev.y + prev.dy, point.x
							- point.dx, point.y - point.dy, point.x, point.y);
				}
			}
			// An empty stroke throws on get(0); the exception is swallowed and the width from the
			// previous stroke stays in effect.
			try {
				paint.setStrokeWidth(lines.get(k).get(0).size);
			} catch (Exception e) {

			}

			canvas.drawPath(path, paint);
		}

		canvas.restore();
	}

	public float convertDPToPX(float size) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,
				resources.getDisplayMetrics());
	}

	/**
	 * Restores the fit-to-width scale and the origin; needs mImage, which exists only after onDraw
	 * has run once.
	 */
	public void unZoom() {
		mScaleFactor = (float) getWidth() / mImage.getIntrinsicWidth();
		mPosX = 0;
		mPosY = 0;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		// The scale detector sees events only in zoom mode, so pinches in coloring mode do
		// nothing.
		if (inZoom) {
			mScaleDetector.onTouchEvent(ev);
		}
		int pointerIndex;
		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:

			if (!inZoom) {

				if (this.isFill) {
					// Subtracts the pan, passes the offset through convertDPToPX, then divides by
					// the scale, e.g. density 2, touch x 300, mPosX 0, scale 2 give pixel 300.
					int tempX = (int) (convertDPToPX(ev.getX() - mPosX) / mScaleFactor);
					int tempY = (int) (convertDPToPX(ev.getY() - mPosY) / mScaleFactor);
					// Taps outside the bitmap are ignored, with no redraw.
					if (tempX >= 0 && tempX < mMask.getWidth() && tempY >= 0
							&& tempY < mMask.getHeight()) {

						int color = mMask.getPixel(tempX, tempY);
						boolean paintedBefore = false;
						for (int i = 0; i < pointCenters.size(); i++) {
							if (pointCenters.get(i).getColorNew() == color) {
								paintedBefore = true;
								break;
							}
						}

						if (color != Color.TRANSPARENT) {

							// Fills only white pixels or colors an earlier fill produced, and
							// skips the fill when the pixel already has the current color.
							if ((paintedBefore || color == Color.WHITE)
									&& color != colorDraw) {
								// The fill is recorded before it runs, so it stays in the history
								// even if floodFill throws.
								PointCenter pointCenter = new PointCenter();
								pointCenter.setX(tempX);
								pointCenter.setY(tempY);
								pointCenter.setColorOld(color);
								pointCenter.setColorNew(colorDraw);
								pointCenters.add(pointCenter);
								FloodFill filler = new FloodFill(mMask, color,
										colorDraw);
								filler.setTolerance(10);
								try {
									// On an exception mMask keeps its previous bitmap.
									mMask = filler.floodFill(tempX, tempY);
								} catch (Exception e) {

								}
							}

						}

						invalidate();
					}
				} else {
					// The new list goes into lines at once, so onDraw shows the stroke while
					// points arrive.
					points = new ArrayList<Point>();
					lines.add(points);
				}
			}

			else {
				final float x = ev.getX();
				final float y = ev.getY();
				mLastTouchX = x;
				mLastTouchY = y;
				// The first pointer becomes the one whose movement pans.
				mActivePointerId = ev.getPointerId(0);
			}
			result = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!inZoom) {
				if (!this.isFill) {
					Point point = new Point();
					// Truncates the raw coordinate, subtracts the pan and divides by the scale,
					// e.g. touch x 500, mPosX 100, scale 2 give 200.
					point.x = ((int) ev.getX() - mPosX) / mScaleFactor;
					point.y = ((int) ev.getY() - mPosY) / mScaleFactor;
					point.size = size;
					point.color = colorDraw;
					points.add(point);

					invalidate();

				}
			}

			else {
				pointerIndex = ev.findPointerIndex(mActivePointerId);
				final float x = ev.getX(pointerIndex);
				final float y = ev.getY(pointerIndex);

				// Panning is suppressed during a pinch, but the last position is still updated so
				// the next pan starts without a jump.
				if (!mScaleDetector.isInProgress()) {
					final float dx = x - mLastTouchX;
					final float dy = y - mLastTouchY;

					mPosX += dx;
					mPosY += dy;

					invalidate();
				}
				mLastTouchX = x;
				mLastTouchY = y;
			}
			result = true;
			break;
		case MotionEvent.ACTION_UP: {
			mActivePointerId = INVALID_POINTER_ID;
			result = true;
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			mActivePointerId = INVALID_POINTER_ID;
			result = true;
			break;
		}
		// When the tracked pointer lifts, tracking moves to the other of the first two pointers
		// and its position becomes the new reference.
		case MotionEvent.ACTION_POINTER_UP: {
			if (inZoom) {
				pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int pointerId = ev.getPointerId(pointerIndex);
				if (pointerId == mActivePointerId) {

					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					mLastTouchX = ev.getX(newPointerIndex);
					mLastTouchY = ev.getY(newPointerIndex);
					mActivePointerId = ev.getPointerId(newPointerIndex);
				}
			}
			result = true;
			break;
		}

		default:
			result = super.onTouchEvent(ev);
			break;
		}
		return result;
	}

	public void setBitmap(Bitmap bmp) {
		mMask = bmp;
	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Scales, clamps to 0.1–10, then shifts the pan by half the scale change times the
			// view size, e.g. width 1000 and scale 1 to 1.2 move mPosX by −100.
			float oldScale = mScaleFactor;
			mScaleFactor *= detector.getScaleFactor();
			mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 10.0f));
			mPosX = mPosX - (mScaleFactor - oldScale) / 2 * mWidthCanvas;
			mPosY = mPosY - (mScaleFactor - oldScale) / 2 * mHeightCanvas;
			invalidate();
			return true;
		}
	}

	/**
	 * Empties the current stroke in place; as the same list sits in lines, that stroke draws as
	 * empty while earlier strokes remain, and no redraw is requested.
	 */
	public void clear() {
		points.clear();
	}

	/**
	 * Affects only the shared stroke paint, not the end-cap circles, which use their own paints.
	 */
	public void setMaskFilter(MaskFilter maskFilter) {
		paint.setMaskFilter(maskFilter);
	}

	@SuppressLint("SimpleDateFormat")
	public boolean save(String name, File wallpaperDirectory, Bitmap btm) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String currentDateandTime = sdf.format(new Date());
		File file = new File(wallpaperDirectory.toString() + "/" + name
				+ currentDateandTime + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			Bitmap newBitmap = Bitmap.createBitmap(btm.getWidth(),
					btm.getHeight(), btm.getConfig());
			Canvas canvas = new Canvas(newBitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(btm, 0, 0, null);
			boolean saved = newBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
			return saved;
		} catch (IOException e) {
			return false;
		}
	}
}
