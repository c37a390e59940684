/*
 * A subject element, identical to GuiElement apart from its type.
 */
package at.rala.untis.model.gui;

public class Subject extends GuiElement {

    public Subject(long id, String name, String longName, String foreColor, String backColor) {
        super(id, name, longName, foreColor, backColor);
    }

}
