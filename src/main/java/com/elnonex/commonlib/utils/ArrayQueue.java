/*
 * Keeps a ring of preallocated objects so values can be queued without allocating: front indexes
 * the oldest, back the newest and currentSize counts them, all modulo qLen. No method checks its
 * bounds, so callers must test isEmpty before dequeue or getFront and isNotFull before getNextObj.
 */
package com.elnonex.commonlib.utils;

import java.lang.reflect.Array;

/**
 * A fixed-capacity ring of objects made once and reused: getNextObj hands out the slot at the back
 * for the caller to overwrite, dequeue frees the front (oldest) one for a later getNextObj.
 */
public class ArrayQueue<T> {
    public int currentSize;
    public int front;
    public int back;
    public int qLen;
    private final T[] items;

    /**
     * Fills every slot through the item type's no-argument constructor, so objects exist before
     * the first getNextObj.
     */
    public ArrayQueue(Class<T[]> arrayType, Class<T> itemType, int capacity) {
        qLen = capacity;
        items = arrayType.cast(Array.newInstance(itemType, capacity));
        try {
            for (int i = 0; i < capacity; i++)
                items[i] = itemType.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(itemType + " needs a public no-argument constructor", e);
        }
        makeEmpty();
    }

    public void makeEmpty() {
        currentSize = 0;
        front = 0;
        // back sits one before front, so the first getNextObj lands on slot 0; objects keep their
        // old values.
        back = -1;
    }

    public boolean isEmpty() {
        return currentSize == 0;
    }

    public boolean isNotFull() {
        return currentSize < qLen;
    }

    /**
     * Adds the slot after the back to the queue and returns its object, as the previous user left
     * it. The queue must not be full.
     */
    public T getNextObj() {
        // Wraps around: with qLen 3 and back 2, the next slot is 0, the one the first dequeue
        // freed.
        back = (back + 1) % qLen;
        currentSize++;
        return items[back];
    }

    public T getFront() {
        return items[front];
    }

    /**
     * Removes and returns the oldest object; it stays in its slot until getNextObj reuses it.
     */
    public T dequeue() {
        T item = items[front];
        front = (front + 1) % qLen;
        currentSize--;
        return item;
    }

    /**
     * The i-th object from the front, 0 being the oldest.
     */
    public T get(int i) {
        // With front 1 and qLen 3, get(2) reads slot 0.
        return items[(front + i) % qLen];
    }
}
