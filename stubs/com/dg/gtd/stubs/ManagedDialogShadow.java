/*
 * Part of the Android host: Robolectric's own activity shadow creates managed dialogs through
 * onCreateDialog(int) only, where Android calls onCreateDialog(int, Bundle). This shadow keeps the
 * rest of Robolectric's behaviour and lets Android's own showDialog, dismissDialog and removeDialog
 * run. Named in robolectric.properties.
 */
package com.dg.gtd.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityReflector.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
        reflector(ActivityReflector.class, activity).showDialog(id);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityReflector.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityReflector.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void showDialog(int id);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
