/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package ru.cyvino.widget.map;

public class ObjectOverlay {
}
