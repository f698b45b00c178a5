/*
 * Runs ExampleActivity inside Robolectric as a single JUnit test and prints what it recorded. The
 * test starts the server and points the SDK at it through the system property. It then idles the
 * main looper until the Activity opens the purchase screen. That screen's answer comes from
 * InAppBillingService and is fed back to the Activity. After a further settling period the
 * Activity is destroyed and its lines are printed. main turns the JUnit result into the exit code:
 * 0 on success, 1 otherwise.
 */
package renbedor.example;

import android.app.Instrumentation;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import renbedor.server.RenbedorServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host of the example: starts the stand-in server, runs ExampleActivity under Robolectric, hands the purchase
 * screen's result back to it, lets the main looper run and prints what the Activity did.
 */
public class ExampleHost
{
    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host
    {
        @Test
        public void run() throws Exception
        {
            RenbedorServer server = new RenbedorServer(0);
            // Set before the Activity is built, because LiConfig.getServerAddress reads this
            // property when the SDK makes its calls.
            System.setProperty("renbedor.server", server.url());
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
            ExampleActivity activity = controller.get();
            ShadowActivity.IntentForResult purchaseScreen = null;
            // Waits at most 1000 rounds of idling plus a 20 ms sleep, about 20 seconds, and stops
            // as soon as a started-for-result intent appears.
            for (int i = 0; i < 1000 && purchaseScreen == null; i++)
            {
                runMainLooper();
                purchaseScreen = shadowOf(activity).getNextStartedActivityForResult();
            }
            // If no purchase screen was opened, the result step is skipped and the run continues.
            if (purchaseScreen != null)
            {
                Instrumentation.ActivityResult answer = InAppBillingService.purchaseScreenResult(purchaseScreen.intent);
                shadowOf(activity).receiveResult(purchaseScreen.intent, answer.getResultCode(), answer.getResultData());
            }
            // About one more second of idling lets the credit and other pending callbacks report
            // before shutdown.
            for (int i = 0; i < 50; i++)
                runMainLooper();
            controller.pause().stop().destroy();
            // Takes the same lock that ExampleActivity.say uses.
            synchronized (activity.said)
            {
                for (String line : activity.said)
                    System.out.println(line);
            }
            System.out.println("server holds " + server.users.values());
            server.stop();
        }

        private static void runMainLooper() throws InterruptedException
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
