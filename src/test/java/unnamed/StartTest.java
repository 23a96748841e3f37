/*
 * Checks the first screen: a fresh start shows the main menu's five entries, and so does a start
 * whose record store cannot be opened.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheMainMenu() throws Exception {
        Harness game = Harness.fresh();
        assertEquals("Главное меню", game.title());
        assertArrayEquals(new String[] {"Меню Игры>", "Опции>", "Помощь>", "О моде>", "Выход из игры"}, game.labels());
        game.stop();
    }

    @Test
    public void theGameStartsWithDefaultsWhenTheRecordStoreCannotBeOpened() throws Exception {
        // A plain file is put where the record store folder goes, so the store cannot be opened
        // and the game has to fall back to defaults.
        File suite = new File(System.getProperty("user.home"), ".microemulator/suite-null");
        Harness.deleteTree(suite);
        suite.getParentFile().mkdirs();
        suite.createNewFile();
        try {
            Harness game = Harness.restart();
            assertEquals("Главное меню", game.title());
            game.stop();
        } finally {
            // The file is removed even when the test fails, so later tests can open their stores.
            suite.delete();
        }
    }
}
