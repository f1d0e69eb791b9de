package com.solsazo.groceryhelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Drives the app the way a user does: the start, list screens, menus and dialog buttons. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Starts the launcher screen, which runs the first-start seeding. */
    static MainMenuActivity startMain() {
        // The host reports no free space unless told; saving a list checks for it.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 10000, 10000, 10000);
        // setup() runs create, start and resume, so the seeding is done when this returns.
        return Robolectric.buildActivity(MainMenuActivity.class).setup().get();
    }

    /** Starts the app, then the list screen as the main screen's button opens it (1 inventory, 2 shopping). */
    static ListActivity openList(int listType) {
        // The seeded list files must exist before the list screen loads one.
        startMain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListActivity.class).putExtra("listType", listType);
        return Robolectric.buildActivity(ListActivity.class, intent).setup().get();
    }

    /** What the system does to an intent between activities: a Parcel round trip. */
    static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds so the read starts at what was just written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The copy is complete by now, so the parcel can go back to the pool.
        parcel.recycle();
        // Without the app's class loader, the app's own Parcelable extras cannot be read back from
        // the copy.
        copy.setExtrasClassLoader(AppTestSupport.class.getClassLoader());
        return copy;
    }

    static void clickMenu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE …) of the dialog on top. */
    static void press(int which) {
        latestAlert().getButton(which).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app's worker threads (LongWaitingThread) to end, then runs what they posted. */
    static void awaitWorkers() {
        // Threads are found by name, so a worker started after this loop is not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("LongWaitingThread")) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set for the caller.
                    Thread.currentThread().interrupt();
                }
            }
        }
        // The workers' results were posted to the main looper and run only here.
        idle();
    }

    /** Runs the main looper until the condition holds, for work done on a LongWaitingThread. */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds instead of hanging the test run.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Posted work must run before the condition can see its effect.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // Short pause so the worker thread gets time to progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("condition not met in time");
    }

    static File listFile(boolean shopping, String name) {
        // A list named N is the file N.xml in the shopping or the inventory folder.
        return new File(shopping ? DataHelper.FULLPATH_SHOPPING : DataHelper.FULLPATH_INVENTORY, name + ".xml");
    }

    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
