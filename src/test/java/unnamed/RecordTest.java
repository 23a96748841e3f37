/*
 * Rides to the finish and checks the result screens: a podium time asks for a name, which then
 * appears in the track's records. Finishing tracks unlocks the next track, a difficulty and a
 * bike, and all of it is still there after a restart.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RecordTest {
    /**
     * For each of the three letters, presses DOWN once per step from the current letter up to the
     * wanted one ('A' to 'B' is one press), then RIGHT to the next letter; FIRE confirms. A letter
     * below the current one gets no presses.
     */
    private void rename(Harness game, String name) throws Exception {
        game.choose(game.label(3));
        game.awaitMenu("Твоё имя");
        for (int i = 0; i < 3; i++) {
            for (int letter = game.menu().getInputBytes()[i]; letter < name.charAt(i); letter++) {
                game.press(Canvas.DOWN);
            }
            game.press(Canvas.RIGHT);
        }
        game.press(Canvas.FIRE);
        game.awaitMenu("Пройдено!");
    }

    @Test
    public void aPodiumTimeTakesANameAndIsListedWithTheTrackRecords() throws Exception {
        Harness game = Harness.fresh();
        game.choose("Меню Игры>");
        game.awaitMenu("Меню игры");
        game.choose("Рекордык>");
        game.awaitMenu("Рекордык");
        // A fresh start has no record for the first track and bike.
        assertArrayEquals(new String[] {"Разгон", "Мотик:100 л.с", "Нет рекордыка", ">>"}, game.labels());
        game.choose(">>");
        game.awaitMenu("Меню игры");
        game.choose("Поехали>>");
        game.awaitRace();
        game.rideToFinish();
        String time = " 0" + ScoreTable.formatTime(game.app.elapsedTime / 10);
        // First place shows the time, "Далее" and the default name AAA.
        assertArrayEquals(new String[] {"Первое место!", time, "Далее", "Ник - AAA"}, game.labels());
        rename(game, "BAC");
        assertEquals("Ник - BAC", game.label(3));
        game.choose("Далее");
        // A record line is the place, the name and the formatted time.
        String record = "1 BAC " + ScoreTable.formatTime(game.app.elapsedTime / 10);
        assertEquals("Время:" + time, game.label(0));
        assertEquals(record, game.label(1));
        assertTrue(Arrays.asList(game.labels()).containsAll(Arrays.asList("Следующий:Горка", "Заново:Разгон", "Меню Игры")));
        game.choose("Меню Игры");
        game.awaitMenu("Меню игры");
        game.choose("Рекордык>");
        game.awaitMenu("Рекордык");
        assertEquals(record, game.label(2));
        game.stop();
    }

    @Test
    public void finishingTracksOpensTheNextTrackDifficultyAndBikeAndIsKept() throws Exception {
        Harness game = Harness.fresh();
        game.startRace();
        game.rideToFinish();
        game.choose("Далее");
        game.choose("Следующий:Горка");
        game.awaitRace();
        game.rideToFinish();
        rename(game, "RKE");
        game.choose("Далее");
        // The second finish unlocks the 175 bike, shown both as a menu line and as an alert, and
        // raises the difficulty to 1.
        assertTrue(Arrays.asList(game.labels()).contains("Ты открыл новый мотик:175 л.с"));
        assertEquals("Ты открыл новый мотик:175 л.с", game.alertText());
        assertEquals(1, game.app.menu.getDifficultyValue());
        game.stop();
        game = Harness.restart();
        // After a restart, the progress saved for the two track groups adds up to 2 and the bike
        // progress is 3.
        assertEquals(2, game.app.menu.trackProgress[0] + game.app.menu.trackProgress[1]);
        assertEquals(3, game.app.menu.motifProgress);
        game.choose("Меню Игры>");
        game.awaitMenu("Меню игры");
        game.choose("Рекордык>");
        game.awaitMenu("Рекордык");
        // Four RIGHT presses step the records view on to the 325 bike.
        for (int i = 0; i < 4; i++) {
            game.press(Canvas.RIGHT);
        }
        assertEquals("Мотик:325 л.с", game.label(1));
        game.stop();
    }
}
