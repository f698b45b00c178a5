/*
 * Starts the SDK in Robolectric tests the way an app does and resets it between tests. The
 * constructor clears the SDK's static fields and the billing stub, starts a RenbedorServer on a
 * free port, stores its URL in the renbedor.server system property and builds an Activity. The two
 * callbacks write text lines into said, and tests check those lines with heard. start, restart and
 * stop rely on await, which runs the main looper and then polls until a Condition holds. Each test
 * shown builds a new harness in setUp and calls stop in tearDown.
 */
package renbedor.LiCore;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.renbedor.User.User;

import org.junit.Assert;
import org.robolectric.Robolectric;

import renbedor.LiCore.communication.LiObjRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.server.RenbedorServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server and the SDK as an app does, and clears the SDK's static state between tests.
 */
public class SdkHarness
{
    /**
     * The application key that start passes to initializeRenbedor.
     */
    public static final String KEY = "test-application-key";

    /**
     * A check that await polls. holds may throw, and await turns any exception it throws into an
     * AssertionError.
     */
    public interface Condition
    {
        boolean holds() throws Exception;
    }

    /**
     * Callback events in the order they arrive. Tests count entries with Collections.frequency, so
     * a callback that fires twice shows up as a repeated line.
     */
    public final List<String> said = new ArrayList<String>();
    public RenbedorServer server;
    public Activity activity;

    /**
     * Writes "init complete" on success or "init failed <error type>" on failure. start waits for
     * the first of these.
     */
    public final LiObjRequest.LiCallbackInitialize initCallback = new LiObjRequest.LiCallbackInitialize()
    {
        public void onFailure(LiErrorHandler error)
        {
            say("init failed " + error.getErrorType());
        }

        public void onCompleteInitialize()
        {
            say("init complete");
        }
    };

    /**
     * Writes "iap finished" or "iap failed <error type>".
     */
    public final LiCallbackIAPInitialize iapCallback = new LiCallbackIAPInitialize()
    {
        public void errorReceiver(String key, LiErrorHandler error)
        {
            say("iap failed " + error.getErrorType());
        }

        public void onFinishedInit()
        {
            say("iap finished");
        }
    };

