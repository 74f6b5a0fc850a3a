// Stand-in for RxAndroidBle's radio operation base class, which served RxAndroidBle versions no
// longer have. Only what internal/radio/OperationPriorityFifoBlockingQueue needs: an operation
// that orders by priority.
package com.polidea.rxandroidble.internal;

public abstract class RxBleRadioOperation implements Comparable<RxBleRadioOperation> {

    /** Higher runs first. */
    protected int priority() {
        return 0;
    }

    /** A higher priority sorts earlier, so the queue hands it out first. */
    @Override
    public int compareTo(RxBleRadioOperation other) {
        return Integer.compare(other.priority(), priority());
    }
}
