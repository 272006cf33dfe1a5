// Stand-in for the RxBus2 library (com.michaelflisar.rxbus2): keeps subscriptions per owner until
// the owner unsubscribes.
package com.michaelflisar.rxbus2.rx;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

public class RxDisposableManager {
    private static final Map<Object, CompositeDisposable> DISPOSABLES = new HashMap<>();

    public static synchronized void addDisposable(Object owner, Disposable disposable) {
        CompositeDisposable owned = DISPOSABLES.get(owner);
        if (owned == null) {
            owned = new CompositeDisposable();
            DISPOSABLES.put(owner, owned);
        }
        owned.add(disposable);
    }

    public static synchronized void unsubscribe(Object owner) {
        CompositeDisposable owned = DISPOSABLES.remove(owner);
        if (owned != null) {
            owned.dispose();
        }
    }
}
