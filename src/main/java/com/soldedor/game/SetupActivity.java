/*
 * Gives other code two static helpers that each hand a fixed web address to the system as a view
 * intent, so Android picks the app that opens it.
 */
package com.soldedor.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens the project's web pages. */
public class SetupActivity extends Activity {

    static void openSupport(Context context) {
        open(context, "https://www.patreon.com/ExampleDev");
    }

    static void openGitHub(Context context) {
        open(context, "https://github.com/ExampleDev");
    }

    private static void open(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
