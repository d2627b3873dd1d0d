/*
 * Keeps a list of listeners and calls a caller-supplied handler on each one in the order they were
 * added.
 */
package in.drasanix.exportcontactstoexcel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds listeners and fires an event to each of them through a {@link ListenerList.FireHandler}.
 */
class ListenerList<L> {

    public interface FireHandler<L> {
        public void fireEvent(L listener);
    }

    private List<L> listenerList = new ArrayList<L>();

    public void add(L listener) {
        listenerList.add(listener);
    }

    public void fireEvent(FireHandler<L> fireHandler) {
        // Iterating over a snapshot lets a listener add or remove listeners during the loop; such
        // changes take effect from the next fireEvent.
        List<L> list = new ArrayList<L>(listenerList); // copy

        for (L l : list) {
            fireHandler.fireEvent(l);
        }
    }

    public void remove(L listener) {
        listenerList.remove(listener);
    }

    /**
     * Returns the live list itself, so changes to it also affect later fireEvent calls.
     */
    public List<L> getListenerList() {
        return listenerList;
    }
}
