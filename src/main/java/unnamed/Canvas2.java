package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's screen: the splash while the game starts, the menus, and the race with its time,
 * progress and messages. It takes the keys, the pointer and the commands. The drawing calls take
 * whole pixels of the world, with y upward, and place them by the view offset.
 */
public class Canvas2 extends Canvas implements CommandListener {
    /**
     * Throttle, brake, lean forward and lean back keys of control schemes 2 and 3; scheme 1 uses
     * the game actions up, down, right and left.
     */
    private static final int[][] SCHEME_KEYS = {{UP, DOWN, RIGHT, LEFT},
            {KEY_NUM1, KEY_NUM4, KEY_NUM6, KEY_NUM5}, {KEY_NUM3, KEY_NUM6, KEY_NUM5, KEY_NUM4}};
    public boolean returnToGame;
    private GameApp app;
    private Vehicle vehicle;
    private GameScreen gameScreen;
    private Graphics g;
    private int viewX;
    private int viewY;
    private int splashStage;
    String message;
    private int messageId;
    private Timer timer = new Timer();
    private Command pauseCommand = new Command("Меню", Command.STOP, 1);
    private int controlScheme;
    private boolean joystickEnabled;
    private int throttle;
    private int lean;

    public Canvas2(GameApp app) {
        this.app = app;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public void setGameScreen(GameScreen gameScreen) {
        this.gameScreen = gameScreen;
    }

    public void setViewOffset(int x, int y) {
        viewX = x;
        viewY = y;
    }

    public void setSplashStage(int stage) {
        splashStage = stage;
        repaint();
    }

    /**
     * Shows the text until the time is up or another message replaces it.
     */
    public void showMessage(String text, int ms) {
        message = text;
        timer.schedule(new GameTimerTask(++messageId, app), ms);
    }

    public void onTimer(int id) {
        if (id == messageId) {
            message = null;
        }
        repaint();
    }

    /**
     * Shows the vehicle where it was put, without waiting for the next frame.
     */
    public void resetView() {
        vehicle.restoreState();
        repaint();
    }

    /**
     * Keeps only the detail flags whose sprites are loaded: 1 the bike's, 2 the rider's.
     */
    public int resolveMotifFlags(int flags) {
        if (Sprites.images[Sprites.LOWER] == null || Sprites.images[Sprites.UPPER] == null) {
            flags &= ~1;
        }
        if (Sprites.images[Sprites.HEAD] == null || Sprites.images[Sprites.BODY] == null) {
            flags &= ~2;
        }
        return flags;
    }

    public void enterMenu() {
        removeCommand(pauseCommand);
        throttle = 0;
        lean = 0;
        vehicle.clearSteer();
    }

    public void leaveMenu() {
        addCommand(pauseCommand);
    }

    public void setControlScheme(int scheme) {
        controlScheme = scheme;
    }

    public void setJoystickEnabled(boolean enabled) {
        joystickEnabled = enabled;
    }

    public static void syncFrame() {
        Thread.yield();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == pauseCommand) {
            app.gameToMenu();
        } else {
            gameScreen.commandAction(command, displayable);
        }
    }

    protected void keyPressed(int keyCode) {
        if (!returnToGame && gameScreen != null) {
            gameScreen.handleGameAction(keyCode);
        } else if (returnToGame) {
            steer(keyCode, true);
        }
    }

