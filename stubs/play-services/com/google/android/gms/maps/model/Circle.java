// Stand-in for Google Maps' Circle: a circle on a GoogleMap stand-in, keeping its options.
package com.google.android.gms.maps.model;

public final class Circle {

    private final CircleOptions options;

    /** Made by GoogleMap.addCircle. */
    public Circle(CircleOptions options) {
        this.options = options;
    }

    public CircleOptions getOptions() {
        return options;
    }
}
