/*
 * Starts the launcher screen under Robolectric and prints its title and package, the text of each
 * main button and every path under the data folder. After waiting for the app's worker threads, it
 * prints the latest alert's message if there is one.
 */
package com.solsazo.groceryhelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsazo.common.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The start (README): Robolectric hosts the app and starts the launcher screen; it prints the start's message, if any. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * setup() takes the activity through creation, start and resume, so the seeding done at start
     * has run before the data folder is listed.
     */
    @Test
    public void start() {
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        System.out.println("Started: " + activity.getTitle() + " (" + activity.getPackageName() + ")");
        // Each button's label may sit in nested layouts, so texts gathers it.
        for (int id : new int[] {R.id.ButtonInventoryList, R.id.ButtonShoppingList, R.id.ButtonHelp, R.id.ButtonExit}) {
            System.out.println("Button: " + texts(activity.findViewById(id)));
        }
        print(new File(DataHelper.FULLPATH));
        // The message service's answer comes on the app's worker thread.
        AppTestSupport.awaitWorkers();
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        if (message != null) {
            System.out.println("Message: " + shadowOf(message).getMessage());
        }
    }

    /**
     * A TextView gives its text. A LinearLayout gives its children's non-empty texts joined by
     * single spaces, so "" for any other view.
     */
    private static String texts(android.view.View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> parts = new ArrayList<>();
        if (view instanceof LinearLayout) {
            for (int i = 0; i < ((LinearLayout) view).getChildCount(); i++) {
                String text = texts(((LinearLayout) view).getChildAt(i));
                if (!text.isEmpty()) {
                    parts.add(text);
                }
            }
        }
        return String.join(" ", parts);
    }

    /**
     * Prints each path before its children, depth first; listFiles returns null for a plain file,
     * which ends the recursion.
     */
    private static void print(File file) {
        System.out.println("File: " + file.getPath());
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                print(child);
            }
        }
    }
}
