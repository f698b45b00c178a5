package renbedor.kit.IAP.billing.Utils;

/** The outcome of a billing operation: a response code (0 = success) and a message. */
public class LiIabResult
{
    private final int mResponse;
    private final String mMessage;

    public LiIabResult(int response, String message)
    {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess()
    {
        return mResponse == 0;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    public String getMessage()
    {
        return mMessage;
    }

    @Override
    public String toString()
    {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
