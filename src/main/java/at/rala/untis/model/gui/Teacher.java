/*
 * A teacher element whose constructor hands every argument to GuiElement.
 */
package at.rala.untis.model.gui;

public class Teacher extends GuiElement {

    public Teacher(long id, String name, String longName, String foreColor, String backColor) {
        super(id, name, longName, foreColor, backColor);
    }

}
