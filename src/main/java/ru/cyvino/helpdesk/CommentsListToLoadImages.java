package ru.cyvino.helpdesk;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.cyvino.database.model.tickets.Comment;

/**
 * Comments whose pictures are still to be downloaded. Each ticket response replaces the queue,
 * and the helpdesk screens hand its comments one at a time to PictureDownloader.
 */
public class CommentsListToLoadImages {
    private static Queue<Comment> queue = new ConcurrentLinkedQueue<Comment>();

    public static void setQueue(Queue<Comment> newQueue) {
        queue = newQueue;
    }

    /**
     * Null when the queue is empty.
     */
    public static Comment poll() {
        return queue.poll();
    }

    public static int size() {
        return queue.size();
    }
}
