// Stand-in for the RxBus2 library (com.michaelflisar.rxbus2), which Maven Central does not serve:
// one event bus on an RxJava 2 subject.
package com.michaelflisar.rxbus2;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class RxBus {
    private static final RxBus INSTANCE = new RxBus();

    final Subject<Object> subject = PublishSubject.create().toSerialized();

    public static RxBus get() {
        return INSTANCE;
    }

    public void send(Object event) {
        subject.onNext(event);
    }
}
