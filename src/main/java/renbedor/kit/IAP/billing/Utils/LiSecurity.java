/*
 * Turns text into a lowercase hex SHA-1 digest of its UTF-8 bytes.
 */
package renbedor.kit.IAP.billing.Utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Hashing for the purchase payload records. */
public class LiSecurity
{
    /** Hex SHA-1 of the text. */
    public static String generateHash(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the digest positive, and %040x pads to 40 hex digits (20 bytes), so
            // leading zero bytes are kept.
            return String.format("%040x", new BigInteger(1, digest));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
