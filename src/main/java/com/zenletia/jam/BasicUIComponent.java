/*
 * Concrete subclass of UIComponent that adds no members of its own.
 */
package com.zenletia.jam;

import com.zenletia.jpeer.UIComponent;

public class BasicUIComponent extends UIComponent {
}
