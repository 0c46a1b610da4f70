/*
 * Routes named signals from one signaler object to weakly held listeners. Each name must first be
 * declared with registerSignalName, which creates a SignalInfo holding that name's listener list,
 * and register, unregister and signal throw for an undeclared name. signal looks up the SignalInfo
 * and calls each live listener in the order it was added, passing the signaler, the name and the
 * caller's parameter array. Listeners are held through WeakReference, so a listener that nothing
 * else keeps alive can vanish without being unregistered; cleared entries are pruned during
 * signalling or removal.
 */
package com.ralreria.libs.signal;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * This object maps to one other object/scope. So please have many instances and just use them as "signal spaces"
 */
public class SignalManager {
    /**
     * The signaler is passed unchanged to every listener as the first onSignal argument.
     */
    public SignalManager(Object signaler) {
        this.signaler = signaler;
    }

    @Deprecated
    public SignalManager() {
    }

    /**
     * Binds the manager to the first signaler it sees if the constructor gave none; a later,
     * different signaler, compared by identity, throws.
     */
    @Deprecated
    public void signal(Object signaler, Comparable<?> name, Object[] params) {
        if (this.signaler == null) {
            this.signaler = signaler;
        }

        if (this.signaler != signaler) {
            throw new RuntimeException("Strange case when different signallers use the same SignalManager. Maybe we should talk about it for such expansion");
        }

        signal(name, params);
    }

    public void signal(Comparable<?> name, Object[] params) {
        SignalInfo sig = signals.get(name);
        if (sig == null) {
            throw new RuntimeException("Signal " + name + " not found");
        }

        sig.signal(signaler, params);
    }

    /**
     * Names are TreeMap keys, so they are ordered by compareTo and must be comparable with each
     * other; registering a name equal to an existing one throws.
     */
    public void registerSignalName(Comparable<?> name){
        if (signals.containsKey(name)) {
            throw new RuntimeException("Signal " + name + " already exists");
        }
        signals.put(name, new SignalInfo(name));
    }

    public void register(Comparable<?> name, SignalListener return_id_or_null) {
        SignalInfo signal = signals.get(name);
        if (signal == null) {
            throw new RuntimeException("Signal " + name + " not found");
        }

        // Adding a listener equal to one already present does nothing.
        signal.add(return_id_or_null);
    }

    public void unregister(Comparable<?> name, SignalListener id_returned_from_register) {
        SignalInfo signal = signals.get(name);
        if (signal == null) {
            throw new RuntimeException("Signal " + name + " not found");
        }

        signal.remove(id_returned_from_register);
    }

    /**
     * Covers only names registered so far; the listener is not added to names declared later.
     */
    public void registerAll(SignalListener listener) {
        for (Map.Entry<Comparable<?>, SignalInfo>  entry : signals.entrySet()) {
            SignalInfo info = entry.getValue();
            info.add(listener);
        }
    }

    public void unregisterAll(SignalListener listener){
        for (Map.Entry<Comparable<?>, SignalInfo>  entry : signals.entrySet()) {
            SignalInfo info = entry.getValue();
            info.remove(listener);
        }
    }

    public interface SignalListener {
        public void onSignal(Object signaler, Comparable<?> name, Object[] params);
    }

    static class SignalInfo {
        LinkedList<WeakReference<SignalListener>> listeners = new LinkedList<WeakReference<SignalListener>>();
        Comparable<?> signalName;

        public SignalInfo(Comparable<?> signalName) {
            this.signalName = signalName;
        }

        /**
         * A cleared reference only sets doCleanList, so the list is not changed while this
         * iterator walks it, and pruning happens after all live listeners have run.
         */
        public void signal(Object signaler, Object[] params) {
            Iterator<WeakReference<SignalListener>> iterator = listeners.iterator();

            boolean doCleanList = false;
            while (iterator.hasNext()) {
                SignalListener listener = iterator.next().get();
                if (listener != null) {
                    listener.onSignal(signaler, signalName, params);
                } else {
                    // this one was weakly garbage collected. remove it from the list.
                    doCleanList = true;
                }
            }

            if (doCleanList) {
                cleanList();
            }
        }

        /**
         * remove(null) matches no live listener, so it only drops references whose target has been
         * collected.
         */
        public void cleanList() {
            remove(null);
        }

        /**
         * Compares with equals, not identity, so two equal listeners count as one.
         */
        public boolean contains(SignalListener listener) {
            Iterator<WeakReference<SignalListener>> iterator = listeners.iterator();

            while (iterator.hasNext()) {
                SignalListener lsnr = iterator.next().get();
                if (lsnr != null && listener.equals(lsnr)) {
                    return true;
                }
            }

            return false;
        }

        public void add(SignalListener listener) {
            if (! contains(listener)) {
                listeners.add(new WeakReference<SignalListener>(listener));
            }
        }

        /**
         * Besides removing entries equal to the listener, each pass also discards collected
         * references.
         */
        public void remove(SignalListener listener) {
            Iterator<WeakReference<SignalListener>> iterator = listeners.iterator();

            while (iterator.hasNext()) {
                WeakReference<SignalListener> ref = iterator.next();
                if (ref.get() == null) {
                    iterator.remove();
                } else if (listener != null) {
                    if (ref.get().equals(listener)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    Object signaler;
    Map<Comparable<?>, SignalInfo> signals = new TreeMap<Comparable<?>, SignalInfo>();

    /**
     * Converts a boxed numeric parameter to int, truncating floating values toward zero, e.g. 2.9f
     * gives 2 and -2.9 gives -2; any other type, including Long and null, throws.
     */
    public static int toInt(Object p) {
        if (p instanceof Integer) {
            return ((Integer)p).intValue();
        }

        if (p instanceof Float) {
            return ((Float) p).intValue();
        }

        if (p instanceof Double) {
            return ((Double) p).intValue();
        }

        throw new RuntimeException("Could not convert object to int " + p);
    }
}
