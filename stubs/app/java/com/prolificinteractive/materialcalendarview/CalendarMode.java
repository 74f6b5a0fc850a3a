// Stand-in for material-calendarview's CalendarMode: the calendar shows whole months.
package com.prolificinteractive.materialcalendarview;

public enum CalendarMode {
    MONTHS
}
