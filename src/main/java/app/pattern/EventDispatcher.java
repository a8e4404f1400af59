/*
 * Routes integer-keyed events to listeners through one shared, lazily created instance.
 * registerObserver keeps a list per event id, unregisterObserver drops a list once it is empty,
 * and dispatchEvent calls every listener registered for the id, in registration order.
 */
package app.pattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EventDispatcher {
    protected Map<Integer, ArrayList<OnEventDispatchedListener>> eventMap;
    protected static EventDispatcher instance = null;

    protected EventDispatcher() {
        eventMap = new HashMap<Integer, ArrayList<OnEventDispatchedListener>>();
    }
    
    public static EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }

        return instance;
    }
    
    /**
     * Drops the shared instance without clearing its map, so any caller still holding it keeps its
     * listeners; the next getInstance builds an empty one.
     */
    public static void free() {
        instance = null;
    }

    public void close() {
        eventMap.clear();
    }
    

    public void registerObserver(int eventId, OnEventDispatchedListener listener) {
        Integer id = new Integer(eventId);

        ArrayList<OnEventDispatchedListener> listenerList = eventMap.get(id);

        if (listenerList == null) {
            listenerList = new ArrayList<OnEventDispatchedListener>();

            eventMap.put(id, listenerList);
        }

        // Duplicates are kept, so a listener registered twice is called twice per dispatch and
        // needs two unregister calls to go away, since remove drops one occurrence at a time.
        listenerList.add(listener);
    }

    public void unregisterObserver(int eventId, OnEventDispatchedListener listener) {
        Integer id = new Integer(eventId);

        ArrayList<OnEventDispatchedListener> listenerList = eventMap.get(id);

        if (listenerList != null) {
            listenerList.remove(listener);

            if (listenerList.size() == 0) {
                eventMap.remove(id);
            }
        }
    }

    public void dispatchEvent(int eventId, Object data) {
        Integer id = new Integer(eventId);
        
        ArrayList<OnEventDispatchedListener> listenerList = eventMap.get(id);

        if (listenerList != null) {
            // The loop runs over a copy, so a listener may register or unregister during dispatch
            // without disturbing it; such changes take effect from the next dispatch.
            OnEventDispatchedListener[] listeners = listenerList.toArray(new OnEventDispatchedListener[0]);

            for (int i = 0; i < listeners.length; i++) {
                listeners[i].onEventDispatched(eventId, data);
            }
        }
    }

    public static interface OnEventDispatchedListener {
        public void onEventDispatched(int eventId, Object data);
    }
}
