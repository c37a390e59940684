/*
 * Adds nothing to GuiElement; the constructor passes all five values straight up.
 */
package at.rala.untis.model.gui;

public class Class extends GuiElement {

    public Class(long id, String name, String longName, String foreColor, String backColor) {
        super(id, name, longName, foreColor, backColor);
    }

}