    protected void keyRepeated(int keyCode) {
        if (!returnToGame && gameScreen != null) {
            gameScreen.handleKey(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        if (returnToGame) {
            steer(keyCode, false);
        }
    }

    private void steer(int keyCode, boolean pressed) {
        int code = controlScheme == 0 ? getGameAction(keyCode) : keyCode;
        for (int k = 0; k < 4; k++) {
            if (SCHEME_KEYS[controlScheme][k] == code) {
                int direction = pressed ? (k % 2 == 0 ? 1 : -1) : 0;
                if (k < 2) {
                    throttle = direction;
                } else {
                    lean = direction;
                }
                vehicle.setSteer(throttle, lean);
                return;
            }
        }
    }

    /**
     * With the joystick on, the pointer's place from the screen's centre steers: above throttles,
     * below brakes, right leans forward and left leans back.
     */
    protected void pointerPressed(int x, int y) {
        pointerDragged(x, y);
    }

    protected void pointerDragged(int x, int y) {
        if (returnToGame && joystickEnabled) {
            int dx = x - getWidth() / 2;
            int dy = y - getHeight() / 2;
            throttle = dy < -getHeight() / 6 ? 1 : (dy > getHeight() / 6 ? -1 : 0);
            lean = dx > getWidth() / 6 ? 1 : (dx < -getWidth() / 6 ? -1 : 0);
            vehicle.setSteer(throttle, lean);
        }
    }

    protected void pointerReleased(int x, int y) {
        if (returnToGame && joystickEnabled) {
            throttle = 0;
            lean = 0;
            vehicle.setSteer(0, 0);
        }
    }

    protected void paint(Graphics g) {
        this.g = g;
        if (splashStage != 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (Sprites.images[Sprites.SPLASH + splashStage - 1] != null) {
                g.drawImage(Sprites.images[Sprites.SPLASH + splashStage - 1], getWidth() / 2, getHeight() / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (!returnToGame) {
            gameScreen.paintScreen(g);
        } else {
            paintBackground(g);
            g.setColor(0);
            g.setFont(Menu.FONT);
            g.drawString(ScoreTable.formatTime(app.elapsedTime / 10), 2, 2, Graphics.TOP | Graphics.LEFT);
            int progress = Math.max(0, Math.min(65536, vehicle.getSpeedLimit()));
            g.drawRect(getWidth() - 42, 4, 40, 4);
            g.fillRect(getWidth() - 42, 4, 40 * progress >> 16, 4);
            if (message != null) {
                g.drawString(message, getWidth() / 2, getHeight() / 4, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * The track and the vehicle, with the view centred on the vehicle.
     */
    public void paintBackground(Graphics g) {
        this.g = g;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        vehicle.restoreState();
        int centreX = vehicle.getSteer();
        int centreY = vehicle.getThrottle();
        setViewOffset(getWidth() / 2 - centreX, getHeight() / 2 + centreY);
        Track track = app.settings.view;
        track.setView(centreX - getWidth() / 2, centreX + getWidth() / 2);
        if (Context.volumetricEnabled) {
            track.drawPath(this, centreX << 16 >> 3, centreY << 16 >> 3);
        }
        vehicle.draw(this);
    }

    public void beginDraw() {
        g.setColor(0);
    }

    public void setColor(int red, int green, int blue) {
        g.setColor(red, green, blue);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1 + viewX, viewY - y1, x2 + viewX, viewY - y2);
    }

    public void drawCircle(int x, int y, int size) {
        g.drawArc(x + viewX - size / 2, viewY - y - size / 2, size, size, 0, 360);
    }

    public void drawPoint(int x, int y) {
        g.fillRect(x + viewX, viewY - y, 1, 1);
    }

    /**
     * A circle of the given radius with a spoke at the angle.
     */
    public void drawDisc(int x, int y, int radius, int angle) {
        drawCircle(x, y, radius * 2);
        drawLine(x, y, x + (radius * Trig.cos(angle) >> 16), y + (radius * Trig.sin(angle) >> 16));
    }

    public void drawStartMarker(int x, int y) {
        drawFlag(x, y, 0x0000FF);
    }

    public void drawFinishMarker(int x, int y) {
        drawFlag(x, y, 0xFF0000);
    }

    private void drawFlag(int x, int y, int colour) {
        g.setColor(0);
        drawLine(x, y, x, y + 20);
        g.setColor(colour);
        g.fillRect(x + viewX + 1, viewY - y - 20, 8, 6);
    }

    public void drawWheelSprite(int x, int y, int variant) {
        drawSprite(Sprites.WHEEL + variant, x, y, 0);
    }

    public void drawHeadSprite(int x, int y, int angle) {
        drawSprite(Sprites.HEAD, x, y, angle);
    }

    public void drawLowerSprite(int x, int y, int angle) {
        drawSprite(Sprites.LOWER, x, y, angle);
    }

    public void drawUpperSprite(int x, int y, int angle) {
        drawSprite(Sprites.UPPER, x, y, angle);
    }

    /**
     * Coordinates in 16.16 pixels; the body part's sprite is drawn at the segment's middle.
     */
    public void drawBodySegment(int x1, int y1, int x2, int y2, int kind) {
        drawScaledSegment(x1, y1, x2, y2, kind, 32768);
    }

    /**
     * As drawBodySegment, with the sprite at the fraction scale of the way from the first point.
     */
    public void drawScaledSegment(int x1, int y1, int x2, int y2, int kind, int scale) {
        int x = x1 + (int) ((long) (x2 - x1) * scale >> 16);
        int y = y1 + (int) ((long) (y2 - y1) * scale >> 16);
        drawSprite(Sprites.BODY + kind, x >> 16, y >> 16, Trig.hypotAngle(x2 - x1, y2 - y1));
    }

    /**
     * Draws the sprite centred on the point, turned by the angle to the nearest quarter.
     */
    private void drawSprite(int index, int x, int y, int angle) {
        Image image = Sprites.images[index];
        if (image != null) {
            int quarter = ((angle + Trig.PI / 4) % (2 * Trig.PI) + 2 * Trig.PI) % (2 * Trig.PI) / (Trig.PI / 2) % 4;
            int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90};
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transforms[quarter], x + viewX,
                    viewY - y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
