package viet.dev.apps.wpchangerpro;

import java.util.ArrayList;
import java.util.List;

/**
 * A process-wide free list of message nodes, guarded by locking the list itself.
 */
public final class MessagePool {
    public static final List<MessagePool> MESSAGE_POOL = new ArrayList();
    public Object arg;
    public MessageTarget target;
    public MessagePool next;

    public MessagePool(Object arg, MessageTarget target){
        this.arg = arg;
        this.target = target;
    }

    /**
     * Takes from the end of the list, so removal shifts nothing. The reused node gets fresh
     * fields; an empty pool allocates a new one.
     */
    public static MessagePool obtain(MessageTarget target, Object arg) {
        synchronized (MESSAGE_POOL) {
            int size = MESSAGE_POOL.size();
            if(size > 0) {
                MessagePool message = (MessagePool)MESSAGE_POOL.remove(size - 1);
                message.arg = arg;
                message.target = target;
                message.next = null;
                return message;
            }
        }
        return new MessagePool(arg, target);
    }

    /**
     * Fields are cleared so pooled nodes hold no references. The pool stops growing at 10000, and
     * extra nodes are dropped.
     */
    public static void recycle(MessagePool message) {
        message.arg = null;
        message.target = null;
        message.next = null;
        synchronized (MESSAGE_POOL) {
            if(MESSAGE_POOL.size() < 10000) {
                MESSAGE_POOL.add(message);
            }
        }
    }
}
