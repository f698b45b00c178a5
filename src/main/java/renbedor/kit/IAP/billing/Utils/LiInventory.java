package renbedor.kit.IAP.billing.Utils;

import java.util.List;

/** The purchases Google Play reports as owned. */
public class LiInventory
{
    private final List<LiPurchase> mPurchases;

    LiInventory(List<LiPurchase> purchases)
    {
        mPurchases = purchases;
    }

    public List<LiPurchase> getAllPurchases()
    {
        return mPurchases;
    }
}
