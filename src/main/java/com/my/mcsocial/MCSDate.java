/*
 * Plain day, month and year triple; the constructor stores the numbers as given, without range
 * checks, and nothing changes them afterwards.
 */
package com.my.mcsocial;

public class MCSDate {
    private final int mDay;
    private final int mMonth;
    private final int mYear;

    public MCSDate(int day, int month, int year) {
        mDay = day;
        mMonth = month;
        mYear = year;
    }

    public int day() {
        return mDay;
    }

    public int month() {
        return mMonth;
    }

    public int year() {
        return mYear;
    }
}
