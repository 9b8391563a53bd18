package com.mitedor.usadonm;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the host (registered in robolectric.properties): Robolectric's ShadowActivity keeps its
 * own dialog table, where removeDialog leaves the dialog up, showDialog prepares a dialog only
 * when it builds it, and a recreate keeps nothing. This runs the framework's own managed dialogs,
 * as a device does.
 */
@Implements(Activity.class)
public class FrameworkDialogs extends ShadowActivity {
    @RealObject private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Managed.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Managed.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Managed.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Managed {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void dismissDialog(int id);

        @Direct void removeDialog(int id);
    }
}
