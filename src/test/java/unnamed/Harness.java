/*
 * Each test gets its game from fresh or restart, which launches a new MIDlet and keeps it in
 * current so the next launch can stop it first. Every key, pointer or command event goes through
 * MicroEmulator's DisplayAccess and is followed by flush, so a check made right after it sees its
 * effect. Waiting is polling: await tests a Condition every 20 ms for up to 60 seconds. The menu
 * helpers read the game's current Menu object directly rather than the screen's pixels.
 */
package unnamed;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator, headless, in the test's JVM, and drives it through the
 * screen's keys, pointer and commands. Record stores are files under user.home, which the build
 * points at target/home.
 */
public class Harness {
    /**
     * The game the last restart launched; restart stops it unless it is already destroyed.
     */
    private static Harness current;
    public final GameApp app;

    private Harness(GameApp app) {
        this.app = app;
    }

    /**
     * Starts the game with no saved state, and waits for the main menu.
     */
    public static Harness fresh() throws Exception {
        // Removes the emulator's folder with the file record stores, so no settings, progress or
        // records survive into the new run.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        return restart();
    }

    /**
     * Starts the game again, keeping the record stores of the last run.
     */
    public static Harness restart() throws Exception {
        if (current != null && !current.app.destroyed) {
            current.stop();
        }
        GameApp.staticSuperCleaningRoutine();
        GameApp.staticClinitSuperClone();
        // Uses file record stores and the system class loader, so the MIDlet's classes are the
        // ones this test loaded and static fields such as GameApp.inMenu and GameApp.running are
        // shared with the test.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "unnamed.GameApp"});
        final GameApp app = (GameApp) MIDletBridge.getCurrentMIDlet();
        Harness game = new Harness(app);
        current = game;
        // Startup counts as finished only once the menu object, its current menu and the inMenu
        // flag all exist and the title is the main menu's.
        game.await("the main menu", new Condition() {
            public boolean holds() {
                return app.menu != null && app.menu.currentMenu != null && GameApp.inMenu
                        && "Главное меню".equals(app.menu.currentMenu.title);
            }
        });
        return game;
    }

    public void stop() throws Exception {
        // Clearing the flag alone would not reach a thread blocked in wait() on the app, so the
        // app's monitor is notified as well; the method then waits for destroyed.
        GameApp.running = false;
        synchronized (app) {
            app.notifyAll();
        }
        await("the game to end", new Condition() {
            public boolean holds() {
                return app.destroyed;
            }
        });
    }

    public interface Condition {
        boolean holds();
    }

    public void await(String what, Condition condition) throws Exception {
        // After 60 seconds a condition that never held fails the test with an AssertionError
        // naming what it waited for.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    public Canvas2 screen() {
        return app.screen;
    }

    public Menu menu() {
        return app.menu.currentMenu;
    }

    public String title() {
        return menu().title;
    }

    public String label(int index) {
        // Every menu item is cast to ActionHandler; any other kind of item throws
        // ClassCastException here.
        return ((ActionHandler) menu().items.elementAt(index)).getLabel();
    }

    public String[] labels() {
        String[] labels = new String[menu().items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = label(i);
        }
        return labels;
    }

    public String selectedLabel() {
        return label(menu().selected);
    }

    /**
     * Turns a game action into this screen's key code, so tests need not know the device's key
     * layout.
     */
    public void press(int gameAction) {
        pressKey(screen().getKeyCode(gameAction));
    }

    public void pressKey(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        flush();
    }

    /**
     * The key stays down until release, which throttle and brake need; press would let go at once.
     */
    public void hold(int keyCode) {
        display().keyPressed(keyCode);
        flush();
    }

    public void release(int keyCode) {
        display().keyReleased(keyCode);
        flush();
    }

    public void pointer(int x, int y, boolean down) {
        if (down) {
            display().pointerPressed(x, y);
        } else {
            display().pointerReleased(x, y);
        }
        flush();
    }

