/*
 * Test helper that starts MediaService the way the OS does and collects the service's local
 * broadcasts so tests can wait for them in order. The constructor starts a StreamServer, points
 * the album-art lookup at it, initializes the cast manager and registers one receiver for all six
 * actions. deliver pops the next service intent the app started and hands it to a single
 * ServiceController, creating the service on the first call. await and awaitSong share a cursor,
 * so each broadcast can be consumed only once and only in order. bind reads the controller, so it
 * needs deliver first, and close destroys the service before stopping the server.
 */
package com.quavaren.media;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.quavaren.media.cast.QuavarenCastManager;
import com.quavaren.media.volley.AlbumArtLinkRequest;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.stream.StreamServer;

/** Starts MediaService the way the OS does and records its local broadcasts. */
class MediaHarness {
    /**
     * These are suffixes. Registration adds the "com.quavaren.media." prefix, and actions() strips
     * it again.
     */
    static final String[] ACTIONS = {"BUFFERING", "PLAYING", "PAUSED", "STOPPED", "NEW_SONG", "TRITON_AD"};

    final Application app;
    final StreamServer server;
    /**
     * Iteration locks the list, as Collections.synchronizedList requires for anything beyond
     * single calls.
     */
    final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    ServiceController<MediaService> controller;
    /**
     * Index of the first broadcast that await has not consumed yet; it only grows.
     */
    private int _seen = 0;
    /**
     * Incremented before each startCommand, so the first delivery uses start id 1.
     */
    private int _startId = 0;

    MediaHarness(Application app) throws IOException {
        this.app = app;
        server = StreamServer.start();
        AlbumArtLinkRequest.setLookupUrl(server.url("/art"));
        QuavarenCastManager.initialize(app, "CC1AD845", null, null);
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction("com.quavaren.media." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Delivers the next intent the app started to the service, creating it the first time. */
    MediaService deliver() {
        // The shadow hands out each started service intent once, so a second deliver without a new
        // start fails here.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        // Later intents go to the same service instance, as a running service receives further
        // start commands.
        if (controller == null) {
            controller = Robolectric.buildService(MediaService.class, intent).create();
        } else {
            controller.withIntent(intent);
        }
        controller.startCommand(0, ++_startId);
        return controller.get();
    }

    MediaService bind() {
        // The binder is cast to MediaService.LocalBinder to reach the service object itself.
        IBinder binder = controller.get().onBind(new Intent(app, MediaService.class));
        return ((MediaService.LocalBinder) binder).getService();
    }

    /** Waits for the next broadcast of the action after those already awaited. */
    Intent await(String action) {
        // Each pass runs the main looper, scans for the action, then sleeps 20 ms, for up to 15 s
        // in total.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            synchronized (broadcasts) {
                // Scanning starts at the cursor and skips other actions. For example, with
                // [BUFFERING, PLAYING, PAUSED] and the cursor at 0, await("PLAYING") returns index
                // 1 and moves the cursor to 2, so that BUFFERING can no longer be awaited.
                for (int i = _seen; i < broadcasts.size(); i++) {
                    if (broadcasts.get(i).getAction().equals("com.quavaren.media." + action)) {
                        _seen = i + 1;
                        return broadcasts.get(i);
                    }
                }
            }
            sleep(20);
        }
        // The message lists every action received, which shows what came instead.
        throw new AssertionError("no " + action + " broadcast; got " + actions());
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        synchronized (broadcasts) {
            for (Intent intent : broadcasts) {
                actions.add(intent.getAction().substring("com.quavaren.media.".length()));
            }
        }
        return actions;
    }

    Song awaitSong() {
        while (true) {
            // NEW_SONG broadcasts without a SONG extra are consumed and skipped. The loop has no
            // deadline of its own; each await fails after its 15 s.
            Song song = await("NEW_SONG").getParcelableExtra("com.quavaren.media.SONG");
            if (song != null) {
                return song;
            }
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption becomes an AssertionError so callers need not declare
            // InterruptedException.
            throw new AssertionError(e);
        }
    }

    void close() {
        // The controller is still null if deliver was never called.
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
    }
}
