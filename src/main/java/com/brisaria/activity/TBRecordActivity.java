/*
 * Shows one page per day since the user joined, oldest first and today last, as TBRecordFragment
 * pages in a ViewPager with a label naming the current day. Prev and next buttons step the pager.
 * Tapping the label opens a month calendar limited to the joined range and given the distinct days
 * that have stored records; picking a date jumps the pager to that day. joinedDays is static and
 * shared with the static adapter. Position p maps to today minus (joinedDays - 1 - p) days.
 * onResume refreshes the pages, and onResume and onPause report the screen to MobclickAgent.
 */
package com.brisaria.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.brisaria.R;
import com.brisaria.application.App;
import com.brisaria.database.TBDBRecord;
import com.brisaria.database.TBDBRecordDao;
import com.brisaria.fragment.TBRecordFragment;
import com.brisaria.util.TBUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.greendao.query.Query;

public class TBRecordActivity extends TBBaseActivity {

    ImageButton mPrevBtn;
    static ViewPager mViewPager;
    TBRecordPagerAdapter mPagerAdapter;

    TextView mDateTextView;
    ImageButton mNextDayBtn;
    RelativeLayout calendarViewGroup;

    MaterialCalendarView materialCalendarView;

    /** The number of days since the user joined */
    static int joinedDays;

    /**
     * Labels the current page: the last page (joinedDays - 1) is today, the one before is
     * yesterday, and any other page shows its date. With joinedDays 10 and page 6, the offset is
     * -10 + 6 + 1 = -3, so the label is the date three days ago.
     */
    private void setTitleText() {
        if (mViewPager.getCurrentItem() == joinedDays - 1) {
            mDateTextView.setText(getText(R.string.today));
        } else if (mViewPager.getCurrentItem() == joinedDays - 2) {
            mDateTextView.setText(getText(R.string.yesterday));
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.DATE, -joinedDays + mViewPager.getCurrentItem() + 1);
            Date checkedDate = calendar.getTime();
            // The pattern comes from a string resource, so the date layout can differ by language.
            DateFormat shortDateFormat = new SimpleDateFormat(getText(R.string.date_format).toString());
            mDateTextView.setText(shortDateFormat.format(checkedDate));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TAG = "TBRecordActivity";

        // BEGIN: Prepare ActionBar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0x80808080);
        }

        // Cached once; getCount, getItem and the title math all use this copy, so pages keep
        // mapping to the right days while the screen stays open.
        joinedDays = TBUtil.getNumberOfJoinedDays();

        setContentView(R.layout.activity_record);

        // The custom action bar view gets a white background here, so the blue title and buttons
        // set below show against it.
        getSupportActionBar().getCustomView().setBackgroundColor(getResources().getColor(R.color.colorWhite));

        titleTextView.setText(getString(R.string.record_title));
        titleTextView.setTextColor(getResources().getColor(R.color.colorMainBlue));

        rightImageBtn.setImageResource(R.mipmap.btn_record_share);

