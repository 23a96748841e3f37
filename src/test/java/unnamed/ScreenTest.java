/*
 * Covers the race screen's own controls: the pause menu's resume and restart, both alternative key
 * schemes chosen in the options, and driving by pointer with the touch-screen joystick on and off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScreenTest {
    @Test
    public void thePauseMenuResumesOrRestartsTheRace() throws Exception {
        Harness game = Harness.fresh();
        game.startRace();
        int up = game.screen().getKeyCode(Canvas.UP);
        game.hold(up);
        // A second and a half of throttle carries the bike past the start line before pausing.
        Thread.sleep(1500);
        game.release(up);
        game.command("Меню");
        game.awaitMenu("В игрухе");
        int pausedAt = game.frontX();
        assertTrue(pausedAt > game.app.settings.getMinX());
        game.choose("Дальше");
        game.awaitRace();
        // Up to 8 pixels (8 << 14 units) of backward movement is tolerated after resuming.
        assertTrue("the race goes on where it was", game.frontX() >= pausedAt - (8 << 14));
        game.command("Меню");
        game.awaitMenu("В игрухе");
        game.choose("Заново:Разгон");
        game.awaitRace();
        Thread.sleep(200);
        assertTrue("the track starts again", game.frontX() < game.app.settings.getMinX());
        game.stop();
    }

    @Test
    public void eachControlSchemeDrivesWithTheKeysOfTheHelpText() throws Exception {
        Harness game = Harness.fresh();
        // Throttle and brake keys for scheme 1 then scheme 2.
        int[][] keys = {{Canvas.KEY_NUM1, Canvas.KEY_NUM4}, {Canvas.KEY_NUM3, Canvas.KEY_NUM6}};
        game.startRace();
        for (int scheme = 1; scheme <= 2; scheme++) {
            game.command("Меню");
            game.awaitMenu("В игрухе");
            game.choose("Опции>");
            game.awaitMenu("Опции");
            game.select("Управление");
            // The scheme option keeps its value between loops, so one RIGHT per loop reaches 1 and
            // then 2.
            game.press(Canvas.RIGHT);
            assertEquals(scheme, game.option("Управление").getValue());
            game.choose(">>");
            game.awaitMenu("В игрухе");
            game.choose("Дальше");
            game.awaitRace();
            game.hold(keys[scheme - 1][0]);
            Thread.sleep(1000);
            assertTrue("throttle", game.moved(500) > 10);
            game.release(keys[scheme - 1][0]);
            game.hold(keys[scheme - 1][1]);
            Thread.sleep(1000);
            assertTrue("brake", Math.abs(game.moved(500)) < 4);
            game.release(keys[scheme - 1][1]);
        }
        game.stop();
    }

    @Test
    public void withTheJoystickOnThePointerDrivesTheBike() throws Exception {
        Harness game = Harness.fresh();
        game.startRace();
        int x = game.screen().getWidth() / 2;
        // A press at the top middle of the screen drives the bike while the joystick is on.
        game.pointer(x, 5, true);
        Thread.sleep(1000);
        assertTrue(game.moved(500) > 10);
        game.pointer(x, 5, false);
        game.command("Меню");
        game.awaitMenu("В игрухе");
        // The track is restarted before the option changes, so the bike stands still again.
        game.choose("Заново:Разгон");
        game.awaitRace();
        game.command("Меню");
        game.awaitMenu("В игрухе");
        game.choose("Опции>");
        game.awaitMenu("Опции");
        game.select("Джойстик для сенсора");
        // RIGHT turns the joystick off, after which the same press must not move the bike.
        game.press(Canvas.RIGHT);
        game.choose(">>");
        game.awaitMenu("В игрухе");
        game.choose("Дальше");
        game.awaitRace();
        game.pointer(x, 5, true);
        assertTrue("the pointer does nothing with the joystick off", Math.abs(game.moved(1000)) < 4);
        game.stop();
    }
}
