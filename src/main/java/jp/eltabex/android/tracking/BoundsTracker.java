/*
 * Grows an integer bounding box over segments whose y values are shifted by offset, and walks a
 * step counter along each segment, flagging when it meets a mark that then moves ahead by period.
 */
package jp.eltabex.android.tracking;

public final class BoundsTracker {

	private int offset;
	private int period;

	public Holder holder;

	public int position;
	public int nextMark;
	public int reservedA;
	public int reservedB;
	public int reservedC;

	public int minX;
	public int minY;
	public int maxX;
	public int maxY;

	public int brushSize;
	public int segmentCount;
	public int changedCount;
	public int pointCount;
	public int padding;

	// 線分の外接範囲を広げ、長い方の軸の長さだけ進めて目印に達したら 1 を返す
	public final int trackSegment(int x0, int x1, int y0, int y1) {
		// Only y is shifted by offset; x is used as given.
		int py0 = y0 + offset;
		int py1 = y1 + offset;

		minX = Math.min(Math.min(minX, x0), x1);
		minY = Math.min(Math.min(minY, py0), py1);
		maxX = Math.max(Math.max(maxX, x0), x1);
		maxY = Math.max(Math.max(maxY, py0), py1);

		int hits = 0;
		int dx = Math.abs(x1 - x0);
		int dy = Math.abs(py1 - py0);
		// The longer axis sets the steps, plus one: a segment from (0,0) to (5,2) with position 0,
		// nextMark 3 and period 4 hits at 3, leaves nextMark 7 and position 6, and returns 1.
		if (dy <= dx) {
			for (int i = dx; i >= 0; i--) {
				if (position == nextMark) {
					nextMark += period;
					hits = 1;
				}
				position++;
			}
		} else {
			for (int i = dy; i >= 0; i--) {
				if (position == nextMark) {
					nextMark += period;
					hits = 1;
				}
				position++;
			}
		}
		return hits;
	}
}
