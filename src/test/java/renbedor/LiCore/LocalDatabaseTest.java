/*
 * Robolectric tests check that state the SDK keeps locally survives a restart of the harness. One
 * test reads balances, inventory and the store after restarting toward an unreachable server. The
 * other checks that queued action and file rows come back unclaimed. setUp captures the user ID,
 * and req uses it as the record ID of each request.
 */
package renbedor.LiCore;

import android.database.Cursor;

import com.renbedor.User.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst.RequestAction;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest
{
    SdkHarness sdk;
    String id;

    @Before
    public void setUp() throws Exception
    {
        sdk = new SdkHarness();
        sdk.start();
        id = Renbedor.getRenbedorUserID();
    }

    @After
    public void tearDown() throws Exception
    {
        sdk.stop();
    }

    LiObjRequest req(RequestAction a, String cls)
    {
        LiObjRequest r = new LiObjRequest();
        r.setAction(a);
        r.setClassName(cls);
        r.setRecordID(id);
        return r;
    }

    @Test
    public void balanceInventoryAndStoreAreReadLocallyAfterRestart() throws Exception
    {
        IAP.GiveVirtualCurrency(30, IAP.LiCurrency.MainCurrency);
        IAP.GiveVirtualGoods(IAP.GetVirtualGoodById("sword"), 2);
        // Waits until the IapAction table is empty, meaning the grants were sent, before the
        // restart.
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds()
            {
                return LiCoreManager.datasourceReader.getRows("IapAction", null, null).length() == 0;
            }
        });
        LiCoreManager.currentUser = new User();
        // Port 1 on the loopback address, so the asserts below must be answered from local storage
        // rather than the server.
        System.setProperty("renbedor.server", "http://127.0.0.1:1/");
        sdk.restart();

        assertEquals(id, Renbedor.getRenbedorUserID());
        assertEquals(30, IAP.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
        assertEquals(2, IAP.GetVirtualGoodById("sword").VirtualGoodUserInventory);
        // The store's currency count, also read after the restart.
        assertEquals(3, IAP.GetAllVirtualCurrency().size());
    }

    @Test
    public void queuedWritesAndFileRowsOutliveARestart() throws Exception
    {
        // Offline, so each request below is written to the local queue instead of being sent.
        LiCore.isOnline(false);
        LiObjRequest w = req(RequestAction.UPDATE_PROFILE, "ProfileData");
        w.addParametersArrayValue("Level", 1);
        w.startSync();
        req(RequestAction.UPDATE_POSITION, "User").startSync();
        LiObjRequest f = req(RequestAction.UPLOAD_FILE, "User");
        f.setFilePath("/x/a.png");
        f.setFileFieldName("avatar");
        f.startSync();
        // After this call the test expects no unsent non-file action, so the row counts as claimed
        // under the request ID "killed".
        LiCoreManager.datasourceReader.getUnSentActions("killed", null);
        assertEquals(0, LiCoreManager.datasourceReader.countunSentAction(false, null));

        sdk.restart();

        // After the restart the claimed row counts as unsent again, alongside the one queued file
        // upload for User.
        assertEquals(1, LiCoreManager.datasourceReader.countunSentAction(false, null));
        assertEquals(1, LiCoreManager.datasourceReader.countunSentAction(true, "User"));
        Cursor c = LiCoreManager.datasourceReader.getUnSentFileAction("r");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // Columns 3, 4 and 5 of the file row hold the class name, the record ID and the JSON
        // parameters.
        assertEquals("User", c.getString(3));
        assertEquals(id, c.getString(4));
        LiJSONObject p = new LiJSONObject(c.getString(5));
        assertEquals("avatar", p.getString("fieldName"));
        assertEquals("/x/a.png", p.getString("filePath"));
        c.close();
    }
}
