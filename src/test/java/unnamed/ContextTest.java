/*
 * Exercises Context directly, without the emulator: the ground-collision result codes, the start
 * and finish lines and progress read from the track data, and the loader that reads the track
 * file. Positions are in body units, where 1 << 14 units make one pixel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * The collision and track rules that the race rests on, on the first easy track, whose ground is
 * flat at height 0 from x 0 to 160 pixels, with the start line at 80 and the finish at 520.
 */
public class ContextTest {
    /**
     * One pixel in body units, so 40 * PIXEL is x 40 pixels and getMinX() / PIXEL gives the start
     * line's 80.
     */
    private static final int PIXEL = 1 << 14;

    /**
     * Tests a lone point at (x, y), opening the collision window 131072 units (8 pixels) either
     * side of x first; collide relies on that window, so prepareCollision must come before it.
     */
    private int collide(Context context, int x, int y, int type) {
        GameTimerTask point = new GameTimerTask();
        point.x = x;
        point.y = y;
        context.prepareCollision(x - 131072, x + 131072, y);
        return context.collide(point, type);
    }

    @Test
    public void aPointIsClearTouchingOrPenetratingByItsDistanceFromTheGround() {
        Context context = new Context();
        int radius = Vehicle.scaleSteps[0];
        // With type 0 the code falls by the point's depth: 100 units above one wheel radius gives
        // 2, 100 below gives 1 and a contactY of 65536, half a radius gives 0; type 2 reports 2
        // where type 0 reported 1.
        assertEquals(2, collide(context, 40 * PIXEL, radius + 100, 0));
        assertEquals(1, collide(context, 40 * PIXEL, radius - 100, 0));
        assertEquals(65536, context.contactY);
        assertEquals(0, collide(context, 40 * PIXEL, radius / 2, 0));
        assertEquals(0, collide(context, 40 * PIXEL, -PIXEL, 2));
        assertEquals(2, collide(context, 40 * PIXEL, radius - 100, 2));
    }

    @Test
    public void startAndFinishLinesComeFromTheTrackData() {
        Context context = new Context();
        assertEquals("Разгон", context.getTrackName(0, 0));
        assertEquals(80, context.getMinX() / PIXEL);
        assertEquals(520, context.getMaxX() / PIXEL);
        // The bike is placed more than two wheel radii before the start line, so it starts clear
        // of it.
        assertTrue(context.getStartX() + Vehicle.scaleSteps[0] * 2 < context.getMinX());
        context.selectTrack(1, 1);
        assertEquals("Спуск", context.getTrackName(1, 1));
        assertEquals(680, context.getMaxX() / PIXEL);
        // The finish at 680 pixels falls between track points endIndex - 1 and endIndex, so
        // endIndex is the first point at or past the finish.
        assertTrue(context.view.getPointX(context.view.endIndex) >= 680);
        assertTrue(context.view.getPointX(context.view.endIndex - 1) < 680);
        // Progress is 16.16: 0 at the start line and 65536, a whole, at the finish point.
        assertEquals(0, context.progressAt(context.getMinX()));
        assertEquals(65536, context.progressAt(context.view.getPointX(context.view.endIndex) * PIXEL));
    }

    @Test
    public void readBigFileReadsTheTrackData() throws Exception {
        byte[] data = GameApp.readBigFile("levels.dat", 4);
        // The first int of the loaded data equals the count of names in trackNames[0].
        assertEquals(new Context().trackNames[0].length, new DataInputStream(new ByteArrayInputStream(data)).readInt());
    }
}
