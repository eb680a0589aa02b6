package ru.cyvino.utils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Ids of the tasks whose scenarios are still to be fetched. Each task-list response replaces the
 * queue, and the sync screens fetch one scenario at a time from it.
 */
public class MyTasksQueue {
    private static Queue<Long> queue = new ConcurrentLinkedQueue<Long>();

    public static void setQueue(Queue<Long> newQueue) {
        queue = newQueue;
    }

    /**
     * Callers check isEmpty first: an empty queue has no id to give.
     */
    public static long poll() {
        return queue.poll();
    }

    public static boolean isEmpty() {
        return queue.isEmpty();
    }

    public static int size() {
        return queue.size();
    }

    public static void clear() {
        queue.clear();
    }
}
