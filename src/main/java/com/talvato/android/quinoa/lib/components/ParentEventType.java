package com.talvato.android.quinoa.lib.components;

/**
 * Kinds of parent events a committed component can belong to.
 */
public enum ParentEventType {
}
