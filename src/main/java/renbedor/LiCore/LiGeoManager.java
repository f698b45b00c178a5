/*
 * Obtains the device's position from the GPS and network providers through Android's
 * LocationManager. Each received position goes to LiCoreManager.UpdatedUsersLocation. The
 * constructor requires location permission and records the newest manager as the shared instance.
 * Updates are either single, where the first fix wins, or automatic, repeating until stopped.
 * Provider switches, minimum distance and minimum time are read only when a request is made, so
 * they must be set before it.
 */
package renbedor.LiCore;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

/**
 * The device's location from the GPS and network providers; every location received is sent to the server.
 */
public class LiGeoManager
{
    private static final String TAG = "LiGeoManager";
    /**
     * Set by each constructor call, so getInstance returns the latest manager, or null before any
     * is built.
     */
    private static LiGeoManager instance;

    private final LocationManager mLocationManager;
    private LiLocationCallback mListener;
    private boolean mGps = true;
    private boolean mNetwork = true;
    private boolean mAutomatic;
    private float mMinDistance;
    private long mMinTimeUpdate;

    private final LocationListener mAutomaticListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            // The flag drops fixes delivered after stopAutomaticUpdates has cleared it.
            if (mAutomatic)
                send(location, mListener);
        }
    };

    public LiGeoManager(LiLocationCallback callback) throws LiErrorHandler
    {
        // Either fine or coarse permission is enough; only when both are denied does it throw
        // MISSING_LOCATION_PERMISSION.
        if (LiCoreManager.cont.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && LiCoreManager.cont.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.MISSING_LOCATION_PERMISSION, "Location permission not granted");
        }
        mListener = callback;
        mLocationManager = (LocationManager) LiCoreManager.cont.getSystemService(Context.LOCATION_SERVICE);
        instance = this;
    }

    public static LiGeoManager getInstance()
    {
        return instance;
    }

    public void getSingleLocation(final LiLocationCallback callback)
    {
        // Up to one request per enabled provider is made; the received flag keeps only the first
        // fix, and removeUpdates cancels the other request.
        request(new LocationListener()
        {
            private boolean received;

            @Override
            public void onLocationChanged(Location location)
            {
                if (received)
                    return;
                received = true;
                mLocationManager.removeUpdates(this);
                send(location, callback);
            }
        }, false);
    }

    /**
     * Reports to the current listener set through the constructor or setListener.
     */
    public void updateSingleLocation()
    {
        getSingleLocation(mListener);
    }

    public void startAutomaticUpdates()
    {
        mAutomatic = true;
        // mMinTimeUpdate and mMinDistance start at zero, meaning every update, unless set before
        // this call.
        request(mAutomaticListener, true);
    }

    public void stopAutomaticUpdates()
    {
        mAutomatic = false;
        mLocationManager.removeUpdates(mAutomaticListener);
    }

    public void setEnableGps()
    {
        mGps = true;
    }

    public void setDisableGps()
    {
        mGps = false;
    }

    public void setEnableNetwork()
    {
        mNetwork = true;
    }

    public void setDisableNetwork()
    {
        mNetwork = false;
    }

    public void setListener(LiLocationCallback listener)
    {
        mListener = listener;
    }

    public void setmMinDistance(float minDistance)
    {
        mMinDistance = minDistance;
    }

    public void setmMinTimeUpdate(long minTimeUpdate)
    {
        mMinTimeUpdate = minTimeUpdate;
    }

    private void request(LocationListener listener, boolean automatic)
    {
        // The two arrays are matched by index: GPS goes with mGps and the network provider with
        // mNetwork.
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        boolean[] asked = {mGps, mNetwork};
        List<String> present = mLocationManager.getAllProviders();
        for (int i = 0; i < providers.length; i++)
        {
            // A disabled or absent provider is skipped; if both are skipped no request is made and
            // the callback is never called.
            if (!asked[i] || !present.contains(providers[i]))
                continue;
            // Updates are delivered on the main looper, so the listeners run on the UI thread.
            if (automatic)
                mLocationManager.requestLocationUpdates(providers[i], mMinTimeUpdate, mMinDistance, listener, Looper.getMainLooper());
            else
                mLocationManager.requestSingleUpdate(providers[i], listener, Looper.getMainLooper());
        }
    }

    private static void send(Location location, LiLocationCallback callback)
    {
        try
        {
            LiCoreManager.UpdatedUsersLocation(location, callback);
        }
        catch (LiErrorHandler error)
        {
            // A failure goes to the callback's onFailure, or is only logged when there is no
            // callback.
            if (callback != null)
                callback.onFailure(error);
            else
                LiLogger.LogError(TAG, error.getMessage());
        }
    }
}
