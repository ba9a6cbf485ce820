/*
 * Resolves the launcher activity through the package manager, loads its class by name and launches
 * it. It then walks at most six screens: each one is idled, printed, signed in on at most once,
 * and replaced by the activity it started, if any. print and collect flatten a view tree into its
 * visible texts joined with " | ", and add the newest dialog's texts while that dialog is still
 * showing.
 */
package com.bravomex.snbattlezone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: starts the API stand-in, launches the app as the launcher does
 * (the manifest's MAIN/LAUNCHER activity) under Robolectric, and prints every screen it reaches
 * with its visible texts. With -Dstart.login=email:password it also signs in on the login screen.
 */
public class StartApp extends AppTestBase {

    @Test
    public void run() throws Exception {
        System.out.println("API stand-in at " + baseUrl);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Because setPackage limits the intent to this app's own package, the resolved entry is
        // one of the app's own activities, so its class can be loaded with Class.forName.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity screen = launch(main, launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        String login = System.getProperty("start.login", "");
        boolean typed = false;
        // The cap of six steps stops the walk if screens keep starting one another. It ends sooner
        // when a screen starts nothing, since screen then becomes null.
        for (int step = 0; step < 6 && screen != null; step++) {
            Activity current = screen;
            idleFor(2500);
            print(current);
            // typed limits the sign-in to one attempt, so coming back to the login screen
            // afterwards only prints it. A property without a colon, including the empty default,
            // never signs in. The value is split at the first colon: "user:pa:ss" gives the email
            // "user" and the password "pa:ss".
            if (!typed && current instanceof LoginActivity && login.contains(":")) {
                typed = true;
                ((EditText) current.findViewById(R.id.etEmail)).setText(login.substring(0, login.indexOf(':')));
                ((EditText) current.findViewById(R.id.etPassword)).setText(login.substring(login.indexOf(':') + 1));
                System.out.println("   (signs in as " + login.substring(0, login.indexOf(':')) + ")");
                click(current, R.id.btnLogin);
                idleFor(2500);
            }
            // The started intent is only peeked at here, which leaves it for follow; when nothing
            // was started, screen becomes null and the loop ends.
            screen = shadowOf(current).peekNextStartedActivity() != null ? follow(current) : null;
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        // ShadowDialog keeps the latest dialog of any screen, so it may belong to an earlier one;
        // that is why it is printed only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("   " + String.join(" | ", texts));
        if (dialog != null && dialog.isShowing()) {
            texts.clear();
            collect(dialog.getWindow().getDecorView(), texts);
            System.out.println("   [dialog] " + String.join(" | ", texts));
        }
    }

    private static void collect(View view, List<String> out) {
        // An invisible or gone view skips its whole subtree, because children are reached only
        // through this recursion.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            // Newlines are flattened so that each screen stays on one printed line, and empty
            // texts are left out.
            if (t != null && t.length() > 0) out.add(t.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
