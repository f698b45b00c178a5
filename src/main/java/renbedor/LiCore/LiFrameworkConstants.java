package renbedor.LiCore;

/**
 * Keys of the device information sent with a device registration.
 */
public final class LiFrameworkConstants
{
    public static final String DEVICE_REGISTRATION_BRAND = "BRAND";
    public static final String DEVICE_REGISTRATION_MANUFACTURER = "MANUFACTURER";
    public static final String DEVICE_REGISTRATION_MODEL = "MODEL";
    public static final String DEVICE_REGISTRATION_RELEASE = "RELEASE";
    public static final String DEVICE_REGISTRATION_USER = "USER";
}
