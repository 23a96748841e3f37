package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * The sprite images of the game, loaded from /sprites/N.png, and their heights. An image that
 * cannot be loaded stays null and the screen draws without it.
 */
public class Sprites {
    public static final int WHEEL = 0;
    public static final int HEAD = 2;
    public static final int LOWER = 3;
    public static final int UPPER = 4;
    public static final int BODY = 8;
    public static final int SPLASH = 11;
    public static Image[] images = new Image[13];
    public static int[] heights = new int[13];

    static {
        for (int i = 0; i < images.length; i++) {
            try {
                images[i] = MultiME.createImage("/sprites/" + i + ".png", "Sprites");
                heights[i] = images[i].getHeight();
            } catch (IOException e) {
            }
        }
    }
}
