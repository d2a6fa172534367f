/*
 * Keeps a list of weakly held listeners for each event name and delivers events to them on the
 * main thread. Events arrive either directly or through an app broadcast that onReceive turns back
 * into a dispatch. register adds a listener once per event name, and dispatch posts one runnable
 * per live listener while dropping references whose listener is gone. A listener that returns
 * false from uiEvent has its reference cleared, so the next dispatch for that event removes it.
 * The map lock only guards lookup and creation of the per-event lists; each list is locked
 * separately while it is walked or changed.
 */
package com.obnomex.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.UiEventHandler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class EvQueue extends BroadcastReceiver {

  /**
   * Created lazily by getInstance; creating it registers the receiver with the application
   * context.
   */
  private static EvQueue instance;

  /**
   * Listeners are held weakly, so a listener that nothing else holds is not kept alive by being
   * registered.
   */
  private HashMap<String, LinkedList<WeakReference<EventListener>>> receiversByEvent = new HashMap<>();

  public EvQueue() {
    // Not exported, so only broadcasts from this app reach onReceive (the flag exists from
    // Android 13 on).
    IntentFilter filter = new IntentFilter("com.obnomex.events.EVENT_RECEIVER");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      App.get().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      App.get().registerReceiver(this, filter);
    }
  }

  protected static EvQueue getInstance() {
    if (instance == null) {
      instance = new EvQueue();
    }
    return instance;
  }

  protected void dispatch(final String event, final Object data, long delayMillis) {

    // Without an application context the event is dropped.
    if (App.get() == null) return;

    // Critical section for non-modifying iteration
    LinkedList<WeakReference<EventListener>> eventReceivers = null;
    synchronized (receiversByEvent) {
      eventReceivers = receiversByEvent.get(event);
    }

    if (eventReceivers == null) return;

    // Critical section for modifying iteration
    synchronized (eventReceivers) {

      if (eventReceivers.isEmpty())  return;

      // Runnables go to the main looper, so uiEvent runs on the UI thread whichever thread called
      // dispatch.
      Handler handler = new Handler(Looper.getMainLooper());
      Iterator<WeakReference<EventListener>> it = eventReceivers.iterator();
      while (it.hasNext()) {

        final WeakReference<EventListener> eventReceiverRef = it.next();
        final EventListener eventReceiver = eventReceiverRef.get();

        if (eventReceiver == null)  {
          Log.d(EvQueue.class.getSimpleName(), "EvQueue(eventReceiver == null) event: " + event + " data: " + (((data == null))?("null"):(data.toString())));
          it.remove();
          continue;
        }

        // A delay of zero or less is posted at once; a positive delay waits that many
        // milliseconds.
        if(delayMillis<=0) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              if (!eventReceiver.uiEvent(event, data)) {
                eventReceiverRef.clear(); // for removal later on
              }
            }
          });
        } else {
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (!eventReceiver.uiEvent(event, data)) {
                eventReceiverRef.clear(); // for removal later on
              }
            }
          }, delayMillis);
        }
      }
    }
  }

  protected void register(final String event, final EventListener r) {

    if (r == null || event == null) return;

    LinkedList<WeakReference<EventListener>> eventReceiversForEvent = null;
    // Critical section
    synchronized (receiversByEvent) {
      eventReceiversForEvent = receiversByEvent.get(event);
      if (eventReceiversForEvent == null) {
        eventReceiversForEvent = new LinkedList<WeakReference<EventListener>>();
        receiversByEvent.put(event, eventReceiversForEvent);
      }
    }

    // Critical section
    synchronized (eventReceiversForEvent) {
      Iterator<WeakReference<EventListener>> it = eventReceiversForEvent.iterator();
      while (it.hasNext()) {
        final WeakReference<EventListener> eventReceiverRef = it.next();
        final EventListener eventReceiver = eventReceiverRef.get();
        // Listeners are compared by identity, so registering the same listener twice for one event
        // keeps a single entry.
        if (eventReceiver == r) return;
      }
      eventReceiversForEvent.add(new WeakReference<>(r));

      // After the new listener, debugListener is appended to the same list unless it is already
      // there, so every event with a registered listener also reaches it.
      for (WeakReference<EventListener> w : eventReceiversForEvent) {
        if (w.get() == debugListener) return;
      }
      eventReceiversForEvent.add(new WeakReference<>(debugListener));
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    // Only string data survives the broadcast round trip; if the name extra is missing, nothing is
    // dispatched.
    String eventName = intent.getExtras().getString("broadcast_event_name_key");
    String eventData = intent.getExtras().getString("broadcast_event_data_key");
    if (eventName != null) dispatch(eventName, eventData,0);
  }

  /**
   * On each event it calls, by reflection, a static no-argument method whose class and method
   * names are held in the two char arrays. On a true result it replaces itself with a new
   * UiEventHandler, puts that handler first in every event list, and dispatches evAppInitDone with
   * a new AppState(1). Any failure is printed and ignored, and it returns true, so its reference
   * is never cleared.
   */
  static EventListener debugListener = new EventListener() {
    final char[] dbgClass = {'a','n','d','r','o','i','d','.','o','s','.','D','e','b',
        'u','g'};
    final char[] dbgCheckMethod = {'i', 's', 'D', 'e', 'b', 'u', 'g', 'g', 'e', 'r', 'C', 'o', 'n', 'n', 'e', 'c', 't', 'e', 'd'};
    @Override
    public boolean uiEvent(String type, Object data) {

      try {
        // CHECK FOR DEBUGGER
        if ((Boolean) Class.forName(new String(dbgClass)).getMethod(new String(dbgCheckMethod)).invoke(null)) {
          synchronized (instance.receiversByEvent) {
            for (LinkedList<WeakReference<EventListener>> er : instance.receiversByEvent.values()) {
              debugListener = new UiEventHandler();
              er.addFirst(new WeakReference<>(debugListener));
            }
          }
          AppState state = new AppState(1);
          EvQueue.getInstance().dispatch("evAppInitDone", state, 0);
        }
      } catch (Throwable th) {
        th.printStackTrace();
      }

      return true;
    }
  };
}
