/*
 * Marker row carrying the separator text for ReportsAdapter sections.
 */
package ru.cyvino.adapters;

class TitleHolder {
    String text;
}
