/*
 * An ObjectFactory whose kind, fixed at construction, selects the collection type; every
 * createValue call returns a new, empty one. Nothing is cached, so one instance can be reused for
 * many values. The static bugTracker is separate shared state and is null until assigned.
 */
package common;

import app.payment.PaymentCallback;

import factory.ObjectFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Makes empty collections for JSON mapping, the kind naming the collection type (see
 * AppCallbackHandler.createConstructor). Also holds the shared bug-tracker service wrapper.
 */
public final class Options implements ObjectFactory {
    /** The RPC wrapper whose primary is the BugTrackMessageService, once one is made. */
    public static PaymentCallback bugTracker;

    /**
     * Only 3 to 11 are valid; any other value makes createValue throw.
     */
    public final int kind;

    public Options(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createValue() {
        switch (kind) {
            case 3:
                return new ConcurrentHashMap<>();
            case 4:
                return new TreeMap<>();
            case 5:
            // Kinds 5 and 6 both give insertion-ordered maps.
            case 6:
                return new LinkedHashMap<>();
            case 7:
                // TreeSet and TreeMap use natural ordering, so elements or keys must be Comparable
                // when inserted.
                return new TreeSet<>();
            case 8:
                return new LinkedHashSet<>();
            case 9:
                return new ArrayDeque<>();
            case 10:
                return new ArrayList<>();
            case 11:
                return new ConcurrentSkipListMap<>();
            // An invalid kind fails on the first createValue, not at construction; for example,
            // kind 2 is accepted by the constructor and then throws here.
            default:
                throw new IllegalStateException("no collection for kind " + kind);
        }
    }
}
