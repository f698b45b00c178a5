/*
 * Lazily creates one loader and refuses with INPUT_VALUES_ERROR while LiCoreManager.cont is null.
 * getInstance is synchronized, so the null check, creation and profile reload run as one step per
 * call.
 */
package renbedor.LiCore;

/**
 * Start-up loader: each call loads the saved user profile into LiCoreManager.userProfileData.
 */
public class RenbedorProperetiesLoader
{
    private static RenbedorProperetiesLoader instance;

    private RenbedorProperetiesLoader()
    {
    }

    public static synchronized RenbedorProperetiesLoader getInstance() throws LiErrorHandler
    {
        if (LiCoreManager.cont == null)
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, "Renbedor service wasn't initialized");
        if (instance == null)
            instance = new RenbedorProperetiesLoader();
        LiCoreManager.LoadUserProfileLocaly();
        return instance;
    }
}
