// Stand-in for material-calendarview's OnMonthChangedListener: told when the calendar is moved to
// another month, with the first day of that month.
package com.prolificinteractive.materialcalendarview;

public interface OnMonthChangedListener {
    void onMonthChanged(MaterialCalendarView widget, CalendarDay date);
}
