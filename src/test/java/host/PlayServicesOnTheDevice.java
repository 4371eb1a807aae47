// Stands in for the Google Play services app behind the fused location client, which a device has and Robolectric lacks.
package host;

import android.app.Activity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Proxy;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * What a device with Google Play services has and Robolectric lacks: the Play services app
 * behind the fused location client. Its stand-in answers from the device's location manager.
 */
@Implements(LocationServices.class)
public class PlayServicesOnTheDevice {
    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        android.location.LocationManager lm = (android.location.LocationManager) activity.getApplicationContext().getSystemService(android.content.Context.LOCATION_SERVICE);
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("requestLocationUpdates") && args.length == 3 && args[1] instanceof LocationCallback) {
                        android.location.Location at = lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
                        new android.os.Handler((android.os.Looper) args[2]).post(() ->
                                ((LocationCallback) args[1]).onLocationResult(LocationResult.create(java.util.Collections.singletonList(at))));
                        return Tasks.forResult(null);
                    }
                    if (method.getName().equals("removeLocationUpdates")) return Tasks.forResult(null);
                    throw new UnsupportedOperationException(method.getName());
                });
    }
}
