package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The level in play: the tracks of the three difficulties, read from /levels.dat, the track that
 * is loaded into view, and the collisions of the vehicle's points with it. Vehicle works in body
 * units, twice the track's units.
 *
 * levels.dat holds, for each difficulty, an int count of tracks, then for each track its name
 * (UTF), the int length of its data and the data in the form Track.load reads.
 */
public class Context {
    public static boolean markerVisible = false;
    public static boolean volumetricEnabled = true;
    public static boolean shadowsEnabled = true;
    /**
     * A point closer to the ground than its radius touches it, and one closer by more than this
     * band penetrates it. Resolving a touch pushes the point out by about as much.
     */
    private static final int TOUCH_BAND = 3000;
    public String[][] trackNames = new String[3][];
    public Track view = new Track();
    public int contactX;
    public int contactY;
    private int firstSegment;
    private int lastSegment;

    public Context() {
        try {
            open(-1, -1).close();
        } catch (IOException e) {
        }
        selectTrack(0, 0);
    }

    /**
     * Reads the track names up to the given track and returns the stream at that track's data.
     */
    private DataInputStream open(int difficulty, int track) throws IOException {
        DataInputStream in = new DataInputStream(Track.openResource("levels.dat"));
        for (int d = 0; d < 3; d++) {
            int count = in.readInt();
            if (trackNames[d] == null) {
                trackNames[d] = new String[count];
            }
            for (int t = 0; t < count; t++) {
                trackNames[d][t] = in.readUTF();
                byte[] data = new byte[in.readInt()];
                if (d == difficulty && t == track) {
                    return in;
                }
                in.readFully(data);
            }
        }
        return in;
    }

    public String getTrackName(int difficulty, int track) {
        return trackNames[difficulty][track];
    }

    /**
     * Loads the track and marks its start and finish lines at the first points past them.
     */
    public void selectTrack(int difficulty, int track) {
        try {
            DataInputStream in = open(difficulty, track);
            view.load(in);
            in.close();
        } catch (IOException e) {
            return;
        }
        for (int i = view.pointCount - 1; i >= 0; i--) {
            if (view.points[i][0] >= view.minX) {
                view.startIndex = i;
            }
            if (view.points[i][0] >= view.maxX) {
                view.endIndex = i;
            }
        }
    }

    public String describeLevel(int difficulty, int track) {
        return (track + 1) + ". " + getTrackName(difficulty, track);
    }

    /**
     * The vehicle starts over the first point of the track, clear of the ground.
     */
    public int getStartX() {
        return (view.points[0][0] << 1) + 262144;
    }

    public int getStartY() {
        return (view.points[0][1] << 1) + 131072;
    }

    public int getMinX() {
        return view.minX << 1;
    }

    public int getMaxX() {
        return view.maxX << 1;
    }

    public void onInput(int x, int y) {
        view.addPoint(x, y);
    }

    /**
     * Chooses the segments under the span lo..hi for the following collide calls; the span and
     * the height y also place the shadow.
     */
    public void prepareCollision(int lo, int hi, int y) {
        view.setLimits(lo >> 1, hi >> 1, y >> 1);
        firstSegment = 0;
        lastSegment = view.pointCount - 1;
        for (int i = 0; i < view.pointCount; i++) {
            if (view.points[i][0] << 1 <= lo) {
                firstSegment = i;
            }
            if (view.points[i][0] << 1 >= hi && lastSegment > i) {
                lastSegment = i;
            }
        }
    }

    /**
     * Returns 0 when the point of the given size type penetrates the ground, 1 when it touches it
     * and 2 when it is clear. contactX and contactY are set to the unit vector from the nearest
     * ground point toward the point.
     */
    public int collide(GameTimerTask point, int type) {
        double best = Double.MAX_VALUE;
        for (int i = firstSegment; i < lastSegment; i++) {
            double ax = view.points[i][0] << 1;
            double ay = view.points[i][1] << 1;
            double dx = (view.points[i + 1][0] << 1) - ax;
            double dy = (view.points[i + 1][1] << 1) - ay;
            double px = point.x - ax;
            double py = point.y - ay;
            double length = Math.sqrt(dx * dx + dy * dy);
            double along = Math.max(0, Math.min(1, (px * dx + py * dy) / (length * length)));
            double nx = px - along * dx;
            double ny = py - along * dy;
            double distance = Math.sqrt(nx * nx + ny * ny);
            boolean under = px >= 0 && px <= dx && py * dx < dy * px;
            if (under || distance < best) {
                // Under the segment, or on it, the way out is its upward normal.
                best = distance;
                contactX = (int) ((distance < 1 || under ? -dy / length : nx / distance) * 65536);
                contactY = (int) ((distance < 1 || under ? dx / length : ny / distance) * 65536);
                if (under) {
                    return 0;
                }
            }
        }
        int radius = Vehicle.scaleSteps[type];
        if (best < radius - TOUCH_BAND) {
            return 0;
        }
        return best < radius ? 1 : 2;
    }

    /**
     * How far x lies between the start and finish lines, in 16.16.
     */
    public int progressAt(int x) {
        return view.segmentRatio(x >> 1);
    }

    public void drawMarker(Canvas2 canvas, int x, int y) {
        canvas.setColor(255, 0, 0);
        canvas.drawCircle(x << 2 >> 16, y << 2 >> 16, 3);
    }

    /**
     * Draws the track's front edge over the vehicle.
     */
    public void drawOverlay(Canvas2 canvas) {
        canvas.setColor(0, 255, 0);
        view.drawOutline(canvas);
    }
}
