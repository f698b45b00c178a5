/*
 * Produces lowercase hex digests. MD5 is a plain hash; HashSHA1 is keyed with the application key
 * held by LiCoreManager. Both encode the text as UTF-8, so the same string always gives the same
 * digest.
 */
package renbedor.LiCore;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes that sign the stored items, actions and preferences.
 */
public final class LiCryptography
{
    public static String MD5(String text) throws LiErrorHandler, InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException
    {
        // A null text is rejected as INPUT_VALUES_ERROR before any hashing.
        if (text == null)
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, "Nothing to hash");
        return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
    }

    /**
     * HMAC-SHA1 of the text, keyed with the Renbedor application key.
     */
    public static String HashSHA1(String text) throws LiErrorHandler, InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException
    {
        // A missing or empty application key is refused, since an HMAC needs a key.
        if (LiCoreManager.RENBEDOR_APPLICATION_KEY == null || LiCoreManager.RENBEDOR_APPLICATION_KEY.isEmpty())
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, "Renbedor application key is missing");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(LiCoreManager.RENBEDOR_APPLICATION_KEY.getBytes("UTF-8"), "HmacSHA1"));
        return toHex(mac.doFinal(text.getBytes("UTF-8")));
    }

    private static String toHex(byte[] bytes)
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
        {
            // Formatting a Byte with %02x adds 256 to negative values, so -1 becomes ff and 10
            // becomes 0a; an MD5 gives 32 characters and an SHA-1 gives 40.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
