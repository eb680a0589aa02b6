/*
 * Four start outcomes: allowed, allowed after begin date, blocked after end date, or over report
 * maximum.
 */
package ru.cyvino.activity.details;

enum START_STATES {
	CAN_START, CAN_START_ONLY_AFTER_BEGIN_DATE, CANT_START_AFTER_END_DATE, CANT_START_REPORTS_ABOVE_MAXIMUM
}
