/*
 * Runs a MIDlet game on one background thread that startApp starts once. That thread loads the
 * game in ten steps behind a two-stage splash screen. It then loops at about 30 ms per frame,
 * stepping the Vehicle physics several times per frame and reacting to each step's status code
 * with messages, restarts or a finish sequence. GameScreen runs the menu modes and asks for
 * restarts through consumeReturnFlag. The lifecycle callbacks and the loop thread share the static
 * running, paused and inMenu flags.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class GameApp extends FakeMIDlet implements Runnable {
    public Canvas2 screen;
    public Context settings;
    public Vehicle physics;
    public GameScreen menu;
    private Thread loopThread = null;
    public boolean destroyed = false;
    /**
     * Number of physics steps per displayed frame; the same count is used inside goalLoop.
     */
    public int physicsLoops = 2;
    /**
     * Wall-clock time of the first physics step after a restart; zero means not yet set, and the
     * loop fills it lazily.
     */
    public long startTime = 0L;
    /**
     * Counter raised by 20 on each step that follows a non-4 status, lowered by 10 on status 2,
     * and divided by 10 to seed the finish screen.
     */
    public long elapsedTime = 0L;
    /**
     * Deadline in milliseconds after which a status-3 event forces a restart; zero means no
     * deadline is pending.
     */
    public long bonusEnd = 0L;
    public boolean initialized = false;
    /**
     * Set after each step whose status was not 4, so it decides whether the next step adds 20 to
     * elapsedTime.
     */
    public boolean turbo = false;
    /**
     * The main loop exits when destroyApp clears this flag.
     */
    public static boolean running;
    public static boolean paused;
    public static final int FRAME_MS = 30;
    /**
     * While true, the main loop hands each frame to menu.startGame(1) before stepping physics.
     */
    public static boolean inMenu;
    /**
     * Counts loading steps done by runFrame. After step 10 its default branch pins the value at
     * 10.
     */
    public static int frameCount;
    public static final int GOAL_RUNS = 10;
    /**
     * One-byte scratch buffer reused by every readByte call.
     */
    private static byte[] byteBuffer;

    static {
        // The key "fc" registered here is the one passed when this class opens resources.
        MultiME.classLoaded("fc");
        running = false;
        paused = true;
        frameCount = 0;
        byteBuffer = new byte[1];
    }

    /**
     * The canvas enters menu mode before inMenu is set and the commands are added. menuToGame
     * undoes these steps in reverse order.
     */
    public void gameToMenu() {
        screen.enterMenu();
        inMenu = true;
        menu.addCommands();
    }

    public void menuToGame() {
        menu.removeCommands();
        inMenu = false;
        screen.leaveMenu();
    }

    /**
     * Requests a repaint, then runs the loading step picked by the incremented frameCount and
     * returns its duration in ms. Steps run in this order: Context, then the Vehicle built from
     * it, then GameScreen and initStage 1 to 7, then wiring the menu into the screen and setting
     * phase 1. Past 10 it undoes the increment and sleeps 100 ms, so extra calls act as a timed
     * idle.
     */
    private long runFrame() {
        frameCount++;
        ((Canvas)screen).repaint();
        long time = System.currentTimeMillis();
        switch (frameCount) {
            case 1: {
                settings = new Context();
                break;
            }
            case 2: {
                physics = new Vehicle(settings);
                screen.setVehicle(physics);
                break;
            }
            case 3: {
                menu = new GameScreen(this);
                menu.initStage(1);
                break;
            }
            case 4: {
                menu.initStage(2);
                break;
            }
            case 5: {
                menu.initStage(3);
                break;
            }
            case 6: {
                menu.initStage(4);
                break;
            }
            case 7: {
                menu.initStage(5);
                break;
            }
            case 8: {
                menu.initStage(6);
                break;
            }
            case 9: {
                menu.initStage(7);
                break;
            }
            case 10: {
                screen.setGameScreen(menu);
                screen.setViewOffset(-50, 150);
                this.setMode(1);
                break;
            }
            default: {
                --frameCount;
                try {
                    Thread.sleep(100L);
                    break;
                }
                catch (InterruptedException intex) {}
            }
        }
        return System.currentTimeMillis() - time;
    }

    /**
     * Shows the canvas, then calls runFrame until the canvas is shown, which may already perform
     * loading steps. It then holds splash stages 1 and 2 for about 3000 ms each by subtracting
     * each step's measured time. For example, once all ten steps finish early, each later call
     * sleeps 100 ms, so about 30 calls use up a wait. Any steps still pending are run afterwards,
     * so initialized is set only after all ten.
     */
    public void init() {
        long wait = 3000L;
        Thread.yield();
        this.screen = new Canvas2(this);
        FakeDisplay.getDisplay(this).setCurrent(screen);
        this.screen.setSplashStage(1);
        while (!((Displayable)screen).isShown()) {
            this.runFrame();
        }
        while (wait > 0L) {
            long timeElapsed = this.runFrame();
            wait -= timeElapsed;
        }
        this.screen.setSplashStage(2);
        wait = 3000L;
        while (wait > 0L) {
            long timeElapsed = this.runFrame();
            wait -= timeElapsed;
        }
        while (frameCount < 10) {
            this.runFrame();
        }
        this.screen.setSplashStage(0);
        this.initialized = true;
    }

    /**
     * Opens the resource from the root and reads up to fileSize bytes into a new array with one
     * read call. IOExceptions are swallowed, so the caller gets whatever the array holds at that
     * point.
     */
    public static byte[] readBigFile(String filename, int fileSize) {
        byte[] data = null;
        try {
            InputStream fileStream = MultiME.getResourceAsStream(filename.getClass(), "/" + filename, "fc");
            data= new byte[fileSize];
            fileStream.read(data, 0, fileSize);
        }
        catch (IOException ioex) {
            // empty catch block
        }
        return data;
    }

    /**
     * When the read fails or the stream has ended, the buffer is unchanged and the byte from the
     * previous call comes back.
     */
    public static byte readByte(InputStream readStream) {
        try {
            readStream.read(byteBuffer, 0, 1);
        }
        catch (IOException ioex) {
            // empty catch block
        }
        return byteBuffer[0];
    }

    /**
     * Takes names with or without a leading slash and always resolves them from the resource root.
     */
    public static InputStream readFile(String filename) {
        InputStream fileStream;
        if (filename.charAt(0) == '/') {
            fileStream = MultiME.getResourceAsStream(filename.getClass(), filename, "fc");
        } else {
            fileStream = MultiME.getResourceAsStream(filename.getClass(), "/" + filename, "fc");
        }
        return fileStream;
    }

    /**
     * Resets the vehicle and all three timers. With flag set, it shows the level description for
     * the menu's current difficulty and track for 3000 ms.
     */
    public void restart(boolean flag) {
        physics.reset(true);
        startTime = 0L;
        elapsedTime = 0L;
        bonusEnd = 0L;
        if (flag) {
            screen.showMessage(settings.describeLevel(menu.getDifficultyValue(), menu.getTrackValue()), 3000);
        }
        screen.resetView();
    }

    /**
     * The empty synchronized block waits until no other thread holds the screen's monitor before
     * the menu is shut down.
     */
    protected void destroyApp(boolean force) {
        running = false;
        synchronized (this.screen) {
        }
        this.destroyed = true;
        this.menu.shutdown();
        this.notifyDestroyed();
    }

    /**
     * Creates the loop thread only on the first call; later calls after a pause just set the
     * flags.
     */
    protected void startApp() {
        running = true;
        paused = false;
        if (this.loopThread == null) {
            this.loopThread = new Thread(this);
            this.loopThread.start();
        }
    }

    /**
     * Forces menu mode so that, on resume, the loop carries on inside menu handling.
     */
    protected void pauseApp() {
        paused = true;
        if (!GameApp.inMenu) {
            this.gameToMenu();
        }
        System.gc();
    }

    public void run() {
        if (!this.initialized) {
            try {
                if (false) {
                    throw (IOException) null;
                }
                // Loading runs on this thread rather than in startApp, so startApp returns at
                // once.
                init();
            }
            catch (IOException e) {
                throw new RuntimeException();
            }
        }
        ((Displayable)screen).setCommandListener(screen);

        // Silent reset, then menu mode 0; the menu can ask for a restart that shows the level
        // message.
        this.restart(false);
        menu.startGame(0);
        if (this.menu.consumeReturnFlag()) {
            this.restart(true);
        }

        long loopTimer = 0L;
        while (GameApp.running) {
            // When the vehicle's state and the menu's flags differ, the screen resolves them and
            // the result is pushed to both, so they agree before stepping.
            if (physics.getState() != this.menu.getMotifFlags()) {
                int flag = this.screen.resolveMotifFlags(this.menu.getMotifFlags());
                this.physics.setDriveFlags(flag);
                this.menu.setMotifFlags(flag);
            }
            // Any exception in a frame is swallowed and the loop goes on with the next frame.
            try {
                if (GameApp.inMenu) {
                    menu.startGame(1);
                    if (this.menu.consumeReturnFlag()) {
                        this.restart(true);
                    }
                }
                // Status handling per step: 3 starts a 3000 ms deadline with a message, 5 shows
                // the message and restarts after up to 1000 ms, 4 clears the timers, and 1 or 2
                // runs goalLoop and then menu mode 2.
                int i = this.physicsLoops;
                while (i > 0) {
                    int status;
                    if (this.turbo) {
                        this.elapsedTime += 0x14L;
                    }
                    if (this.startTime == 0L) {
                        this.startTime = System.currentTimeMillis();
                    }
                    // The deadline is set only while none is pending, so later status-3 steps do
                    // not extend it until restart clears bonusEnd.
                    if ((status = this.physics.step()) == 3 && this.bonusEnd == 0L) {
                        this.bonusEnd = System.currentTimeMillis() + 3000L;
                        this.screen.showMessage("\u0420\u0430\u0437\u0431\u0438\u0442!", 3000);
                        ((Canvas)this.screen).repaint();
                        ((Canvas)this.screen).serviceRepaints();
                    }
                    // Checked on every step, so the restart comes on the first step after the
                    // deadline has passed.
                    if (this.bonusEnd != 0L && this.bonusEnd < System.currentTimeMillis()) {
                        this.restart(true);
                    }
                    if (status == 5) {
                        this.screen.showMessage("\u0420\u0430\u0437\u0431\u0438\u0442!", 3000);
                        ((Canvas)this.screen).repaint();
                        ((Canvas)this.screen).serviceRepaints();
                        try {
                            long delay = 1000L;
                            // A pending deadline shortens the pause. A deadline 400 ms away gives
                            // a 400 ms sleep, and one already passed gives a negative delay and no
                            // sleep.
                            if (this.bonusEnd > 0L) {
                                delay = Math.min(this.bonusEnd - System.currentTimeMillis(), 1000L);
                            }
                            if (delay > 0L) {
                                Thread.sleep(delay);
                            }
                        }
                        catch (InterruptedException e) {}
                        this.restart(true);
                    } else if (status == 4) {
                        this.startTime = 0L;
                        this.elapsedTime = 0L;
                    } else if (status == 1 || status == 2) {
                        if (status == 2) {
                            this.elapsedTime -= 10L;
                        }
                        this.goalLoop();
                        // The seed is the counter divided by 10, so 460 gives 46.
                        this.menu.setSeed(this.elapsedTime / 10L);
                        this.menu.startGame(2);
                        if (this.menu.consumeReturnFlag()) {
                            this.restart(true);
                        }
                        if (!GameApp.running) break;
                    }
                    // This step's status sets the elapsedTime increment for the next step.
                    this.turbo = status != 4;
                    --i;
                }
                if (!GameApp.running) break;
                // The snapshot is taken once per frame, after all of the frame's steps.
                this.physics.saveState();
                long currentTime = System.currentTimeMillis();
                // Frame pacing: if under 30 ms has passed since the last frame, it waits the rest,
                // at least 1 ms, on this object's monitor. For example, 12 ms elapsed gives an 18
                // ms wait. loopTimer starts at 0, so the first frame never waits.
                if (currentTime - loopTimer < 30L) {
                    long wait = Math.max(30L - (currentTime - loopTimer), 1L);
                    try {
                        synchronized (this) {
                            this.wait(wait);
                        }
                    }
                    catch (InterruptedException e) {
                        // empty catch block
                    }
                    loopTimer = System.currentTimeMillis();
                } else {
                    loopTimer = currentTime;
                }
                this.screen.repaint();
            } catch (Exception e) { }
        }
        this.destroyApp(true);
    }

    /**
     * Shows one of two messages chosen by physics.wallHit, then steps physics and repaints at the
     * same 30 ms pacing for 1000 ms. It returns early when the menu opens, or when a step reports
     * status 5, after sleeping out the rest of the second.
     */
    public void goalLoop() {
        long timer = 0L;
        if (!this.physics.wallHit) {
            this.screen.showMessage("\u041d\u0430 \u043a\u043e\u043b\u0435\u0441\u0435!", 1000);
        } else {
            this.screen.showMessage("\u0412\u044b\u0438\u0433\u0440\u0430\u043b!", 1000);
        }
        long wait = System.currentTimeMillis() + 1000L;
        while (wait > System.currentTimeMillis()) {
            if (GameApp.inMenu) {
                this.screen.repaint();
                return;
            }
            int i = this.physicsLoops;
            while (i > 0) {
                int status;
                if ((status = this.physics.step()) == 5) {
                    try {
                        long delay = wait - System.currentTimeMillis();
                        if (delay > 0L) {
                            Thread.sleep(delay);
                        }
                        return;
                    }
                    catch (InterruptedException ex) {
                        return;
                    }
                }
                --i;
            }
            this.physics.saveState();
            long currentTime = System.currentTimeMillis();
            // timer starts at 0, so the first frame never waits.
            if (currentTime - timer < 30L) {
                long passedTime = Math.max(30L - (currentTime - timer), 1L);
                try {
                    synchronized (this) {
                        this.wait(passedTime);
                    }
                }
                catch (InterruptedException ex) {
                    // empty catch block
                }
                timer = System.currentTimeMillis();
            } else {
                timer = currentTime;
            }
            this.screen.repaint();
        }
    }

    /**
     * A value below 1 makes frames run no physics steps at all.
     */
    public void setNumPhysicsLoops(int n) {
        this.physicsLoops = n;
    }

    /**
     * runFrame's final loading step calls this with mode 1.
     */
    public void setMode(int mode) {
        this.physics.setPhase(mode);
    }


    /**
     * Repeats the static initializer so class state can be set up again without reloading the
     * class.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fc");
        running = false;
        paused = true;
        frameCount = 0;
        byteBuffer = new byte[1];
    }

    /**
     * byteBuffer becomes null, so staticClinitSuperClone must run again before readByte is used.
     */
    public static void staticSuperCleaningRoutine() {
        running = false;
        paused = false;
        inMenu = false;
        frameCount = 0;
        byteBuffer = null;
    }
}
