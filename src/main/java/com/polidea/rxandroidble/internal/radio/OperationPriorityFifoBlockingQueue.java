/*
 * Each operation is wrapped in a FIFOEntry stamped with a global sequence number, so the priority
 * queue can break priority ties by arrival order. take blocks until an entry exists and unwraps
 * it, while remove finds a wrapper by the identity of the operation it holds.
 */
package com.polidea.rxandroidble.internal.radio;

import android.support.annotation.NonNull;

import com.polidea.rxandroidble.internal.RxBleRadioOperation;

import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A thread safe collection of {@link RxBleRadioOperation} backed by a {@link PriorityBlockingQueue}.
 * Operations are ordered by priority; operations of equal priority keep their insertion (FIFO) order.
 */
class OperationPriorityFifoBlockingQueue {

    private final PriorityBlockingQueue<FIFOEntry<RxBleRadioOperation>> queue =
            new PriorityBlockingQueue<>();

    public void add(RxBleRadioOperation e) {
        queue.add(new FIFOEntry<>(e));
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    /**
     * A linear scan compares by reference, not equals, and removes only the first wrapper holding
     * that exact instance.
     */
    public boolean remove(RxBleRadioOperation operation) {
        for (FIFOEntry<RxBleRadioOperation> fifoEntry : queue) {
            if (fifoEntry.getEntry() == operation) {
                return queue.remove(fifoEntry);
            }
        }

        return false;
    }

    public RxBleRadioOperation take() throws InterruptedException {
        return queue.take().getEntry();
    }

    private static class FIFOEntry<E extends Comparable<E>> implements Comparable<FIFOEntry<E>> {

        /**
         * Static, so numbers keep rising across every entry of every queue and never repeat within
         * one process.
         */
        static final AtomicLong SEQUENCE = new AtomicLong(0);

        final E entry;
        final long seqNum;

        FIFOEntry(E e) {
            seqNum = SEQUENCE.getAndIncrement();
            entry = e;
        }

        @Override
        public int compareTo(@NonNull FIFOEntry<E> other) {

            int res = entry.compareTo(other.entry);
            // Ties are broken only for distinct instances; an entry compared with itself stays 0.
            // Example: A with seq 5 and B with seq 7 at equal priority give -1, so A comes out
            // first.
            if (res == 0 && other.entry != entry) {
                res = (seqNum < other.seqNum ? -1 : 1);
            }

            return res;
        }

        E getEntry() {
            return entry;
        }
    }
}
