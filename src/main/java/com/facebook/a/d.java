package com.facebook.a;

import android.content.Context;

import java.util.HashMap;
import java.util.Set;

/**
 * Maps each a_2 key to its queue. All access goes through this object's lock.
 */
class d {
    private final HashMap<a_2, l> a;

    public d() {
        a = new HashMap<a_2, l>();
    }

    public synchronized void a(k collection) {
        // A null collection is ignored.
        if (collection == null) {
            return;
        }

        for (a_2 key : collection.a()) {
            l queue = b(key);

            for (c event : collection.a(key)) {
                queue.a(event);
            }
        }
    }

    public synchronized void a(a_2 key, c event) {
        l queue = b(key);
        queue.a(event);
    }

    public synchronized Set<a_2> a() {
        // This is the map's live key view, not a copy, so later additions show through it.
        return this.a.keySet();
    }

    public synchronized l a(a_2 key) {
        return this.a.get(key);
    }

    public synchronized int b() {
        int result = 0;

        // Sums queue.a() across every key's queue.
        for (l queue : a.values()) {
            result += queue.a();

        }

        return result;
    }

    // Returns the queue for the key, creating it when missing.
    private synchronized l b(a_2 key) {
        l queue = this.a.get(key);

        // The first event for a key builds its queue from the context given by com.facebook.h.f().
        if (queue == null) {
            Context context = com.facebook.h.f();
            queue = new l(com.facebook.c.b_2.a(context),
                    g.b(context));

        }
        this.a.put(key, queue);

        return queue;
    }
}
