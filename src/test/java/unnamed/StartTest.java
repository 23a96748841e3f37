package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheMainMenu() throws Exception {
        Harness game = Harness.fresh();
        assertEquals("Главное меню", game.title());
        assertArrayEquals(new String[] {"Меню Игры>", "Опции>", "Помощь>", "О моде>", "Выход из игры"}, game.labels());
        game.stop();
    }
}
