/*
 * Plain holder that pairs a package-private item id with a public click listener.
 */
package ru.cyvino.widget.map;

public class TaskObjectOverlayItem {
    long id;
    public OnClickListener listener;
}
