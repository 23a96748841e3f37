package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A menu entry with a value chosen from its options, or a plain action when it has none. Left and
 * right step the value and report it; fire is reported with wasSelected set, so that the menu
 * controller opens the option list or steps the value. Values above the unlock limit are shown
 * in grey. An on/off entry shows its value as a box that is filled for the first option.
 */
public class OptionItem implements ActionHandler, GameCallback {
    private String label;
    private int value;
    private int unlocked;
    private GameCallback callback;
    private String[] options;
    private boolean onOff;
    private GameApp app;
    private Menu parentMenu;
    private boolean plainAction;
    private boolean selected;
    private Menu subMenu;

    public OptionItem(String label, int value, GameCallback callback, String[] options, boolean onOff,
            GameApp app, Menu parentMenu, boolean plainAction) {
        this.label = label;
        this.callback = callback;
        this.options = options;
        this.onOff = onOff;
        this.app = app;
        this.parentMenu = parentMenu;
        this.plainAction = plainAction;
        this.unlocked = getLastIndex();
        setValue(value);
    }

    public int getValue() {
        return value;
    }

    /**
     * Values past either end wrap around to the other.
     */
    public void setValue(int value) {
        this.value = value > getLastIndex() ? 0 : (value < 0 ? getLastIndex() : value);
    }

    public int getUnlocked() {
        return unlocked;
    }

    public void setUnlocked(int unlocked) {
        this.unlocked = unlocked;
    }

    public int getLastIndex() {
        return options == null ? 0 : options.length - 1;
    }

    public String[] getOptions() {
        return options;
    }

    public void setOptions(String[] options) {
        this.options = options;
        setValue(value);
    }

    /**
     * The list of options; choosing one sets the value and returns to the parent menu.
     */
    public Menu getSubMenu() {
        if (subMenu == null) {
            subMenu = new Menu(label, app, parentMenu, null);
            refresh();
        }
        return subMenu;
    }

    public void setParentMenu(Menu parentMenu) {
        this.parentMenu = parentMenu;
        getSubMenu().setContent(parentMenu);
    }

    public void refresh() {
        getSubMenu().clear();
        for (int i = 0; i <= getLastIndex(); i++) {
            OptionItem choice = new OptionItem(options[i], i, this, null, false, app, subMenu, true);
            choice.value = i;
            choice.unlocked = unlocked;
            subMenu.addItem(choice);
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean wasSelected() {
        return selected;
    }

    public String getLabel() {
        return label;
    }

    public boolean isActive() {
        return true;
    }

    public void onAction(int option) {
        selected = option == 1;
        if (option == 1 || !plainAction) {
            if (option != 1) {
                setValue(value + (option == 2 ? 1 : -1));
            }
            callback.onItemSelected(this);
        }
    }

    public void drawLabel(Graphics g, int y, int x) {
        g.setColor(value > unlocked ? 0x808080 : 0);
        if (plainAction) {
            g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int right = app.screen.getWidth() - 2;
        g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
        if (onOff) {
            int size = g.getFont().getHeight() - 4;
            g.drawRect(right - size, y + 1, size, size);
            if (value == 0) {
                g.fillRect(right - size + 2, y + 3, size - 3, size - 3);
            }
        } else {
            g.drawString(options[value], right, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * A choice in the option list was made.
     */
    public void onItemSelected(ActionHandler choice) {
        selected = false;
        setValue(((OptionItem) choice).value);
        callback.setMenu(parentMenu, true);
        callback.onItemSelected(this);
    }

    public Menu getCurrentMenu() {
        return callback.getCurrentMenu();
    }

    public void setMenu(Menu menu, boolean keepSelection) {
        callback.setMenu(menu, keepSelection);
    }
}
