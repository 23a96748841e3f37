package unnamed;

/**
 * The menu controller that entries report to and that shows the menus.
 */
public interface GameCallback {
    void onItemSelected(ActionHandler item);

    Menu getCurrentMenu();

    void setMenu(Menu menu, boolean keepSelection);
}
