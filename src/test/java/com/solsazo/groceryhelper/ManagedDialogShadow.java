package com.solsazo.groceryhelper;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * Test host setting (robolectric.properties): managed dialogs as Android runs them. Robolectric's
 * own showDialog prepares a dialog before its onCreate and only the first time; Android creates
 * it first and prepares it on every show.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // ShadowActivity's private map of dialogs by id, so the dialogs made here are the ones its
        // other methods see.
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
        // The field is private to ShadowActivity, so it is set by name.
        ReflectionHelpers.setField(ShadowActivity.class, this, "lastShownDialogId", id);
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            // First show: create the dialog and build it before any prepare.
            dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", ClassParameter.from(int.class, id));
            if (dialog == null) {
                return false;
            }
            dialog.create();
            dialogs.put(id, dialog);
        }
        // Prepared on every show, the first included.
        ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog));
        dialog.show();
        return true;
    }
}
