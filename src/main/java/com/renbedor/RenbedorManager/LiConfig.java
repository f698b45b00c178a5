package com.renbedor.RenbedorManager;

/**
 * The application's Renbedor settings.
 */
public final class LiConfig
{
    private static boolean DevelopmentMode = true;

    public static boolean isDevelopmentMode()
    {
        return DevelopmentMode;
    }

    public static String getApplicationId()
    {
        return "RenbedorSampleApp";
    }

    /**
     * The Renbedor server; the system property "renbedor.server" points it elsewhere on this machine.
     */
    public static String getServerAddress()
    {
        return System.getProperty("renbedor.server", "http://localhost:8765/");
    }

    /**
     * The app's Google Play key, as the billing stand-in in stubs/ is configured.
     */
    public static String getGooglePlayPublicKey()
    {
        return "RenbedorSampleApp-billing-stand-in";
    }

    public static String getGoogleGCM()
    {
        return "renbedor-sample-sender";
    }

    public static boolean isEnablePush()
    {
        return true;
    }

    public static boolean isEnableIAP()
    {
        return true;
    }

    public static boolean isEnableLocationService()
    {
        return true;
    }

    public static boolean isEnableRenbedorDebug()
    {
        return true;
    }

    public static double getSDKVersion()
    {
        return 2.0;
    }

    public static double getFrameworkVersion()
    {
        return 2.0;
    }
}
