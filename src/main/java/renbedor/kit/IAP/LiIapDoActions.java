/*
 * Applies IAP changes. Each method checks its input and the balance or inventory, stores a new
 * signed IapAction through LiIapDBmanager, then updates the local balance or inventory and calls
 * sendActions. Checks run before anything is written, so a failed check throws LiErrorHandler with
 * nothing stored. For currency purchases the action is sent at once, and the balance is credited
 * only on a successful response.
 */
package renbedor.kit.IAP;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.kit.IAP.IapAction.IapAction;
import renbedor.kit.IAP.IapAction.IapAction.LiIapActionType;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import java.util.UUID;

/** The IAP rules: each action checks the balance or inventory, changes it locally, stores it signed and sends it. */
class LiIapDoActions extends LiCoreManager
{
    static boolean GiveVirtualCurrency(VirtualCurrency item) throws LiErrorHandler
    {
        // Give and use share changeBalance and differ only in the sign of change; the stored
        // amount stays the positive credit.
        return changeBalance(item, LiIapActionType.GIVE_CURRENCY, item.VirtualCurrencyCredit);
    }

    static boolean UseVirtualCurrency(VirtualCurrency item) throws LiErrorHandler
    {
        return changeBalance(item, LiIapActionType.USE_CURRENCY, -item.VirtualCurrencyCredit);
    }

    static boolean PurchaseProduct(VirtualGood good, int quantity, IAP.LiCurrency currency) throws LiErrorHandler
    {
        // LiCurrency.None has no price, and a quantity of zero or less is rejected.
        check(currency == IAP.LiCurrency.None || quantity <= 0, LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR);
        // Example: 3 goods at a main price of 20 cost 60; any currency other than MainCurrency
        // uses the secondary price.
        int cost = quantity * (currency == IAP.LiCurrency.MainCurrency ? good.VirtualGoodMainCurrencyPrice : good.VirtualGoodSecondaryCurrencyPrice);
        int balance = LiIAPmanager.getUserCurrencyBalance(currency) - cost;
        // From a balance of 100, that leaves 40; a result below zero throws before the action is
        // stored.
        check(balance < 0, LiErrorHandler.RenbedorResponse.NOT_ENOUGH_BALANCE);
        // The action records the total cost as its amount; then the balance and inventory change,
        // and changeInventory sends the queue.
        LiIapDBmanager.addIapAction(action(LiIapActionType.BUY_GOOD, good.VirtualGoodID, currency, quantity, cost));
        LiIAPmanager.updateUserBalance(balance, currency);
        return changeInventory(good, quantity);
    }

    static boolean UseVirtualGood(VirtualGood good, int quantity) throws LiErrorHandler
    {
        // This runs before the positive-quantity check, so quantity 0 passes here and then fails
        // in storeGoodAction with INPUT_VALUES_ERROR.
        check(quantity > good.VirtualGoodUserInventory, LiErrorHandler.RenbedorResponse.NOT_ENOUGH_INVENTORY);
        return storeGoodAction(good, LiIapActionType.USE_GOOD, quantity, -quantity);
    }

    static boolean GiveProduct(VirtualGood good, int quantity) throws LiErrorHandler
    {
        // Giving needs no inventory check; the quantity is simply added.
        return storeGoodAction(good, LiIapActionType.GIVE_GOOD, quantity, quantity);
    }

    /** Stores the Play purchase for the server to verify; the balance is credited only after its OK. */
    static boolean PurchaseVirtualCurrency(VirtualCurrency item, String signedData, String receipt, String developerPayload, long purchaseTime) throws LiErrorHandler
    {
        // Quantity is 1 and the amount is the credit; the Play purchase time, signed data and
        // receipt replace the defaults set by action().
        IapAction action = action(LiIapActionType.PURCHASE_CURRENCY, item.VirtualCurrencyID, item.VirtualCurrencyKind, 1, item.VirtualCurrencyCredit);
        action.IapActionTime = purchaseTime;
        action.IapActionData = signedData;
        action.IapActionReceipt = receipt;
        LiIapDBmanager.addIapAction(action);
        // This is the only sendActions call whose response is checked; a null or unsuccessful
        // response returns false with the balance unchanged.
        LiRequestConst.LiObjResponse response = LiIAPmanager.sendActions(true);
        if (response == null || response.LiRespType != LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL)
            return false;
        LiIAPmanager.updateUserBalance(LiIAPmanager.getUserCurrencyBalance(item.VirtualCurrencyKind) + item.VirtualCurrencyCredit, item.VirtualCurrencyKind);
        return true;
    }

    private static boolean changeBalance(VirtualCurrency item, LiIapActionType type, int change) throws LiErrorHandler
    {
        check(item.VirtualCurrencyKind == IAP.LiCurrency.None || item.VirtualCurrencyCredit <= 0, LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR);
        // Example: a balance of 50 and a use of 80 gives -30, so NOT_ENOUGH_BALANCE is thrown and
        // nothing is stored.
        int balance = LiIAPmanager.getUserCurrencyBalance(item.VirtualCurrencyKind) + change;
        check(balance < 0, LiErrorHandler.RenbedorResponse.NOT_ENOUGH_BALANCE);
        LiIapDBmanager.addIapAction(action(type, item.VirtualCurrencyID, item.VirtualCurrencyKind, 1, item.VirtualCurrencyCredit));
        LiIAPmanager.updateUserBalance(balance, item.VirtualCurrencyKind);
        // The send result is ignored here.
        LiIAPmanager.sendActions(false);
        return true;
    }

    private static boolean storeGoodAction(VirtualGood good, LiIapActionType type, int quantity, int change) throws LiErrorHandler
    {
        check(quantity <= 0, LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR);
        // Goods actions carry currency None and amount 0; the stored quantity is always positive,
        // and change carries the sign.
        LiIapDBmanager.addIapAction(action(type, good.VirtualGoodID, IAP.LiCurrency.None, quantity, 0));
        return changeInventory(good, change);
    }

    private static boolean changeInventory(VirtualGood good, int change) throws LiErrorHandler
    {
        // Changes the caller's VirtualGood in place, then writes the new count to its row.
        good.VirtualGoodUserInventory += change;
        LiIapDBmanager.setInventory(good.VirtualGoodID, good.VirtualGoodUserInventory);
        LiIAPmanager.sendActions(false);
        return true;
    }

    private static void check(boolean failed, LiErrorHandler.RenbedorResponse type) throws LiErrorHandler
    {
        // The response type's name doubles as the error message.
        if (failed)
            throw new LiErrorHandler(type, type.name());
    }

    private static IapAction action(LiIapActionType type, String itemID, IAP.LiCurrency currency, int quantity, int amount)
    {
        IapAction action = new IapAction();
        // A random UUID serves as the row key, so each action gets its own IapAction row.
        action.IapActionID = UUID.randomUUID().toString();
        action.IapActionType = type;
        action.IapActionItemID = itemID;
        // Stores the currency's numeric id rather than the enum constant.
        action.IapActionCurrency = currency.id;
        action.IapActionQuantity = quantity;
        action.IapActionAmount = amount;
        action.IapActionUserID = currentUser.UserID;
        action.IapActionTime = System.currentTimeMillis();
        return action;
    }
}