    /**
     * Waits until the display has handled the events sent so far.
     */
    private void flush() {
        // callSerially runs the runnable after the events already queued, so its flag marks those
        // events as handled; a one-element array lets the anonymous class set it. The wait gives
        // up quietly after 5 seconds, checking every 100 ms, or at once on interrupt.
        final boolean[] done = {false};
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public void command(String label) {
        Command command = null;
        // If several commands share the label the last one wins; none at all fails the test.
        Command[] commands = commands();
        for (int i = 0; i < commands.length; i++) {
            if (commands[i].getLabel().equals(label)) {
                command = commands[i];
            }
        }
        if (command == null) {
            throw new AssertionError("no command " + label);
        }
        display().commandAction(command, screen());
        flush();
    }

    public Command[] commands() {
        // Reads the commands of the current displayable's UI; the cast fails when that UI is not a
        // DisplayableImplUI.
        java.util.Vector commands = ((org.microemu.device.impl.ui.DisplayableImplUI) display().getCurrentUI()).getCommandsUI();
        Command[] result = new Command[commands.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((org.microemu.device.ui.CommandUI) commands.elementAt(i)).getCommand();
        }
        return result;
    }

    /**
     * Moves the cursor down to the entry with the label and fires it.
     */
    public void choose(String label) {
        select(label);
        press(Canvas.FIRE);
    }

    /**
     * Moves the cursor to the entry with the label, from the top.
     */
    public void select(String label) {
        // Presses UP once per item, then DOWN until the label is selected, at most size + 1 times;
        // with five items that is five UPs and at most six DOWNs.
        for (int i = 0; i < menu().items.size(); i++) {
            press(Canvas.UP);
        }
        for (int i = 0; i <= menu().items.size() && !label.equals(selectedLabel()); i++) {
            press(Canvas.DOWN);
        }
        // A label the loop never reached fails the test and names the menu's title.
        if (!label.equals(selectedLabel())) {
            throw new AssertionError("no entry " + label + " in " + title());
        }
    }

    public OptionItem option(String label) {
        select(label);
        return (OptionItem) menu().items.elementAt(menu().selected);
    }

    public void awaitMenu(final String title) throws Exception {
        await("menu " + title, new Condition() {
            public boolean holds() {
                // Requiring returnToGame to be false keeps a menu title left over from before a
                // race from matching while the race runs.
                return !screen().returnToGame && menu() != null && title.equals(menu().title);
            }
        });
    }

    public void awaitRace() throws Exception {
        await("the race", new Condition() {
            public boolean holds() {
                return screen().returnToGame && !GameApp.inMenu;
            }
        });
    }

    /**
     * Waits for an alert and for it to close; returns its text.
     */
    public String alertText() throws Exception {
        // Keeps the alert's text once one shows, and holds only when the game screen is current
        // again, so it returns after the alert has closed.
        final String[] text = {null};
        await("an alert", new Condition() {
            public boolean holds() {
                Displayable current = display().getCurrent();
                if (current instanceof Alert) {
                    text[0] = ((Alert) current).getString();
                }
                return text[0] != null && current == screen();
            }
        });
        return text[0];
    }

    /**
     * The x of the vehicle's front wheel, in body units.
     */
    public int frontX() {
        return app.physics.wheels[1].states[5].x;
    }

    /**
     * From the main menu, starts the race on the chosen track.
     */
    public void startRace() throws Exception {
        choose("Меню Игры>");
        awaitMenu("Меню игры");
        choose("Поехали>>");
        awaitRace();
    }

    /**
     * Holds the throttle until the race ends on the result screen.
     */
    public void rideToFinish() throws Exception {
        int up = screen().getKeyCode(Canvas.UP);
        hold(up);
        // The throttle stays down until the results menu appears.
        awaitMenu("Пройдено!");
        release(up);
    }

    /**
     * How far the front wheel moves in the time, in pixels.
     */
    public int moved(int ms) throws Exception {
        int from = frontX();
        Thread.sleep(ms);
        // The subtraction binds before the shift, so the difference in body units becomes pixels:
        // 163840 units give 10. Negative moves round toward minus infinity.
        return frontX() - from >> 14;
    }

    /**
     * Children are removed first because File.delete does not remove a non-empty directory;
     * listFiles returns null for a plain file or a missing path, which ends the recursion. Failed
     * deletes are ignored.
     */
    static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }
}
