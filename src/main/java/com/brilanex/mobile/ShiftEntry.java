package com.brilanex.mobile;

/** One shift of a day, as CalendarioWidget.parseShifts reads it from the API. */
public class ShiftEntry {
    public String label;
    /**
     * Defaults to the label's first three characters: Mañana gives Mañ.
     */
    public String acronym;
    public String color;
    public String desde;
    public String hasta;
    public boolean isWork;
    public String posicion;
}
