/*
 * Plain mutable holder of a case id, an integer value and a string value.
 */
package ru.cyvino.utils;

public class Filter {
	public int caseId;
	public int value;
	public String stringValue;
}
