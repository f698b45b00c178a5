package renbedor.LiCore;

import android.location.Location;

import renbedor.LiCore.communication.LiRequestConst;

/**
 * Told of each location the server has received.
 */
public interface LiLocationCallback extends LiRequestConst.RequestCallback
{
    void onLocationReceived(Location location);
}
