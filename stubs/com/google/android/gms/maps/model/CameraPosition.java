// Stand-in for Play services' CameraPosition; b_3 is the zoom and a is its builder, as the code names them.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float b_3;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.b_3 = zoom;
    }

    public static final class a {

        private LatLng target;
        private float zoom;

        /** Sets the target. */
        public a a(LatLng target) {
            this.target = target;
            return this;
        }

        /** Sets the zoom. */
        public a a(float zoom) {
            this.zoom = zoom;
            return this;
        }

        /** Builds the position. */
        public CameraPosition a() {
            return new CameraPosition(target, zoom);
        }
    }
}
