/*
 * Popup menu component that collects items and remembers the component it was last shown over. Its
 * UI peer is created lazily on the first show.
 */
package com.zenletia.jam;

import com.zenletia.jpeer.Component;
import com.zenletia.jpeer.Tool;

import java.util.ArrayList;

public class PopupMenu extends Component {
    protected ArrayList items;
    protected UIPopupMenu uiMenu;
    protected Component current;

    public PopupMenu(String name, Tool tool) {
        super(name, tool);
        items = new ArrayList();
    }

    public void add(Object item) {
        items.add(item);
    }

    public void createUIComponent() {
        ui = uiMenu = new UIPopupMenu(this);
    }

    /**
     * Records owner before the UI shows, so getCurrentComponent returns it from then on.
     */
    public void show(Component owner, int x, int y) {
        current = owner;
        if (uiMenu == null) {
            createUIComponent();
        }
        uiMenu.show(owner, x, y);
    }

    public Component getCurrentComponent() {
        return current;
    }
}
