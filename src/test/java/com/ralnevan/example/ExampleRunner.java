/*
 * Runs ExampleActivity under Robolectric against a local StandInServer that the activity can reach
 * only through the DEVELOPMENT URLs and the tracking URL given in its intent.
 */
package com.ralnevan.example;

import android.content.Intent;

import com.ralnevan.global.android.ServerMode;
import com.ralnevan.standin.StandInServer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part for ExampleActivity: starts the stand-in server, points DEVELOPMENT at it,
 * signs a Facebook user in there, then runs the activity through its lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer("example-consumer-key", "example-consumer-secret");
        ServerMode.DEVELOPMENT.setDevelopmentUrls(server.url(), server.url(), server.url(), server.url());
        server.signInToFacebook("fb-player", "fb-player@example.com");
        Intent intent = new Intent().putExtra(ExampleActivity.EXTRA_TRACKING_URL, server.url() + "/track/launch");

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        // Blocks for up to ten seconds until the activity signals that it has finished its work.
        controller.get().finished.await(10, TimeUnit.SECONDS);
        // Robolectric's setup() already left the activity resumed, so teardown starts with pause,
        // and the extra resume and pause pair brings it back to the foreground once before it is
        // destroyed.
        controller.pause().resume().pause().stop().destroy();
        // The server is stopped only after destroy, so requests sent while the activity is paused,
        // stopped or destroyed still have somewhere to go.
        server.stop();
    }
}
