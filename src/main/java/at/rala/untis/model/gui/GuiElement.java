/*
 * Immutable display element that carries an id, a short and a long name, and foreground and
 * background colour strings. Because the constructor is package-private, only classes in this
 * package can create instances directly. Getters expose each value unchanged.
 */
package at.rala.untis.model.gui;

import at.rala.untis.model.general.Persistent;

public class GuiElement extends Persistent {

    // ----- PART -----

    private final long id;
    private final String name;
    private final String longName;
    private final String foreColor;
    private final String backColor;

    // ----- UTIL -----

    GuiElement(long id, String name, String longName, String foreColor, String backColor) {
        this.id = id;
        this.name = name;
        this.longName = longName;
        this.foreColor = foreColor;
        this.backColor = backColor;
    }

    // ----- GET -----

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLongName() {
        return longName;
    }

    public String getForeColor() {
        return foreColor;
    }

    public String getBackColor() {
        return backColor;
    }

}
