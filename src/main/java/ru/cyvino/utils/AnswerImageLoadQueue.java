package ru.cyvino.utils;

import java.util.concurrent.ConcurrentLinkedQueue;

import ru.cyvino.database.model.ReportAnswer;

/**
 * очередь для загрузки изображений в ответы
 */
public class AnswerImageLoadQueue {
    /**
     * Static and shared between threads. The concurrent queue needs no extra locking.
     */
    public static ConcurrentLinkedQueue<ReportAnswer> queue = new ConcurrentLinkedQueue<>();
}
