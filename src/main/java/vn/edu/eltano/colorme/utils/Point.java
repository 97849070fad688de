/*
 * Stroke sample in image coordinates with color and width; Surface.onDraw fills in dx and dy as
 * curve tangents.
 */
package vn.edu.eltano.colorme.utils;

public class Point {
	public float x;
	public float y;
	public float dx;
	public float dy;
	public float size;
	public int color;

	@Override
	public String toString() {
		return x + ", " + y;
	}
}
