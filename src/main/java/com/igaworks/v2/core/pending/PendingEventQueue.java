/*
 * Buffers tracking events in a static, process-wide list until session information is available,
 * then replays them to the core tracker in insertion order. Callers enqueue events at any time,
 * and flush() later stamps each event with the session's data. It also attaches deeplink data to
 * "deeplink_open" events and drains the list.
 */
package com.igaworks.v2.core.pending;

import com.igaworks.v2.core.CoreManager;
import com.igaworks.v2.core.SessionManager;
import com.igaworks.v2.core.application.AppLifecycleTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Holds events until flush() fills in the session values and hands them to the core.
public class PendingEventQueue {
    public static class PendingEntry{
        public TrackingEvent event;
        long timestamp;
        public PendingEntry(TrackingEvent event, long timestamp){
            this.event = event;
            this.timestamp = timestamp;
        }
    }
    private static final List<PendingEntry> entries = new ArrayList<>();

    public static void enqueue(TrackingEvent event, long timestamp){
        entries.add(new PendingEntry(event, timestamp));
    }

    public static void flush(SessionManager.SessionInfo sessionInfo){
        Iterator<PendingEntry> it = entries.iterator();
        while (it.hasNext()) {
            PendingEntry entry = it.next();
            entry.event.sessionData = sessionInfo.getSessionData();
            if(entry.event.eventName.equals("deeplink_open")){
                entry.event.deeplinkData = sessionInfo.getDeeplinkData();
                AppLifecycleTracker.getInstance().onDeeplinkOpened();
            }
            // The time passed on is the event's own eventTime; the timestamp stored in the entry
            // is not read here.
            CoreManager.getInstance().trackEvent(entry.event, entry.event.eventTime);
            // Each entry is removed only after trackEvent returns, so if tracking throws, that
            // entry and every later one stay queued for the next flush.
            it.remove();
        }
    }

}
