/*
 * Records in-app events through datasourceWriter.addEvent, tagged with the currency id, the
 * current session id and currentUser's UserID.
 */
package renbedor.LiCore.promotion.sessions;

import renbedor.LiCore.LiCoreManager;
import renbedor.kit.IAP.IAP;

/**
 * Stores the user's in-app events for the analytics sender.
 */
public class LiEventManager extends LiCoreManager
{
    public enum EventActions
    {
        BALANCE_ZERO, VIRTUAL_CURRENCY_BOUGHT, VIRTUAL_CURRENCY_GIVEN, VIRTUAL_CURRENCY_USED, VIRTUAL_GOOD_BOUGHT,
        VIRTUAL_GOOD_USED, VIRTUAL_GOOD_GIVEN
    }

    public static void checkEvent(EventActions action)
    {
        // Events without a currency are stored with IAP.LiCurrency.None.
        checkEvent(action, IAP.LiCurrency.None);
    }

    public static void checkEvent(EventActions action, IAP.LiCurrency currency)
    {
        // The action is stored by its enum name; currentUser must be set first.
        datasourceWriter.addEvent(action.name(), currency.id, mSessionUdid, currentUser.UserID);
    }
}
