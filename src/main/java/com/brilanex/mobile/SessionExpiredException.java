package com.brilanex.mobile;

/** Thrown by CalendarioWidget.fetchCalendarJson when the API answers 401. */
public class SessionExpiredException extends Exception {
}
