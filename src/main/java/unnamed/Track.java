/*
 * Stores terrain as a list of points whose x values strictly increase, built by decoding a compact
 * binary stream or added one at a time. It draws the part inside a horizontal view window on a
 * Canvas2. drawOutline draws plain segments with start and finish markers. drawPath draws segments
 * offset toward a given position, plus the markers. When Context.shadowsEnabled is set it also
 * draws a shaded span through drawRange, using indices found during the same pass.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

// Coordinates are kept in 16.16 fixed point, scaled down by 8 (see the "<< 16 >> 3" conversions).
public class Track {

    /**
     * Horizontal window set by setView. Drawing starts at the last point at or left of viewLeft
     * and stops after the first point beyond viewRight.
     */
    private int viewLeft = 0;
    private int viewRight = 0;
    /**
     * Both values are x positions: drawRange uses them as the left and right ends of the shaded
     * span, and drawPath compares point x against them.
     */
    private int cursorX = 0;
    private int cursorY = 0;
    /**
     * Reference y that drawRange measures the gap against.
     */
    private int limit = 0;
    public int minX;
    public int minY;
    public int maxX;
    /**
     * Indices of the points where the start and finish markers go; segmentRatio measures between
     * them.
     */
    public int startIndex = 0;
    public int endIndex = 0;
    public int maxY;
    /**
     * Rows of points actually in use; the array may hold spare rows.
     */
    public int pointCount;
    public int pathState;
    public int[][] points = (int[][]) null;
    public String levelName = "levelname";
    /**
     * Running average of the gap, carried from one drawRange call to the next.
     */
    private int smoothedGap = 0;

    static {
        MultiME.classLoaded("fa");
    }

    public Track() {
        reset();
    }

    /**
     * points is kept, so a new load overwrites rows from index 0 and keeps the array's capacity.
     */
    public void reset() {
        minX = 0;
        minY = 0;
        maxX = 200 << 16;
        pointCount = 0;
        pathState = 0;
    }

    /**
     * Each value becomes internal units; for example, left 10 gives 10 << 16 >> 3 = 81920.
     */
    public void setBounds(int left, int top, int right, int bottom) {
        minX = left << 16 >> 3;
        minY = top << 16 >> 3;
        maxX = right << 16 >> 3;
        maxY = bottom << 16 >> 3;
    }

    /**
     * Reverses the conversion, so 81920 becomes 10 again.
     */
    public int getMinX() {
        return minX << 3 >> 16;
    }

    public int getMinY() {
        return minY << 3 >> 16;
    }

    public int getMaxX() {
        return maxX << 3 >> 16;
    }

    public int getMaxY() {
        return maxY << 3 >> 16;
    }

    public int getPointX(int index) {
        return points[index][0] << 3 >> 16;
    }

    public int getPointY(int index) {
        return points[index][1] << 3 >> 16;
    }

    /**
     * Gives x's position between the start and end points as a 16.16 fraction. For example, start
     * x 0, end x 800 and x 200 give (200 << 32) / 800 >> 16 = 16384, which is 0.25. It returns
     * 65536 when the span is under 3 units or x lies past the end. An x left of the start gives a
     * negative result.
     */
    public int segmentRatio(int x) {
        int offset = x - this.points[this.startIndex][0];
            int width;
        if (((width = this.points[this.endIndex][0] - this.points[this.startIndex][0]) < 0 ? -width : width) >= 3
                && offset <= width) {
            return (int)(((long) offset << 32) / width >> 16);
        }
        return 65536;
    }

    public void setView(int left, int right) {
        viewLeft = left << 16 >> 3;
        viewRight = right << 16 >> 3;
    }

    /**
     * Halves both inputs; setLimits stores its values unchanged together with limit.
     */
    public void setCursor(int x, int y) {
        cursorX = x >> 1;
        cursorY = y >> 1;
    }

    public void setLimits(int a, int b, int c) {
        cursorX = a;
        cursorY = b;
        limit = c;
    }

    /**
     * Does nothing unless end is before the last point, because it reads points[end + 1]. The gap
     * is limit minus the mean y of points start and end + 1, floored at 0. It is capped at 327680
     * when limit is not above both of those y values. Once the smoothed gap exceeds 557056 nothing
     * is drawn. Otherwise grey = smoothedGap * 25 / 65536, so 262144 gives 100 and the largest
     * drawable value gives 212.
     */
    public void drawRange(Canvas2 canvas, int start, int end) {
        int midY;
        if (end < pointCount - 1) {
            int cursorMidY = this.points[start][1] + this.points[end + 1][1] >> 1;
            int gap = this.limit - cursorMidY < 0 ? 0 : this.limit - cursorMidY;
            if (this.limit <= this.points[start][1] || this.limit <= this.points[end + 1][1]) {
                gap = (gap < 327680) ? gap : 327680;
            }
            // 49152 and 16384 are 0.75 and 0.25 in 16.16, so an old value of 400000 with gap 0
            // becomes 300000.
            this.smoothedGap = (int)(this.smoothedGap * 49152L >> 16) + (int)(gap * 16384L >> 16);
            if (this.smoothedGap > 557056) {
                return;
            }

            int offset = this.smoothedGap;
            int intensity = (int)(offset * 1638400L >> 16) >> 16;
            canvas.setColor(intensity, intensity, intensity);
            int deltaX = this.points[start][0] - this.points[start + 1][0];
            int deltaY = this.points[start][1] - this.points[start + 1][1];
            // deltaX is never zero because appendPoint accepts only increasing x. Each end's y is
            // the extended segment's line evaluated at cursorX or cursorY.
            int slopeStart = (int)(((long) deltaY << 32) / deltaX >> 16);
            int midY1 = this.points[start][1] - (int)((long) this.points[start][0] * slopeStart >> 16);
            int offsetStart = (int)((long) this.cursorX * slopeStart >> 16) + midY1;
            deltaX = this.points[end][0] - this.points[end + 1][0];
            deltaY = this.points[end][1] - this.points[end + 1][1];
            int slopeEnd = (int)(((long) deltaY << 32) / deltaX >> 16);
            midY = this.points[end][1] - (int)((long) this.points[end][0] * slopeEnd >> 16);
            int offsetEnd = (int)((long) this.cursorY * slopeEnd >> 16) + midY;
            // When both ends fall in one segment a single line is drawn. Otherwise the span runs
            // from the cursorX point through the inner vertices to the cursorY point. Every y is
            // shifted by 65536 before conversion.
            if (start == end) {
                canvas.drawLine(this.cursorX << 3 >> 16, offsetStart + 65536 << 3 >> 16,
                        this.cursorY << 3 >> 16, offsetEnd + 65536 << 3 >> 16);
            } else {
                canvas.drawLine(this.cursorX << 3 >> 16, offsetStart + 65536 << 3 >> 16,
                        this.points[start + 1][0] << 3 >> 16, this.points[start + 1][1] + 65536 << 3 >> 16);
                for (int i = start + 1; i < end; i++) {
                    canvas.drawLine(this.points[i][0] << 3 >> 16, this.points[i][1] + 65536 << 3 >> 16,
                            this.points[i + 1][0] << 3 >> 16, this.points[i + 1][1] + 65536 << 3 >> 16);
                }
                canvas.drawLine(this.points[end][0] << 3 >> 16, this.points[end][1] + 65536 << 3 >> 16,
                        this.cursorY << 3 >> 16, offsetEnd + 65536 << 3 >> 16);
            }
        }
    }

    /**
     * Synchronized like load, so drawing never sees a half-loaded point list.
     */
    public synchronized void drawPath(Canvas2 canvas, int posX, int posY) {
        int normY;
        int normX;
        int rangeStart = 0, rangeEnd = 0;
            int i;
        // Finds the first point right of viewLeft and steps back one, so the segment crossing the
        // window edge is drawn too.
        for (i = 0; i < this.pointCount - 1 &&
                this.points[i][0] <= this.viewLeft; i++);
        if (i > 0) {
            i--;
        }
        // The offset has length 4.0 in 16.16 and points toward (posX, posY + 3276800), because the
        // code divides by hyp / 4. For example, dirX 0, dirY 1000000 and hyp 1000000 give 262144.
        int dirX = posX - this.points[i][0];
        int dirY = posY + 3276800 - this.points[i][1];
        int hyp = Vehicle.hypot(dirX, dirY);
        dirX = (int)(((long) dirX << 32) / (hyp >> 1 >> 1) >> 16);
        dirY = (int)(((long) dirY << 32) / (hyp >> 1 >> 1) >> 16);
        canvas.setColor(0, 170, 0);
        while (i < this.pointCount - 1) {
            normX = dirX;
            normY = dirY;
            dirX = posX - this.points[i + 1][0];
            dirY = posY + 3276800 - this.points[i + 1][1];
            hyp = Vehicle.hypot(dirX, dirY);
            dirX = (int)(((long) dirX << 32) / (hyp >> 1 >> 1) >> 16);
            dirY = (int)(((long) dirY << 32) / (hyp >> 1 >> 1) >> 16);
            // Each segment runs between the offset positions of its two points. A short tick joins
            // each point to its own offset position.
            canvas.drawLine(this.points[i][0] + normX << 3 >> 16,
                    this.points[i][1] + normY << 3 >> 16,
                    this.points[i + 1][0] + dirX << 3 >> 16,
                    this.points[i + 1][1] + dirY << 3 >> 16);

            canvas.drawLine(this.points[i][0] << 3 >> 16,
                            this.points[i][1] << 3 >> 16,
                            this.points[i][0] + normX << 3 >> 16,
                            this.points[i][1] + normY << 3 >> 16);

            // Records the segment just before the first point right of cursorX and of cursorY.
            // Only i > 1 qualifies, so a stored value is at least 1 and 0 can mean not found yet.
            if (i > 1) {
                if (this.points[i][0] > this.cursorX && rangeStart == 0) {
                    rangeStart = i - 1;
                }
                if (this.points[i][0] > this.cursorY && rangeEnd == 0) {
                    rangeEnd = i - 1;
                }
            }
            if (this.startIndex == i) {
                canvas.drawStartMarker(this.points[this.startIndex][0] + normX << 3 >> 16,
                        this.points[this.startIndex][1] + normY << 3 >> 16);
                // After each marker the path green is set again.
                canvas.setColor(0, 170, 0);
            }
            if (this.endIndex == i) {
                canvas.drawFinishMarker(this.points[this.endIndex][0] + normX << 3 >> 16,
                        this.points[this.endIndex][1] + normY << 3 >> 16);
                canvas.setColor(0, 170, 0);
            }
            if (this.points[i][0] > this.viewRight) {
                break;
            }
            i++;
        }

        canvas.drawLine(this.points[this.pointCount - 1][0] << 3 >> 16,
                this.points[this.pointCount - 1][1] << 3 >> 16,
                this.points[this.pointCount - 1][0] + dirX << 3 >> 16,
                this.points[this.pointCount - 1][1] + dirY << 3 >> 16);
        if (Context.shadowsEnabled) {
            drawRange(canvas, rangeStart, rangeEnd);
        }
    }

    /**
     * Walks the same window as drawPath but draws the raw segments and markers, setting bright
     * green after each marker.
     */
    public synchronized void drawOutline(Canvas2 canvas) {
            int i;
        for (i = 0; i < this.pointCount - 1 &&
                this.points[i][0] <= this.viewLeft; i++);
        if (i > 0) {
            i--;
        }
        while (i < this.pointCount - 1) {
            canvas.drawLine(this.points[i][0] << 3 >> 16,
                    this.points[i][1] << 3 >> 16,
                    this.points[i + 1][0] << 3 >> 16,
                    this.points[i + 1][1] << 3 >> 16);
            if (this.startIndex == i) {
                canvas.drawStartMarker(this.points[this.startIndex][0] << 3 >> 16,
                        this.points[this.startIndex][1] << 3 >> 16);
                canvas.setColor(0, 255, 0);
            }
            if (this.endIndex == i) {
                canvas.drawFinishMarker(this.points[this.endIndex][0] << 3 >> 16,
                        this.points[this.endIndex][1] << 3 >> 16);
                canvas.setColor(0, 255, 0);
            }
            if (this.points[i][0] > this.viewRight) {
                break;
            }
            i++;
        }
    }

    /**
     * Converts integer coordinates to internal units; for example, (3, 5) becomes (24576, 40960).
     */
    public void addPoint(int x, int y) {
        appendPoint(
                x << 16 >> 3,
                y << 16 >> 3);
    }

    /**
     * Storage starts at 100 rows and grows by 30 when full (100, then 130, then 160), with the old
     * rows copied over. A point is kept only if its x is greater than the previous x, and any
     * other point is dropped silently.
     */
    public void appendPoint(int x, int y) {
        if (points == null || points.length <= pointCount) {
                int capacity = 100;
            if (points != null) {
                capacity = (capacity < points.length + 30) ? points.length + 30 : capacity;
            }
                int[][] newPoints = new int[capacity][2];
            if (points != null) {
                System.arraycopy(points, 0, newPoints, 0, points.length);
            }
            points = newPoints;
        }
        if (pointCount == 0 || points[pointCount - 1][0] < x) {
            points[pointCount][0] = x;
            points[pointCount][1] = y;
            pointCount++;
        }
    }

    /**
     * A flag byte of 50 means a 20-byte header follows and is skipped. Next come four bound ints,
     * stored as-is in internal units, then a short count and an absolute first point. Each further
     * point is given as two signed byte deltas, so (10, 20) followed by bytes 5 and -3 gives (15,
     * 17).
     */
    public synchronized void load(DataInputStream stream) throws IOException {
        reset();
        int flags = stream.readByte();
        if (flags == 50) {
            byte[] buffer = new byte[20];
            stream.readFully(buffer);
        }
        int x;
        int y;
        int dy;
        endIndex = 0;
        startIndex = 0;
        minX = stream.readInt();
        minY = stream.readInt();
        maxX = stream.readInt();
        maxY = stream.readInt();
        // The count includes the first point. Points that addPoint rejects still move x and y for
        // the following deltas.
        short pointCountLocal = stream.readShort();
        x = stream.readInt();
        y = stream.readInt();
        addPoint(x, y);
        for (int i = 1; i < pointCountLocal; i++) {
            int delta;
            if ((delta = stream.readByte()) == -1) {
                // A -1 marker is followed by an absolute point instead of a byte delta.
                delta = stream.readInt();
                dy = stream.readInt();
                x = 0;
                y = 0;
            } else {
                dy = stream.readByte();
            }
            x += delta;
            y += dy;
            addPoint(x, y);
        }
    }

    /**
     * Resolves the name from the resource root under the key "fa" that this class registers.
     */
    public static InputStream openResource(String name) {
        return MultiME.getResourceAsStream(new Object().getClass(), "/" + name, "fa");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fa");
    }

    public static void staticSuperCleaningRoutine() {

    }
}
