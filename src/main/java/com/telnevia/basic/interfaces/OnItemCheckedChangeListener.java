/*
 * Reports which item, by its view and position, changed its checked state.
 */
package com.telnevia.basic.interfaces;

public interface OnItemCheckedChangeListener<T> {
    void onCheckedChanged(T view, int position);
}
