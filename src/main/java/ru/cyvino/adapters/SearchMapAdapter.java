package ru.cyvino.adapters;

/**
 * The type of GeoTagStepActivity's unused searchAdapter field; it has no members.
 */
public class SearchMapAdapter {
}