    public SdkHarness() throws Exception
    {
        // Statics are cleared before anything else, so nothing left over from an earlier test in
        // the same JVM is seen by this one.
        clearStatics();
        InAppBillingService.reset();
        // Port 0 lets the operating system pick a free port, so server.url() is the only way to
        // learn the address.
        server = new RenbedorServer(0);
        System.setProperty("renbedor.server", server.url());
        // setup() takes the Activity through create, start and resume, so it can act as a context
        // and launch activities for result.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * say and heard both synchronize on the harness, so an add and a lookup never run on the list
     * at the same time.
     */
    public synchronized void say(String line)
    {
        said.add(line);
    }

    public synchronized boolean heard(String line)
    {
        return said.contains(line);
    }

    /**
     * Initializes the SDK and waits until the start-up task has finished.
     */
    public void start()
    {
        // The log is emptied first so that heard("init complete") can match only this start. An
        // earlier start cannot satisfy it.
        said.clear();
        Renbedor.initializeRenbedor(activity, KEY, initCallback, iapCallback);
        await(new Condition()
        {
            public boolean holds()
            {
                // Firing the callback is not enough on its own. LiCore.isProcessing must also be
                // false, or a test could act while the start-up task is still running.
                return !LiCore.isProcessing && heard("init complete");
            }
        });
    }

    /**
     * Closes the SDK as an app's onDestroy does, then starts it again in the same process.
     */
    public void restart() throws Exception
    {
        // After onDestroy the SDK reports that it is not initialized, so the following start goes
        // through initialization in full again.
        Renbedor.onDestroy();
        start();
    }

    /**
     * Leaves the SDK's static state as a new process has it; the database, preferences and Google Play stay as they are.
     */
    public void newProcess() throws Exception
    {
        clearStatics();
        // Nulling both datasources means the next start must open the database again, as a new
        // process would.
        LiCoreManager.datasourceWriter = LiCoreManager.datasourceReader = null;
        Class<?> iap = Class.forName("renbedor.kit.IAP.LiIAPmanager");
        for (String name : new String[] {"virtualCurrencyList", "virtualGoodList", "mLiCallbackIAPPurchase"})
            setStatic(iap, name, null);
        for (String name : new String[] {"virtualCurrencyKeyToObjectMap", "virtualCurrencyIdentifierKeyToObject", "virtualCurrencyDealsKeyMap",
                "virtualGoodKeyMap", "virtualGoodDealsKeyMap"})
        {
            // These maps are emptied in place, not replaced. field.get must return a non-null Map
            // here, or clear throws NullPointerException.
            Field field = iap.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
    }

    /**
     * Makes call with the server address on a server that holds its first connection (awaited 10 s at most) until call has
     * returned (5 s at most); true when call returned first, so its requests were not sent on the calling thread.
     */
    public boolean returnsBeforeItsRequestIsAnswered(Runnable call) throws Exception
    {
        // Backlog 50, bound to loopback only. The socket accepts connections but never answers
        // them.
        final ServerSocket holding = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // If nothing connects within 10 s, accept throws SocketTimeoutException. The peer turns
        // that into an AssertionError on its own thread, first[0] stays false, and the method
        // returns false.
        holding.setSoTimeout(10000);
        final CountDownLatch returned = new CountDownLatch(1);
        // A one-element array lets the anonymous Runnable write the result. peer.join makes that
        // write visible to this thread before it is read.
        final boolean[] first = new boolean[1];
        Thread peer = new Thread(new Runnable()
        {
            public void run()
            {
                try (Socket connection = holding.accept())
                {
                    // The connection stays open and unanswered while the peer waits. If call
                    // blocks on its request, it cannot count down until the peer gives up after 5
                    // s, so await returns false.
                    first[0] = returned.await(5, TimeUnit.SECONDS);
                }
                catch (Exception e)
                {
                    throw new AssertionError(e);
                }
            }
        });
        peer.start();
        // Only SDK calls made while this property holds the holding socket's address are tested.
        // The property is set back to the real server afterwards.
        System.setProperty("renbedor.server", "http://127.0.0.1:" + holding.getLocalPort() + "/");
        call.run();
        returned.countDown();
        peer.join();
        holding.close();
        System.setProperty("renbedor.server", server.url());
        return first[0];
    }

    public void stop() throws Exception
    {
        await(new Condition()
        {
            public boolean holds()
            {
                return !LiCore.isProcessing;
            }
        });
        Renbedor.onDestroy();
        server.stop();
        clearStatics();
    }

    public static void idle()
    {
        // Runs the tasks queued on Robolectric's main looper, so callbacks posted to the main
        // thread are delivered on the test thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void await(Condition condition)
    {
        try
        {
            // 500 checks with a 20 ms sleep between them take at least 10 s, plus the time spent
            // in idle and holds. That limit matches the failure message.
            for (int i = 0; i < 500; i++)
            {
                idle();
                if (condition.holds())
                    return;
                Thread.sleep(20);
            }
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
        // Reached only after all 500 checks have failed.
        Assert.fail("condition not met in 10 s");
    }

    private static void clearStatics() throws Exception
    {
        // The online flag goes back to true, so a test that switched it off cannot affect the next
        // test.
        LiCoreManager.currentUser = new User();
        LiCoreManager.C2DM_ID = null;
        LiCoreManager.isRegistered = false;
        LiCoreManager.isInitialized = false;
        LiCoreManager.isProcessing = false;
        LiCoreManager.isOnline = true;
        LiCore.manager = null;
        // Each singleton is set to null so the next start builds a new one.
        setStatic(LiGeoManager.class, "instance", null);
        setStatic(LiObjRequest.class, "conflictCallback", null);
        setStatic(Class.forName("renbedor.kit.IAP.LiIAPmanager"), "instance", null);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception
    {
        // getDeclaredField finds only fields declared in owner itself. setAccessible allows
        // private fields, and the null target works because the fields are static.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
