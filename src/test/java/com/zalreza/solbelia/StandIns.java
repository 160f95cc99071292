/*
 * Starts the account, diagnostic, update and speed servers on ports chosen by the system and maps
 * the relay name to a PcPeer listener through AdbReverse. It then writes the servers' addresses
 * into the app's CONFIG shared preferences, so code reading them reaches these servers. stop must
 * run after each test to shut them all down and clear the relay mapping. visibleTexts walks a view
 * tree depth-first and gathers the trimmed, non-blank texts of visible TextViews.
 */
package com.zalreza.solbelia;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.AccountServer;
import standin.AdbReverse;
import standin.DiagServer;
import standin.PcPeer;
import standin.SpeedServer;
import standin.UpdateServer;

/** Test helper: starts the stand-in servers and the PC peer of stubs/ on loopback and points CONFIG at them. */
public final class StandIns {
    public final AccountServer account;
    public final DiagServer diag;
    public final UpdateServer update;
    public final SpeedServer speed;
    /** The computer-side tunnel peer, reached through the adb-reverse relay "gnirehtet". */
    public final PcPeer peer;

    public StandIns(Context context) throws IOException {
        // Port 0 lets the system pick a free port; url(), host() and port() report the one
        // actually bound.
        account = new AccountServer(0).start();
        diag = new DiagServer(0, null).start();
        update = new UpdateServer(0).start();
        speed = new SpeedServer(0).start();
        peer = new PcPeer(null);
        AdbReverse.map("gnirehtet", peer.listenRelay(0));
        // commit writes synchronously, so the addresses are stored before the constructor returns
        // and before any activity reads them.
        context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).edit()
                .putString("account_server_url", account.url())
                .putString("diag_server_host", diag.host())
                .putInt("diag_server_port", diag.port())
                .putString("update_url", update.updateUrl())
                .putString("speed_server_url", speed.url())
                .commit();
    }

    public void stop() {
        account.stop();
        diag.stop();
        update.stop();
        speed.stop();
        peer.stop();
        // Clearing the mapping leaves no relay entry behind for the next test.
        AdbReverse.clear();
    }

    /** The texts of the visible TextViews (buttons included) under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // An invisible or gone view is skipped together with all its children, since nothing under
        // it is drawn.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextView subclasses, so their texts are collected too.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are dropped; the rest are stored trimmed, so the comparisons in the
            // tests ignore surrounding whitespace.
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
