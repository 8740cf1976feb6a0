package com.dormemex.tinnitustherapypro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;

import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;
import com.dormemex.soap.Soap;
import com.dormemex.soap.SoapService;
import com.dormemex.tinnitustherapypro.Billing.BillingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start example: Robolectric plays Android's part and no more, and the main screen is
 * printed. Run it with {@code mvn -q test -Dtest=Start}; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Starts the app as Android does: the manifest's Bluetooth permission is granted at install,
     * SoapService is created and handed to binding, MainActivity is created, the service gets the
     * start command that MainActivity asked for, and the main looper runs what was posted, so
     * onServiceConnected runs.
     */
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any component is built, as an install would grant it.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        ServiceController<SoapService> service = Robolectric.buildService(SoapService.class).create();
        // Makes bindService from MainActivity connect to this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoapService.class), service.get().onBind(null));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The start command MainActivity asked for during setup. Delivering it by hand plays
        // Android's part.
        Intent start = shadowOf(app).getNextStartedService();
        service.get().onStartCommand(start, 0, 1);
        // Runs onServiceConnected and whatever else was posted during launch.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * A new process holds no static state; Robolectric keeps it from one test to the next, so the
     * app's singletons and the stand-in stores are emptied before each one.
     */
    public static void newProcess() {
        // Clears the Soap singleton so the next launch builds a new engine.
        ReflectionHelpers.setStaticField(Soap.class, "instance", null);
        // Drops the broadcast manager, which would otherwise hold receivers from a previous test's
        // activities.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        BillingManager.reset();
        // Empties the products, owned purchases and started purchase flows left by a previous
        // test.
        BillingClient.STORE.clear();
        BillingClient.OWNED.clear();
        BillingClient.FLOWS.clear();
        PurchasingService.PRODUCTS.clear();
        PurchasingService.RECEIPTS.clear();
    }

    @Test
    public void start() {
        newProcess();
        MainActivity main = launch().get();
        ImageButton playPause = main.findViewById(R.id.button_play_pause);
        // Prints the state of the main screen, as the start example.
        System.out.println("title:  " + main.getTitle());
        System.out.println("sound:  " + ((TextView) main.findViewById(R.id.np_sound_name)).getText());
        System.out.println("timer:  " + ((TextView) main.findViewById(R.id.id_time)).getText());
        System.out.println("button: " + (shadowOf(playPause.getDrawable()).getCreatedFromResId()
                == R.drawable.play ? "play" : "pause"));
    }
}
