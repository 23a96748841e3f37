/*
 * Drives the menus through the harness, each test from a fresh start and ending with stop:
 * following links and coming back, changing choices and being refused a locked one, options that
 * act at once and survive an exit, the wrapping of help text, resetting records, and the host
 * pausing a race.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    @Test
    public void linksOpenTheirScreensAndBackReturns() throws Exception {
        Harness game = Harness.fresh();
        String[][] links = {{"Меню Игры>", "Меню игры"}, {"Опции>", "Опции"}, {"Помощь>", "Помощь"}, {"О моде>", "О моде"}};
        for (int i = 0; i < links.length; i++) {
            game.choose(links[i][0]);
            game.awaitMenu(links[i][1]);
            // Even links are left with the ">>" command; odd ones by selecting the last entry and
            // using the "Далее" command, so both ways back are covered.
            if (i % 2 == 0) {
                game.command(">>");
            } else {
                game.select(game.label(game.menu().items.size() - 1));
                game.command("Далее");
            }
            game.awaitMenu("Главное меню");
        }
        game.stop();
    }

    @Test
    public void choicesChangeWithLeftRightAndListsAndLockedOnesAreRefused() throws Exception {
        Harness game = Harness.fresh();
        game.choose("Меню Игры>");
        game.awaitMenu("Меню игры");
        game.select("Сложность");
        // RIGHT on the difficulty raises it from 0 to 1.
        game.press(Canvas.RIGHT);
        assertEquals(1, game.app.menu.getDifficultyValue());
        game.choose("Трасса");
        game.awaitMenu("Трасса");
        // Only two tracks are listed at this difficulty.
        assertArrayEquals(new String[] {"Волны", "Спуск"}, game.labels());
        game.choose("Спуск");
        game.awaitMenu("Меню игры");
        assertEquals(1, game.app.menu.getTrackValue());
        game.choose("Поехали>>");
        // On a fresh start "Спуск" is still locked, so the game refuses to start, shows this alert
        // and stays in the menu.
        assertEquals("Пройди больше уровней, чтоб открыть эту трассу/мотик.", game.alertText());
        assertEquals("Меню игры", game.title());
        game.stop();
    }

    @Test
    public void optionsActAndAreKeptAfterExit() throws Exception {
        Harness game = Harness.fresh();
        game.choose("Опции>");
        game.awaitMenu("Опции");
        game.select("Объемность");
        game.press(Canvas.RIGHT);
        game.select("Тень");
        game.press(Canvas.LEFT);
        game.choose("Детали Чела");
        // Both changes reach the Context flags at once, before the options menu is left.
        assertFalse(Context.volumetricEnabled);
        assertFalse(Context.shadowsEnabled);
        assertEquals(1, game.app.menu.getMotifFlags());
        game.choose(">>");
        game.awaitMenu("Главное меню");
        game.choose("Выход из игры");
        game.await("the exit", new Harness.Condition() {
            public boolean holds() {
                return GameApp.running == false;
            }
        });
        // Setting the flags back to true before restarting shows that the false values after it
        // come from the saved settings, not from statics left by the first run.
        Context.volumetricEnabled = true;
        Context.shadowsEnabled = true;
        game = Harness.restart();
        assertFalse(Context.volumetricEnabled);
        assertFalse(Context.shadowsEnabled);
        assertEquals(1, game.app.menu.getMotifFlags());
        game.startRace();
        Thread.sleep(200);
        // Physics state 1 is what the "Детали Чела" choice, now flag 1, gives in a race.
        assertEquals("the rider is drawn in lines", 1, game.app.physics.getState());
        game.stop();
    }

    @Test
    public void helpAndAboutShowTheirTextWrappedToTheScreen() throws Exception {
        Harness game = Harness.fresh();
        String[] screens = {"Цель", "Управление", "Бонусы!", "Рекордык", "Опции"};
        game.choose("Помощь>");
        game.awaitMenu("Помощь");
        for (int i = 0; i < screens.length; i++) {
            game.choose(screens[i] + ">");
            game.awaitMenu(screens[i]);
            assertTrue(game.labels().length > 2);
            for (int line = 0; line < game.labels().length; line++) {
                // Each help line must fit the screen's width when measured in Menu.FONT.
                assertTrue(game.label(line), Menu.FONT.stringWidth(game.label(line)) <= game.screen().getWidth());
            }
            game.choose(">>");
            game.awaitMenu("Помощь");
        }
        game.command(">>");
        game.choose("О моде>");
        game.awaitMenu("О моде");
        assertEquals("Мод Gravity Путешествие", game.label(game.labels().length - 3));
        game.stop();
    }

    @Test
    public void resetClearsRecordsOnYesAndFullResetRestoresDefaults() throws Exception {
        Harness game = Harness.fresh();
        // A score saved directly through ScoreTable makes a second record store next to the
        // settings, hence the count of 2 below.
        ScoreTable scores = new ScoreTable();
        scores.load(0, 0);
        scores.addRecord(0, "ABC".getBytes(), 1234);
        scores.save();
        game.choose("Опции>");
        game.awaitMenu("Опции");
        game.select("Тень");
        game.press(Canvas.RIGHT);
        game.choose("Сброс рекордыков>");
        game.awaitMenu("Сброс рекордыков");
        game.choose("Нет");
        game.awaitMenu("Опции");
        assertEquals(2, RecordStore.listRecordStores().length);
        game.choose("Сброс рекордыков>");
        game.choose("Да");
        game.awaitMenu("Опции");
        assertEquals("Рекордык сброшен", game.alertText());
        // "Да" deletes the records, leaving only the "GDTRStates" store.
        assertArrayEquals(new String[] {"GDTRStates"}, RecordStore.listRecordStores());
        // Saving again gives the full reset records to clear.
        scores.save();
        game.choose("Сброс рекордыков>");
        game.choose("Полный сброс>");
        game.awaitMenu("Полный сброс");
        game.choose("Да");
        // Right after the full reset the flag reads false; only the restart below shows it back at
        // true.
        assertTrue(Context.shadowsEnabled == false);
        assertArrayEquals(new String[] {"GDTRStates"}, RecordStore.listRecordStores());
        game = Harness.restart();
        assertTrue(Context.shadowsEnabled);
        game.stop();
    }

    @Test
    public void theHostPausingARaceOpensThePauseMenu() throws Exception {
        Harness game = Harness.fresh();
        game.startRace();
        // The host's pauseApp during a race opens the pause menu; startApp and "Дальше" then
        // resume the race.
        MIDletBridge.getMIDletAccess(game.app).pauseApp();
        game.awaitMenu("В игрухе");
        MIDletBridge.getMIDletAccess(game.app).startApp();
        game.choose("Дальше");
        game.awaitRace();
        game.stop();
    }
}
