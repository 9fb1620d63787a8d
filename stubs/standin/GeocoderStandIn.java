/*
 * Stand-in for the device's geocoding service. Robolectric answers only on a Geocoder instance
 * that a test holds; this shadow answers every Geocoder of the app from the places that a test
 * gives, nearest first.
 */
package standin;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(Geocoder.class)
public class GeocoderStandIn {
    private static final List<Address> PLACES = new ArrayList<Address>();

    public static void setPlaces(List<Address> places) {
        PLACES.clear();
        PLACES.addAll(places);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults) {
        List<Address> found = new ArrayList<Address>(PLACES);
        Collections.sort(found, (a, b) -> Float.compare(distance(a, latitude, longitude), distance(b, latitude, longitude)));
        return found.subList(0, Math.min(maxResults, found.size()));
    }

    private static float distance(Address place, double latitude, double longitude) {
        float[] result = new float[1];
        Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), result);
        return result[0];
    }
}
