// Stands in for the device's geocoder (a network service there), which Robolectric lacks.
package host;

import android.location.Address;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's geocoder (a network service there): an address built from the coordinates it is given. */
@Implements(android.location.Geocoder.class)
public class DeviceGeocoder {
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int max) {
        Address a = new Address(Locale.JAPAN);
        a.setAddressLine(0, "Lat " + latitude + ", Lng " + longitude);
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        return java.util.Collections.singletonList(a);
    }
}
