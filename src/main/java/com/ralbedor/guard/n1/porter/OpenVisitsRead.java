/*
 * Pairs the list of open visits with the number of visitor parking spaces, and compares them as a
 * value on both.
 */
package com.ralbedor.guard.n1.porter;

import java.util.ArrayList;

/** The open visits together with the number of visitor parking spaces. */
public final class OpenVisitsRead {
    public final ArrayList<PorterServerVisit> visits;
    public final int visitorParkingSpaces;

    /**
     * Takes the parking count first and the list second, the reverse of the field order.
     */
    public OpenVisitsRead(int visitorParkingSpaces, ArrayList<PorterServerVisit> visits) {
        this.visits = visits;
        this.visitorParkingSpaces = visitorParkingSpaces;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof OpenVisitsRead)) return false;
        OpenVisitsRead that = (OpenVisitsRead) other;
        // Lists are equal only when they hold equal visits in the same order. The list must not be
        // null.
        return visits.equals(that.visits)
                && visitorParkingSpaces == that.visitorParkingSpaces;
    }

    @Override
    public int hashCode() {
        int result = visits.hashCode();
        result = 31 * result + visitorParkingSpaces;
        return result;
    }

    @Override
    public String toString() {
        return "OpenVisitsRead(visits=" + visits
                + ", visitorParkingSpaces=" + visitorParkingSpaces + ")";
    }
}
