/*
 * Wraps an existing Instrumentation and forwards activity launches to it by reflection, so that a
 * launch whose target activity cannot be found is logged and dropped instead of thrown. The
 * constructor keeps the wrapped instance, execStartActivity passes each launch through to it, and
 * getExecStartActivityMethod finds and caches the reflective handle that the forwarding uses.
 */
package com.belvetec.ang;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AdSafeInstrumentation extends Instrumentation {
    private static final String TAG = "AdCrashGuard";
    /**
     * Shared by all instances; filled on the first call to getExecStartActivityMethod and reused
     * after that.
     */
    private static Method execStartActivityMethod;
    private final Instrumentation original;

    public AdSafeInstrumentation(Instrumentation instrumentation) {
        this.original = instrumentation;
    }

    public ActivityResult execStartActivity(Context context, IBinder contextThread,
                                            IBinder token, Activity activity, Intent intent, int requestCode, Bundle options) {
        try {
            return (ActivityResult) getExecStartActivityMethod().invoke(
                    original, context, contextThread, token, activity, intent, requestCode, options);
        } catch (InvocationTargetException e) {
            // Reflection wraps whatever the wrapped call throws, so the cause is checked. Only a
            // missing activity is swallowed, with null returned as the launch result; any other
            // cause is rethrown inside a RuntimeException.
            if (e.getCause() instanceof ActivityNotFoundException) {
                Log.w(TAG, "Suppressed ActivityNotFoundException from ad SDK: " + intent.getDataString());
                return null;
            }
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Method getExecStartActivityMethod() throws NoSuchMethodException {
        if (execStartActivityMethod == null) {
            Class<?>[] params = {
                    Context.class, IBinder.class, IBinder.class,
                    Activity.class, Intent.class, int.class, Bundle.class
            };
            Method method = Instrumentation.class.getDeclaredMethod("execStartActivity", params);
            method.setAccessible(true);
            execStartActivityMethod = method;
        }
        return execStartActivityMethod;
    }
}
