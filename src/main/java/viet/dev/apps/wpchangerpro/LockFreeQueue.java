package viet.dev.apps.wpchangerpro;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class LockFreeQueue<E> {
    /**
     * The field name "_cur" must match the volatile field below. If it is renamed, newUpdater
     * fails when the class initializes.
     */
    public static final AtomicReferenceFieldUpdater UPDATER = AtomicReferenceFieldUpdater.newUpdater(LockFreeQueue.class, Object.class, "_cur");
    private volatile Object _cur;

    public LockFreeQueue(boolean singleConsumer) {
        _cur = new QueueNode<>(8, singleConsumer);
    }

    public final boolean addLast(E element) {
        while (true) {
            QueueNode queueNode = (QueueNode) this._cur;
            // 0: added, 1: node frozen, move on to the next node, 2: closed
            int result = queueNode.addLast(element);
            // Any result other than 0, 1 or 2 also loops again.
            if (result != 0) {
                if (result != 1) {
                    if (result == 2) {
                        return false;
                    }
                } else {
                    // A failed CAS means another thread already advanced _cur. The loop then
                    // retries on whatever node is current.
                    UPDATER.compareAndSet(this, queueNode, queueNode.next());
                }
            } else {
                return true;
            }
        }
    }

    public final void close() {
        // Retries until a node accepts the close, skipping past nodes that refuse it.
        while (true) {
            QueueNode queueNode = (QueueNode) this._cur;
            if (queueNode.close()) {
                return;
            } else {
                UPDATER.compareAndSet(this, queueNode, queueNode.next());
            }
        }
    }

    public final int size() {
        return ((QueueNode) this._cur).getSize();
    }

    public final E removeFirstOrNull() {
        while (true) {
            QueueNode queueNode = (QueueNode) this._cur;
            Object result = queueNode.removeFirstOrNull();
            // REMOVE_FROZEN is a sentinel distinct from null. Any other result, including null, is
            // returned to the caller.
            if (result != QueueNode.REMOVE_FROZEN) {
                return (E) result;
            }
            UPDATER.compareAndSet(this, queueNode, queueNode.next());
        }
    }
}
