// Stand-in for Google Maps' GoogleMap: keeps what it is given so that what it would draw can be read; draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final SupportMapFragment host;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(SupportMapFragment host) {
        this.host = host;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
    }

    /**
     * The Maps SDK has no such getter; here it lets code read what was added. The same holds for
     * polylines and circles.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(new ArrayList<>(circles));
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = apply(update);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /**
     * Jumps straight to the new camera and ignores durationMs, and onCancel is never called. The
     * Maps SDK animates over the duration and calls onCancel if the animation is interrupted.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        camera = apply(update);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    /**
     * Only stores the flag, whereas the Maps SDK throws SecurityException if location permission
     * has not been granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Stored but never invoked, since nothing is drawn or tapped, whereas the Maps SDK calls it
     * when a marker is tapped.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    public Projection getProjection() {
        View view = host.getView();
        int width = view == null ? 0 : view.getWidth();
        int height = view == null ? 0 : view.getHeight();
        return new Projection(camera, width, height, density());
    }

    private float density() {
        View view = host.getView();
        return view == null ? 1f : view.getResources().getDisplayMetrics().density;
    }

    private CameraPosition apply(CameraUpdate update) {
        LatLng target;
        float zoom;
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            target = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
                    (b.southwest.longitude + b.northeast.longitude) / 2);
            zoom = fitZoom(b, update.width - 2 * update.padding, update.height - 2 * update.padding);
        } else {
            target = update.target != null ? update.target : camera.target;
            zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        }
        return new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
    }

    /** The largest zoom at which the bounds fit in width x height pixels. */
    private float fitZoom(LatLngBounds b, int width, int height) {
        double tile = Projection.worldSize(0, density());
        double dx = Projection.x(b.northeast.longitude) - Projection.x(b.southwest.longitude);
        double dy = Projection.y(b.southwest.latitude) - Projection.y(b.northeast.latitude);
        double zx = Math.log(Math.max(width, 1) / (tile * dx)) / Math.log(2);
        double zy = Math.log(Math.max(height, 1) / (tile * dy)) / Math.log(2);
        return (float) Math.min(zx, zy);
    }
}
