/*
 * Does its wiring once, when the class is first initialized: it creates one impl, hands it to
 * Ralnevan, then hands over the account part bound to that same impl.
 */
package com.ralnevan.global.android;

/**
 * Loaded by name from Ralnevan.loadImpl: creates the one RalnevanImpl and its account part and
 * hands them to Ralnevan.
 */
final class d {
    static {
        RalnevanImpl impl = new RalnevanImpl();
        Ralnevan.setRalnevanImpl(impl);
        Ralnevan.__private.setImpl(impl.new RalnevanAccountImpl());
    }

    private d() {
    }
}
