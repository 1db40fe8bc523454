/*
 * Fixed-capacity ring of the most recent items. push writes one slot past head, wrapping to 0, and
 * get(0) returns the newest item.
 */
package com.alredex.common.util;

import java.util.ArrayList;
import java.util.List;

public class RingBuffer<T> {
    private int head;
    private int capacity;

    private List<T> items;

    public RingBuffer(int aCapacity) {
        capacity = aCapacity;
        items = new ArrayList<T>(capacity);
        // set head to be last valid index to make push method simple
        head = capacity - 1;
    }

    private int nextIndex(int i) {
        int next = i + 1;
        if (next >= capacity) next = 0;
        return next;
    }

    public int size() {
        return items.size();
    }

    /**
     * Counts back from head. With capacity 3, pushing a, b, c, d leaves [d, b, c] with head 0, so
     * get(1) is slot 2, which holds c. Slots not yet filled give null.
     */
    public T get(int i) {
        int offset = i % capacity;

        int slot = head - offset;
        if (slot < 0) slot += capacity;

        return slot < items.size() ? items.get(slot) : null;
    }

    public void push(T t) {
        head = nextIndex(head);
        if (items.size() == head)
            items.add(t);
        else
            items.set(head, t);
    }

    public int getHead() {
        return head;
    }

    public int setHead(int aHead) {
        head = aHead;
        return head;
    }
}
