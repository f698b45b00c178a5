package renbedor.kit.IAP;

/** How many of a virtual good the user holds, as the server reports it. */
public class UserInventory
{
    public String UserInventoryGoodID;
    public int UserInventoryQuantity;

    public UserInventory(String goodID, int quantity)
    {
        UserInventoryGoodID = goodID;
        UserInventoryQuantity = quantity;
    }
}
