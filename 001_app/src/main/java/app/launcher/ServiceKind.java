/*
 * Two built-in entry kinds; ServiceItem derives its negative id from their ordinal.
 */
package app.launcher;

public enum ServiceKind { INPUTS, SETTINGS }
