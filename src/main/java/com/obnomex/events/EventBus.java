/*
 * Static entry points to the shared event queue. post and postDelayed dispatch in-process to the
 * main thread, postBroadcast sends the event as an app broadcast that the queue receives, and
 * register adds a listener. Failures are logged rather than thrown: register catches Exception and
 * the others catch Throwable.
 */
package com.obnomex.events;

import android.content.Intent;
import android.util.Log;

import com.obnomex.p4p.App;

public class EventBus {

  /**
   *
   * EVT broadcast intent
   *
   */
  public static void postBroadcast(String name, String data)
  {
    try
    {
      Intent intent = new Intent();
      intent.setAction("com.obnomex.events.EVENT_RECEIVER");
      intent.putExtra("broadcast_event_name_key", name);
      if (data != null) intent.putExtra("broadcast_event_data_key", data);
      // Calling getInstance here creates the queue, and with it the receiver, before the broadcast
      // is sent.
      if (EvQueue.getInstance() != null && App.get() != null)
        App.get().sendBroadcast(intent);
    }
    catch (Throwable th)
    {
      Log.e("EV", "EV.post(..) error!", th);
    }

  }

  public static void post(String name, Object data)
  {
    try
    {
      EvQueue.getInstance().dispatch(name, data, 0);
    }
    catch (Throwable th)
    {
      Log.e("EV", "EV.post(..) error!", th);
    }

  }

  public static void postDelayed(String name, Object data, long delayMillis)
  {
    try
    {
      EvQueue.getInstance().dispatch(name, data, delayMillis);
    }
    catch (Throwable th)
    {
      Log.e("EV", "EV.post(..) error!", th);
    }
  }

  public static void register(String name, EventListener r)
  {
    try
    {
      EvQueue.getInstance().register(name, r);
    }
    catch (Exception ex)
    {
      Log.e("EV", "EV.register(..) Exception!", ex);
    }

  }
}
