package com.melrebex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Starts the server stand-in of stubs/server once per JVM, on the port of base_URL, and waits for
 * the app's background requests.
 */
public class TestSupport {

    public static void startBackend() throws Exception {
        if (System.getProperty("backend.started") != null)
            return;
        backend.Backend.start(new java.net.URL(RuntimeEnvironment.getApplication().getString(R.string.base_URL)).getPort());
        System.setProperty("backend.started", "true");
    }

    /** Runs the main looper until the condition holds; fails after about ten seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(25);
        }
        assertTrue("condition not met in time", condition.call());
    }

    /** The row of the list at that position, bound the way the list binds it. */
    public static View row(RecyclerView recyclerView, int position) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recyclerView, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }
}
