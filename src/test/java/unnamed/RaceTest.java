/*
 * Rides the first track through the harness: the throttle and brake, the timer starting at the
 * start line, a crash that puts the bike back at the start, and passing the finish. Movement is
 * checked with moved(), in pixels, so "standing still" means under 4 pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RaceTest {
    @Test
    public void throttleDrivesTheBikeAndTheTimerStartsAtTheStartLine() throws Exception {
        final Harness game = Harness.fresh();
        game.startRace();
        // The bike does not move without the throttle, and the timer stays at 0 before the start
        // line.
        assertTrue("the bike stands still", Math.abs(game.moved(1000)) < 4);
        assertEquals(0, game.app.elapsedTime);
        int up = game.screen().getKeyCode(Canvas.UP);
        game.hold(up);
        game.await("the start line", new Harness.Condition() {
            public boolean holds() {
                // Waits until the front wheel is 16 pixels (16 << 14 units) past the start line.
                return game.frontX() > game.app.settings.getMinX() + (16 << 14);
            }
        });
        assertTrue(game.app.elapsedTime > 0);
        assertTrue(game.moved(500) > 10);
        game.release(up);
        // The throttle is released before the brake is held, and a second is allowed before
        // movement is measured.
        game.hold(game.screen().getKeyCode(Canvas.DOWN));
        Thread.sleep(1000);
        assertTrue("the brake stops the bike", Math.abs(game.moved(500)) < 4);
        game.stop();
    }

    @Test
    public void aFallShowsCrashedAndRestartsTheTrack() throws Exception {
        final Harness game = Harness.fresh();
        game.startRace();
        game.hold(game.screen().getKeyCode(Canvas.UP));
        // Throttle and LEFT held together end in the crash message.
        game.hold(game.screen().getKeyCode(Canvas.LEFT));
        game.await("the crash", new Harness.Condition() {
            public boolean holds() {
                return "Разбит!".equals(game.screen().message);
            }
        });
        game.release(game.screen().getKeyCode(Canvas.UP));
        game.release(game.screen().getKeyCode(Canvas.LEFT));
        game.await("the restart", new Harness.Condition() {
            public boolean holds() {
                // After a crash the front wheel is back before the start line and the timer is
                // back at 0.
                return game.frontX() < game.app.settings.getMinX() && game.app.elapsedTime == 0;
            }
        });
        game.stop();
    }

    @Test
    public void passingTheFinishEndsTheRace() throws Exception {
        final Harness game = Harness.fresh();
        game.startRace();
        game.hold(game.screen().getKeyCode(Canvas.UP));
        game.await("the finish message", new Harness.Condition() {
            public boolean holds() {
                // Either finish message counts.
                return "Выиграл!".equals(game.screen().message) || "На колесе!".equals(game.screen().message);
            }
        });
        game.awaitMenu("Пройдено!");
        // The result shows the time as elapsedTime / 10 through ScoreTable.formatTime, after " 0".
        assertEquals(" 0" + ScoreTable.formatTime(game.app.elapsedTime / 10), game.label(1));
        game.stop();
    }
}
