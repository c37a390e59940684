/*
 * A room element that forwards id, names and both colours to GuiElement unchanged.
 */
package at.rala.untis.model.gui;

public class Room extends GuiElement {

    public Room(long id, String name, String longName, String foreColor, String backColor) {
        super(id, name, longName, foreColor, backColor);
    }

}
