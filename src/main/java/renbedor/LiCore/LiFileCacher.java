/*
 * Writes the store rows to JSON files under filesDir/<application id>. IAP.json holds the non-deal
 * currencies and goods plus every category; Promotion.json holds only the deal rows. Only a source
 * other than FROM_SERVER is written. Failures are logged rather than thrown.
 */
package renbedor.LiCore;

import com.renbedor.RenbedorManager.LiConfig;

import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the stored store (IAP.json) and its deals (Promotion.json) to filesDir/<application id>.
 */
public final class LiFileCacher
{
    private static final String TAG = "LiFileCacher";

    public static void CahceIAP(boolean source)
    {
        cache(source, "IAP.json", false);
    }

    public static void CahcePromotion(boolean source)
    {
        cache(source, "Promotion.json", true);
    }

    private static void cache(boolean source, String fileName, boolean deals)
    {
        // A FROM_SERVER source writes nothing and only logs.
        if (source == LiCoreManager.FROM_SERVER)
        {
            LiLogger.LogInfo(TAG, "Caching " + fileName + " from the server is not supported");
            return;
        }
        // SQL IS with "1" matches deal rows, while IS NOT also matches rows whose deal column is
        // NULL, so every row lands in exactly one of the two files.
        String isDeal = deals ? " IS ?" : " IS NOT ?";
        String[] deal = {"1"};
        try
        {
            LiJSONObject json = new LiJSONObject();
            json.put("VirtualCurrency", LiCoreManager.datasourceReader.getRows("VirtualCurrency", "VirtualCurrencyIsDeal" + isDeal, deal));
            json.put("VirtualGood", LiCoreManager.datasourceReader.getRows("VirtualGood", "VirtualGoodIsDeal" + isDeal, deal));
            // Categories are not deal-specific, so only IAP.json carries them.
            if (!deals)
                json.put("VirtualGoodCategory", LiCoreManager.datasourceReader.getRows("VirtualGoodCategory", null, null));
            File dir = new File(LiCoreManager.cont.getApplicationContext().getFilesDir(), LiConfig.getApplicationId());
            // Creates the folder on first use; the return value is ignored, and a failure shows up
            // as the IOException below.
            dir.mkdirs();
            // The file is truncated and rewritten on each call, and try-with-resources closes it
            // even when the write fails.
            try (FileOutputStream out = new FileOutputStream(new File(dir, fileName)))
            {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (IOException | LiJSONException e)
        {
            LiLogger.LogError(TAG, "Failed caching " + fileName + ": " + e.getMessage());
        }
    }
}
