// Stand-in for material-calendarview's MaterialCalendarView (the app used a modified copy with a
// haveRecordDates field). Built on android.widget.CalendarView, which does the month display, the
// first day of the week, the min/max dates and the selection; a tapped day reaches onDateSelected,
// and setDateSelected/setCurrentDate move the selection without calling it.
// What the base view can't show: the days in haveRecordDates are kept but not marked, the top bar
// (month title and arrows) can't be hidden, the selection colour stays the theme's, and there is
// always exactly one selected day (clearSelection and deselecting change nothing). Paging months by
// hand isn't reported; onMonthChanged follows setCurrentDate and taps only.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CalendarView;

import java.util.ArrayList;
import java.util.Date;

public class MaterialCalendarView extends CalendarView {
    public static final int SELECTION_MODE_SINGLE = 1;

    /** Days that have a driving record, set by the record screen. */
    public ArrayList<Date> haveRecordDates = new ArrayList<>();

    private OnDateSelectedListener dateListener;
    private OnMonthChangedListener monthListener;
    private CalendarDay shownMonth;

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnDateChangeListener(new OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                CalendarDay day = new CalendarDay(year, month, dayOfMonth);
                showMonthOf(day);
                if (dateListener != null) {
                    dateListener.onDateSelected(MaterialCalendarView.this, day, true);
                }
            }
        });
    }

    /** Settings changed together through edit() ... commit(). */
    public class State {
        public StateBuilder edit() {
            return new StateBuilder();
        }
    }

    public class StateBuilder {
        private int firstDayOfWeek = getFirstDayOfWeek();
        private long minDate = getMinDate();
        private long maxDate = getMaxDate();

        public StateBuilder setFirstDayOfWeek(int day) {
            firstDayOfWeek = day;
            return this;
        }

        public StateBuilder setMinimumDate(Date date) {
            minDate = date.getTime();
            return this;
        }

        public StateBuilder setMaximumDate(Date date) {
            maxDate = date.getTime();
            return this;
        }

        /** CalendarView always shows whole months. */
        public StateBuilder setCalendarDisplayMode(CalendarMode mode) {
            return this;
        }

        public void commit() {
            MaterialCalendarView.this.setFirstDayOfWeek(firstDayOfWeek);
            setMinDate(minDate);
            setMaxDate(maxDate);
        }
    }

    public State state() {
        return new State();
    }

    public void setTopbarVisible(boolean visible) {
    }

    public void setSelectionMode(int mode) {
    }

    public void setSelectionColor(int color) {
    }

    public void clearSelection() {
    }

    public void setDateSelected(Date date, boolean selected) {
        if (selected) {
            setDate(date.getTime());
        }
    }

    public void setCurrentDate(CalendarDay day, boolean useSmoothScroll) {
        setDate(day.getDate().getTime(), useSmoothScroll, true);
        showMonthOf(day);
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        dateListener = listener;
    }

    public void setOnMonthChangedListener(OnMonthChangedListener listener) {
        monthListener = listener;
    }

    private void showMonthOf(CalendarDay day) {
        if (shownMonth != null && shownMonth.year == day.year && shownMonth.month == day.month) {
            return;
        }
        shownMonth = new CalendarDay(day.year, day.month, 1);
        if (monthListener != null) {
            monthListener.onMonthChanged(this, shownMonth);
        }
    }
}
