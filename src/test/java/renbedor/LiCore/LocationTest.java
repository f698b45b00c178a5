/*
 * Tests location handling against Robolectric's shadow LocationManager. start optionally grants
 * fine location, enables the GPS and network providers, and starts the SDK. move simulates a fix
 * and drains the main looper. The callback records each latitude, or -1 on failure, into got.
 * expect waits until got equals the given list and the server's stored position for the current
 * user matches the last latitude. none checks that neither provider has a live request.
 */
package renbedor.LiCore;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest
{
    private static final String GPS = LocationManager.GPS_PROVIDER, NET = LocationManager.NETWORK_PROVIDER;
    private SdkHarness sdk;
    private ShadowLocationManager lm;
    /**
     * Guarded by its own monitor because the callback and the await loop may run on different
     * threads.
     */
    private final List<Double> got = new ArrayList<Double>();
    private final LiLocationCallback cb = new LiLocationCallback()
    {
        public void onLocationReceived(Location location)
        {
            synchronized (got) { got.add(location.getLatitude()); }
        }

        public void onFailure(LiErrorHandler error)
        {
            // The -1 marker makes any failure show up as a mismatch in expect.
            synchronized (got) { got.add(-1.0); }
        }
    };

    private void start(boolean granted) throws Exception
    {
        sdk = new SdkHarness();
        if (granted)
            shadowOf(sdk.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = shadowOf((LocationManager) sdk.activity.getSystemService(LocationManager.class));
        lm.setProviderEnabled(GPS, true);
        lm.setProviderEnabled(NET, true);
        sdk.start();
    }

    @After
    public void tearDown() throws Exception
    {
        sdk.stop();
    }

    private void move(String provider, final double lat, long time)
    {
        Location l = new Location(provider);
        l.setLatitude(lat);
        // Longitude is half the latitude, so expect can check both from one number: 10.5 gives
        // 5.25.
        l.setLongitude(lat / 2);
        l.setTime(time);
        // Millis times 1,000,000 gives nanoseconds: 1000 ms becomes 1,000,000,000 ns.
        l.setElapsedRealtimeNanos(time * 1000000);
        lm.simulateLocation(l);
        SdkHarness.idle();
    }

    private boolean none()
    {
        return lm.getLocationRequests(GPS).isEmpty() && lm.getLocationRequests(NET).isEmpty();
    }

    private void expect(final Double... lats)
    {
        final String user = Renbedor.getRenbedorUserID();
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds() throws Exception
            {
                synchronized (got)
                {
                    // Only the last expected latitude is compared to the server, which keeps a
                    // single position per user.
                    double lat = lats[lats.length - 1];
                    return got.equals(java.util.Arrays.asList(lats)) && sdk.server.positions.containsKey(user)
                            && sdk.server.positions.get(user).getDouble("latitude") == lat
                            && sdk.server.positions.get(user).getDouble("longitude") == lat / 2;
                }
            }
        });
    }

    @Test
    public void singleLocationReachesCallbackAndServer() throws Exception
    {
        start(true);
        Renbedor.getLocation(cb);
        // getLocation is one-shot: the test expects the 11.5 fix to be dropped because no request
        // is pending. updateLocation then asks again, so the network fix 12.5 is delivered. none
        // confirms both requests were removed.
        move(GPS, 10.5, 1000);
        expect(10.5);
        move(GPS, 11.5, 900000);
        Renbedor.setLocatoinCallback(cb);
        Renbedor.updateLocation();
        move(NET, 12.5, 1800000);
        expect(10.5, 12.5);
        assertTrue(none());
    }

    @Test
    public void automaticUpdatesUntilStopped() throws Exception
    {
        start(true);
        Renbedor.setLocatoinCallback(cb);
        Renbedor.setMinimumDistance(5);
        Renbedor.setMinimumTime(1000);
        Renbedor.startAutomaticLocationUpdate();
        // The GPS request must carry the configured 5-metre distance and 1000 ms interval.
        LocationRequest r = lm.getLocationRequests(GPS).get(0);
        assertEquals(5f, r.getMinUpdateDistanceMeters(), 0);
        assertEquals(1000, r.getIntervalMillis());
        move(GPS, 20.5, 10000);
        expect(20.5);
        move(GPS, 30.5, 20000);
        expect(20.5, 30.5);
        Renbedor.stopAutomaticLocationUpdate();
        // After stopping, this fix must not reach the callback or the server, so got stays 20.5,
        // 30.5.
        move(GPS, 40.5, 30000);
        assertTrue(none());
        expect(20.5, 30.5);
    }

    /**
     * Each provider must hold exactly one request when enabled and none when disabled. Updates are
     * stopped again so the next check starts clean.
     */
    private void providers(boolean gps, boolean net)
    {
        Renbedor.startAutomaticLocationUpdate();
        assertEquals(gps ? 1 : 0, lm.getLocationRequests(GPS).size());
        assertEquals(net ? 1 : 0, lm.getLocationRequests(NET).size());
        Renbedor.stopAutomaticLocationUpdate();
    }

    @Test
    public void providersFollowTheSwitches() throws Exception
    {
        start(true);
        providers(true, true);
        Renbedor.DisableGps();
        providers(false, true);
        // GPS is re-enabled before network is disabled, so each check reflects a single switch.
        Renbedor.EnableGps();
        Renbedor.DisableNetwork();
        providers(true, false);
        Renbedor.EnableNetwork();
        providers(true, true);
    }

    @Test
    public void withoutPermissionNothingHappens() throws Exception
    {
        // Cleared so that the warning search only sees logs from this start.
        ShadowLog.clear();
        start(false);
        boolean warned = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            warned |= "Geo Manager Not Started".equals(item.msg);
        assertTrue(warned);
        // With no geo manager, every location call below must return quietly, with no request,
        // callback or server position.
        assertNull(LiGeoManager.getInstance());
        Renbedor.setLocatoinCallback(cb);
        Renbedor.getLocation(cb);
        Renbedor.updateLocation();
        Renbedor.startAutomaticLocationUpdate();
        move(GPS, 10.5, 1000);
        assertTrue(none() && got.isEmpty() && sdk.server.positions.isEmpty());
    }
}
