/*
 * Builds a Robolectric activity showing one engine view and keeps what the view's listener is
 * given; engine() and record() reach the engine and its record through GLHost.
 */
package com.zenvedex.tridbrowser;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** An activity holding one engine view, as an app would, and what its listener was handed. */
class Host {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final List<String> heard = new ArrayList<String>();
    final TriDContentsView view;

    Host(String appID, String page, String argument) {
        // The listener logs type and data joined by a space and returns 7, which tests expect back
        // for messages the engine does not handle.
        view = new TriDContentsView(activity, appID, page, argument, (type, data) -> {
            heard.add(type + " " + data);
            return 7;
        }, false, false, true, null, 1, false);
        activity.setContentView(view);
    }

    Host() {
        this(null, "http://cdn.example/app/Start.lua", "");
    }

    TriDBrowser engine() throws Exception {
        return GLHost.engine(view);
    }

    List<String> record() throws Exception {
        return GLHost.record(activity);
    }
}
