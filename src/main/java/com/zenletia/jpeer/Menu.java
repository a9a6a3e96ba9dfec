/*
 * Builds a menu from a DOM element. It reads the menu's Label attribute, then one MenuItem per
 * Item element under the first Items child, and finally registers itself with the tool as its
 * menu.
 */
package com.zenletia.jpeer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Menu extends Component {
    protected String label;
    protected List items;

    public Menu(String n, Tool t, Element e) {
        super(n, t);
        initMenu(t, e);
    }

    protected void initMenu(Tool t, Element e) {
        label = e.getAttribute("Label");
        items = new ArrayList();
        // The element must contain an Items child; otherwise item(0) is null and the cast chain
        // throws.
        NodeList itemsNode = ((Element) e.getElementsByTagName("Items")
                .item(0)).getElementsByTagName("Item");
        for (int i = 0; i < itemsNode.getLength(); ++i) {
            Element itemNode = (Element) itemsNode.item(i);
            String name = itemNode.getAttribute("Name");
            // This local holds the item's label and shadows the menu's own label field, which
            // stays unchanged.
            String label = itemNode.getAttribute("Label");
            addItem(new MenuItem(name, label));
        }
        t.setMenu(this);
    }
    public void addItem(MenuItem i) {
        items.add(i);
    }

    /**
     * Returns the live list, so callers see later addItem calls.
     */
    public Collection getItems() {
        return items;
    }

    public String getLabel() {
        return label;
    }

    public static class MenuItem {
        protected String name, label;

        public MenuItem(String n, String l) {
            name = n;
            label = l;
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }
    }
}
