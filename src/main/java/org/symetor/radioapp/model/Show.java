package org.symetor.radioapp.model;

/**
 * One show of the schedule: its name, start time and whether it is on air now.
 */
public class Show {

    private String name, start;
    private boolean onAir;

    public Show(String name, String start, boolean onAir) {
        this.name = name;
        this.start = start;
        this.onAir = onAir;
    }

    public String getName() {
        return name;
    }

    public String getStart() {
        return start;
    }

    public boolean isOnAir() {
        return onAir;
    }
}
