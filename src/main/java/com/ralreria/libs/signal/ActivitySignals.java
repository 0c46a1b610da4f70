/*
 * Names the activity lifecycle events as signal keys and wires views to a SignalManager.
 * registerNames must run once per manager before these names are signalled or registered for,
 * because SignalManager rejects unknown and duplicate names. registerAllChildren walks a view tree
 * depth-first, adds every SignalListener view to all names present on the manager, and passes the
 * activity to views that have a public setActivity(Activity).
 */
package com.ralreria.libs.signal;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ActivitySignals {
    public static final String onCreate = "onCreate";
    public static final String onStart = "onStart";
    public static final String onPause = "onPause";
    public static final String onPausePre = "onPause-pre";
    public static final String onResume = "onResume";
    public static final String onStop = "onStop";
    public static final String onDestroy = "onDestroy";
    public static final String onDestroyPre = "onDestroy-pre"; // signals on activity pre/post actual onDestroy call

    public static final String onActivityResult = "onActivityResult";
    public static final String onSaveInstanceState = "onSaveInstanceState";
    public static final String onBackPressed = "onBackPressed";
    public static final String onWindowFocusChanged = "onWindowFocusChanged";

    public static final String onResumeFully = "onResumeFully"; // triggered after onResume and when onWindowFocusChanged has a true coming after

    public static void registerAllChildren(SignalActivity act) {
        // nothing yet. SignalActivity does its own registering
    }

    public static void registerAllChildren(Activity act, SignalManager signals) {
    }

    /**
     * The root id must resolve to a view in the activity's current layout, since the walk starts
     * from what findViewById returns.
     */
    public static void registerAllChildren(Activity act, int rootId, SignalManager signals) {
        registerAllChildren(act, signals, act.findViewById(rootId));
    }

    /**
     * Registers the view tree for all signals and hands the activity to any view with a public setActivity(Activity).
     */
    public static void registerAllChildren(Activity act, SignalManager signals, View v) {
        // registerAll covers only names already registered on the manager, so registerNames must
        // run first; walking the same tree again adds no duplicates, because SignalInfo.add checks
        // equality.
        if (v instanceof SignalManager.SignalListener) {
            signals.registerAll((SignalManager.SignalListener) v);
        }

        Method m = null;
        try {
            // getMethod finds only public methods, inherited ones included; a view without
            // setActivity is simply skipped.
            m = v.getClass().getMethod("setActivity", Activity.class);
        } catch (NoSuchMethodException e) {
            // do not worry yet
        }

        if (m != null) {
            try {
                m.invoke(v, act);
            } catch (IllegalAccessException e) {
                // Failures inside setActivity are rethrown unchecked, which stops the walk for the
                // remaining views.
                throw new IllegalStateException("Could not setActivity automaticly cause its not public", e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("could not setActivity automaticly", e);
            }
        }

        // Each parent is handled before its children, recursively, so nested groups are covered to
        // any depth.
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int childCount = group.getChildCount();
            for (int i = 0 ; i < childCount ; i++) {
                registerAllChildren(act, signals, group.getChildAt(i));
            }
        }
    }

    /**
     * Registers all thirteen names; calling it twice on the same manager throws at the first
     * duplicate.
     */
    public static void registerNames(SignalManager sig) {
        sig.registerSignalName(onCreate);
        sig.registerSignalName(onStart);
        sig.registerSignalName(onPause);
        sig.registerSignalName(onPausePre);
        sig.registerSignalName(onResume);
        sig.registerSignalName(onStop);
        sig.registerSignalName(onDestroy);
        sig.registerSignalName(onDestroyPre);

        sig.registerSignalName(onActivityResult);
        sig.registerSignalName(onSaveInstanceState);
        sig.registerSignalName(onBackPressed);
        sig.registerSignalName(onWindowFocusChanged);

        sig.registerSignalName(onResumeFully);
    }
}
