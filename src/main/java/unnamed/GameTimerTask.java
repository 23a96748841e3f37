/*
 * Serves three roles, depending on the constructor used. It can be a timer callback that passes
 * its id to the game's screen, or a labelled menu entry that reports selection to a GameCallback
 * and redisplays the menu. It can also hold nine motion values that reset zeroes.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class GameTimerTask
        extends TimerTask
        implements ActionHandler {
    public int x;
    public int y;
    public int angle;
    public int vx;
    public int vy;
    public int spin;
    public int forceX;
    public int forceY;
    public int torque;
    int taskId;
    GameApp game;
    private String label;
    private Menu handler;
    private GameCallback owner;

    static {
        MultiME.classLoaded("fd");
    }

    public GameTimerTask() {
        reset();
    }

    /**
     * Only the no-argument constructor calls this. The other constructors leave these fields at
     * their default of zero.
     */
    public void reset() {
        angle = 0;
        y = 0;
        x = 0;
        spin = 0;
        vy = 0;
        vx = 0;
        torque = 0;
        forceY = 0;
        forceX = 0;
    }

    public GameTimerTask(int id, GameApp inst) {
        game = inst;
        taskId = id;
    }

    /**
     * Runs on the Timer's thread; game is set only by the (id, GameApp) constructor.
     */
    public void run() {
        this.game.screen.onTimer(this.taskId);
    }

    /**
     * A ">" is appended to the label, here and in setLabel.
     */
    public GameTimerTask(String label, Menu handler, GameCallback callback) {
        this.label = label + ">";
        this.handler = handler;
        this.owner = callback;
    }

    public void setLabel(String s) {
        this.label = s + ">";
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isActive() {
        return true;
    }

    /**
     * Options 1 and 2 notify the owner, refill the handler with the owner's current menu and show
     * it without the flag. Any other option is ignored.
     */
    public void onAction(int option) {
        switch (option) {
            case 1:
            case 2: {
                this.owner.onItemSelected(this);
                this.handler.setContent(this.owner.getCurrentMenu());
                this.owner.setMenu(this.handler, false);
            }
            default: {
                return;
            }
        }
    }

    public void setHandler(Menu handler) {
        this.handler = handler;
    }

    public void drawLabel(Graphics g, int y, int x) {
        // Anchor 20 is TOP plus LEFT, so (x, y) is the label's upper-left corner; the parameters
        // come as y before x.
        g.drawString(this.label, x, y, 20);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fd");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
