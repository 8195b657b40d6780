/*
 * Registry from host activity to emitter: constructing an emitter registers it, and the static
 * lookup finds it. A second emitter for the same activity replaces the first, and entries vanish
 * once their activity is garbage collected.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;

import java.util.WeakHashMap;

/**
 * Emitter of one UI-hosting activity's lifecycle; one is held per activity while it lives.
 */
public class ActivityLifeCycleEmitter {
    /**
     * WeakHashMap holds its activity keys weakly and isn't thread-safe, hence the synchronized
     * blocks.
     */
    private static final WeakHashMap<Activity, ActivityLifeCycleEmitter> emitters = new WeakHashMap<Activity, ActivityLifeCycleEmitter>();

    public ActivityLifeCycleEmitter(Activity hostActivity) {
        synchronized (emitters) {
            emitters.put(hostActivity, this);
        }
    }

    /**
     * @return the emitter registered for this activity, or null.
     */
    public static ActivityLifeCycleEmitter getEmitterForHostActivity(Activity hostActivity) {
        synchronized (emitters) {
            return emitters.get(hostActivity);
        }
    }
}