        leftImageBtn.setVisibility(View.GONE);
        backImageBtn.setImageResource(R.mipmap.ic_gen_return_copy);
        backImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                TBRecordActivity.this.overridePendingTransition(R.anim.nothing, R.anim.pop);
            }
        });
        backImageBtn.setVisibility(View.VISIBLE);

        // END: Prepare ActionBar

        // BEGIN: ViewPage

        // Calender button
        mViewPager = findViewById(R.id.record_act_pager);
        mNextDayBtn = findViewById(R.id.record_act_calender_next);
        mNextDayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ViewPager clamps the target to the page range, so next on today's page and prev
                // on the first page do nothing.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
            }
        });
        mPrevBtn = findViewById(R.id.record_act_calender_prev);
        mPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
            }
        });

        calendarViewGroup = findViewById(R.id.calendarViewGroup);
        calendarViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the overlay closes the calendar and puts back the day label, which the
                // month text shown while the calendar was open had replaced.
                calendarViewGroup.setVisibility(View.GONE);
                setTitleText();
            }
        });

        mDateTextView = findViewById(R.id.record_act_calender_tv);
        mDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same position-to-date math as setTitleText, switches the label to the
                // month-only pattern, and makes the calendar select and scroll to the current
                // page's day.
                calendarViewGroup.setVisibility(View.VISIBLE);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                calendar.add(Calendar.DATE, -joinedDays + mViewPager.getCurrentItem() + 1);
                Date checkedDate = calendar.getTime();
                DateFormat shortDateFormat = new SimpleDateFormat(getText(R.string.date_format_without_day).toString());
                mDateTextView.setText(shortDateFormat.format(checkedDate));

                materialCalendarView.clearSelection();
                materialCalendarView.setDateSelected(checkedDate, true);
                materialCalendarView.setCurrentDate(new CalendarDay(checkedDate), true);
            }
        });

        // Init data source
        mPagerAdapter = new TBRecordPagerAdapter(getSupportFragmentManager());
        // The adapter must be set before setCurrentItem below, since the target page is checked
        // against getCount.
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setTitleText();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Opens on the last page, today, without a scroll animation.
        mViewPager.setCurrentItem(joinedDays - 1, false);

        materialCalendarView = findViewById(R.id.calendarView);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // first signed in day
        calendar.add(Calendar.DATE, -joinedDays + 1);
        // The first joined day becomes the calendar's minimum date, matching page 0.
        final Date minDate = calendar.getTime();

        // Every stored record, newest start date first.
        Query<TBDBRecord> query = ((App)getApplication())
                .getTBDBRecordDao()
                .queryBuilder()
                .orderDesc(TBDBRecordDao.Properties.StartDate)
                .build();

        ArrayList<Date> tempDates = new ArrayList<>();
        // Keeps one date per calendar day: a record is added only if no kept date has the same day
        // of month, month and year. Two records at 08:00 and 22:00 on one day give one entry, the
        // first one met in the newest-first order.
        for (int i = 0; i < query.list().size(); i++) {
            TBDBRecord record = query.list().get(i);
            Date d = record.getStartDate();
            Boolean isSame = false;
            for (int j = 0; j < tempDates.size(); j++) {
                Date dTemp = tempDates.get(j);
                if (dTemp.getDate() == d.getDate() && dTemp.getMonth() == d.getMonth()
                        && dTemp.getYear() == d.getYear()) {
                    isSame = true;
                    break;
                }
            }
            if (!isSame) {
                tempDates.add(d);
            }
        }

        // The widget receives the list of days with records through this field.
        materialCalendarView.haveRecordDates = tempDates;
        materialCalendarView.setTopbarVisible(false);
        // Weeks start on Monday, month view only, and dates run from the first joined day to now.
        materialCalendarView.state().edit()
                .setFirstDayOfWeek(Calendar.MONDAY)
                .setMinimumDate(minDate)
                .setMaximumDate(new Date())
                .setCalendarDisplayMode(CalendarMode.MONTHS)
                .commit();

        // While paging through months, the label follows the calendar's month.
        materialCalendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                DateFormat shortDateFormat = new SimpleDateFormat(getText(R.string.date_format_without_day).toString());
                mDateTextView.setText(shortDateFormat.format(date.getDate()));
            }
        });

        materialCalendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {

                // If the picked date is 3 days before now and joinedDays is 10, checkedDay is 3
                // and the pager goes to 10 - 3 - 1 = 6, the same page whose title math gives three
                // days ago.
                long checkedDay = TBUtil.daysBetween(date.getDate(), new Date());

                mViewPager.setCurrentItem(joinedDays - (int)checkedDay - 1, false);
                calendarViewGroup.setVisibility(View.GONE);
                setTitleText();
            }
        });
        materialCalendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
        materialCalendarView.setSelectionColor(getResources().getColor(R.color.colorMainBlue));
        // END: ViewPage
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first after onCreate; it relies on getItemPosition
        // returning POSITION_NONE so that no page position is kept as unchanged.
        mPagerAdapter.notifyDataSetChanged();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(TAG);
    }

    /**
     * Static, so it reads the static joinedDays instead of any activity field.
     */
    public static class TBRecordPagerAdapter extends FragmentPagerAdapter {

        public TBRecordPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            // The joinedDays cached in onCreate, which getItem also uses.
            return joinedDays;
        }

        @Override
        public Fragment getItem(int position) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Position becomes a day offset from now: with joinedDays 10, position 9 gives 0
            // (today) and position 0 gives -9. The Date passed on keeps the current time of day.
            calendar.add(Calendar.DATE, -joinedDays + position + 1);
            return TBRecordFragment.newInstance(calendar.getTime());
        }

        // Makes notifyDataSetChanged() rebuild every page
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are empty; the pager shows no page titles.
            return "";
        }
    }
}
