/*
 * An exception that carries a RenbedorResponse type alongside its message. Callbacks receive it as
 * well as throw sites, and they branch on the type.
 */
package renbedor.LiCore;

/**
 * The error every Renbedor call throws or reports: a response type and a message.
 */
public class LiErrorHandler extends Exception
{
    public enum RenbedorResponse
    {
        RESPONSE_SUCCESSFUL, RESPONSE_SAVED_OFFLINE, COMMUNICATION_ERROR, SERVER_ERROR, CONFLICT_ERROR,
        INPUT_VALUES_ERROR, DATABASE_ERROR, MISSING_LOCATION_PERMISSION, NOT_ENOUGH_BALANCE, NOT_ENOUGH_INVENTORY,
        PURCHASE_FAILED, SERVER_PURCHASE_VERIFICATION_FAILED
    }

    /**
     * Holds the same text that getMessage returns.
     */
    public String ErrorMessage;
    private final RenbedorResponse errorType;

    public LiErrorHandler(RenbedorResponse errorType, String errorMessage)
    {
        super(errorMessage);
        this.errorType = errorType;
        ErrorMessage = errorMessage;
    }

    public RenbedorResponse getErrorType()
    {
        return errorType;
    }
}
