/*
 * Callback receiving a new part-of-day value as an integer.
 */
package com.raltalin.timeParse;

public interface TimeParsePartOfDayListener
{
    public void onPartOfDayChanged(int partOfDay);
}
