package com.brisaria.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.brisaria.R;
import com.brisaria.TBTestBase;
import com.brisaria.database.TBDBRecord;
import com.brisaria.record.TBInformationUpdater;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;
import com.brisaria.util.TBUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric tests for the driving-record screens, using TBDBRecord rows inserted through the
 * app's DAO. The record list pages one day per page, from the JOIN_DATE preference up to today,
 * with today on the last page. Each page's list holds a header, a driving-time summary, a total
 * distance and one row per record. The detail screen shows one record and its map, and opens
 * TBMapActivity with the route. On the detail screen and the list, the right button shares a
 * rendered picture through ACTION_SEND. Map contents are read by reflection from the map's
 * overlays list, and dates are built from the current day so the tests hold on any day.
 */
public class TBRecordActivityTest extends TBTestBase {
    /**
     * Three points: the first gets the start marker, the last the end or newest marker, and all
     * three make the line.
     */
    private static final String ROUTE =
            "[{\"lat\":31.23,\"lng\":121.47},{\"lat\":31.235,\"lng\":121.475},{\"lat\":31.24,\"lng\":121.48}]";

    /** hour o'clock, daysAgo days before today */
    private static Date at(int daysAgo, int hour) {
        // getDatePart leaves only the day, so the minutes stay zero; the "10:00 - 11:00" assertion
        // below depends on this.
        Calendar c = TBUtil.getDatePart(new Date());
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        return c.getTime();
    }

    private static TBDBRecord stored(Date start, int drivingTime, int distance, String locations) {
        TBDBRecord r = new TBDBRecord();
        r.setStartDate(start);
        // The end is the start plus drivingTime seconds, for example 10:00 plus 3600 s gives
        // 11:00.
        r.setEndDate(new Date(start.getTime() + drivingTime * 1000L));
        r.setDrivingTime(drivingTime);
        r.setDistance(distance);
        r.setLocations(locations);
        r.setStartLocation("Xuhui");
        // "CANNOT_OBTAIN" is shown as "Unknown place" in the screens' location text.
        r.setEndLocation("CANNOT_OBTAIN");
        // Inserting assigns the record's ID, which the tests later compare with the "recordid"
        // extra.
        app().getTBDBRecordDao().insert(r);
        return r;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The list of the day page the user sees. */
    private static ListView shownDay(TBRecordActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // ViewPager marks only its current page with a user-visible hint, and pages not yet
            // created have no view.
            if (f.getUserVisibleHint() && f.getView() != null) {
                return f.getView().findViewById(R.id.fragment_list_view);
            }
        }
        throw new AssertionError("no day shown");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MediaStore keeps the first two shared pictures (no media provider runs here). */
    private static void savesImages(Activity activity) {
        for (String id : new String[] {"1", "2"}) {
            shadowOf(activity.getContentResolver()).registerOutputStream(
                    Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), new ByteArrayOutputStream());
        }
    }

    /**
     * Shares the shown picture, then again with an avatar the image loader brings while a garbage
     * collection runs; both times ACTION_SEND carries the picture.
     */
    private static void sharesThePicture(TBBaseActivity activity, int avatar) throws Exception {
        savesImages(activity);
        activity.rightImageBtn.performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        TBSharedPreferenceManager.getInstance().write("WECHAT_PROFILE",
                "{\"name\":\"Driver\",\"iconUrl\":\"android.resource://com.brisaria/" + avatar + "\"}");
        activity.rightImageBtn.performClick();
        // The avatar is loaded off the main thread, so for up to 100 rounds the test forces a
        // collection, advances the looper 100 ms and sleeps 10 ms until the share intent appears.
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            System.gc();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        share = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing shared", share);
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void recordsShowOneDayPerPageAndShareIt() throws Exception {
        TBSharedPreferenceManager.getInstance().write("JOIN_DATE",
                TBUtil.getStringFromDate(new Date(System.currentTimeMillis() - (3 * 24 * 3600 + 60) * 1000L)));
        TBSharedPreferenceManager.getInstance().write("WECHAT_PROFILE", "{\"name\":\"Driver\"}");
        stored(at(0, 8), 1800, 20000, null);
        TBDBRecord latest = stored(at(0, 10), 3600, 40000, null);
        stored(at(1, 10), 600, 5000, null);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        TBRecordActivity activity = Robolectric.setupActivity(TBRecordActivity.class);
        idle();
        assertEquals(3, TBRecordActivity.mViewPager.getCurrentItem());
        assertEquals("Today", activity.mDateTextView.getText().toString());
        ListView today = shownDay(activity);
        ListAdapter rows = today.getAdapter();
        // Today's two records give five rows: header, summary, total and one row each.
        assertEquals(5, rows.getCount());
        // 1800 s plus 3600 s is 5400 s, which shows as "1 h 30 min"; 20000 m plus 40000 m shows as
        // "Total: 60 km".
        assertEquals("1 h 30 min", text(rows.getView(1, null, today), R.id.driving_time_value));
        assertEquals("Total: 60 km", text(rows.getView(2, null, today), R.id.location_header_total_distance));
        // Row 3 is the 10:00 record, so the newest record comes first.
        View newest = rows.getView(3, null, today);
        assertEquals("10:00 - 11:00", text(newest, R.id.location_time));
        assertEquals("Xuhui to Unknown place", text(newest, R.id.location_place));
        today.performItemClick(newest, 3, 3);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TBRecordDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(latest.getId().intValue(), detail.getIntExtra("recordid", 0));
        // Opening the newest record marks it as the latest.
        assertTrue(detail.getBooleanExtra("isLatest", false));

        activity.mPrevBtn.performClick();
        idle();
        assertEquals(2, TBRecordActivity.mViewPager.getCurrentItem());
        assertEquals("Yesterday", activity.mDateTextView.getText().toString());
        // Yesterday's single record gives four rows.
        assertEquals(4, shownDay(activity).getAdapter().getCount());
        sharesThePicture(activity, R.mipmap.ic_stting_user);

        activity.mDateTextView.performClick();
        assertEquals(View.VISIBLE, activity.calendarViewGroup.getVisibility());
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -3);
        // The CalendarView keeps its date listener inside its delegate, so the test calls that
        // listener directly, as a tap would.
        CalendarView.OnDateChangeListener tap = ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity.materialCalendarView, "mDelegate"), "mOnDateChangeListener");
        tap.onSelectedDayChange(activity.materialCalendarView, day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH));
        idle();
        // Three days back is the join day, which is page 0.
        assertEquals(0, TBRecordActivity.mViewPager.getCurrentItem());
        assertEquals(View.GONE, activity.calendarViewGroup.getVisibility());
        assertEquals(new SimpleDateFormat("MMM d, yyyy").format(day.getTime()), activity.mDateTextView.getText().toString());
    }

    private static List<Object> overlays(MapView map) {
        // The list of overlays added to the map, in the order they were drawn.
        return ReflectionHelpers.getField(map.getMap(), "overlays");
    }

    private static int icon(Object marker) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(marker, "icon"), "resId");
    }

    private static LatLng position(Object marker) {
        return ReflectionHelpers.getField(marker, "position");
    }

    @Test
    public void recordDetailShowsTheRecordAndMapAndSharesIt() throws Exception {
        TBDBRecord record = stored(at(0, 9), 5400, 45000, ROUTE);
        record.setMassageTime(600);
        record.setMassageDetail("[{\"state\":1,\"time\":\"" + TBUtil.getStringFromDate(at(0, 9)) + "\"}]");
        record.setSharpTurns("[{\"lat\":31.23},{\"lat\":31.24}]");
        app().getTBDBRecordDao().update(record);
        TBSharedPreferenceManager.getInstance().write("WECHAT_PROFILE", "{\"name\":\"Driver\"}");
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent open = new Intent(app(), TBRecordDetailActivity.class).putExtra("recordid", record.getId().intValue());
        TBRecordDetailActivity activity = Robolectric.buildActivity(TBRecordDetailActivity.class, open).setup().get();
        idle();

        ListView list = activity.listView;
        assertEquals("09:00", text(list.getAdapter().getView(0, null, list), R.id.record_start_time));
        View data = list.getAdapter().getView(1, null, list);
        assertEquals("1 h 30 min", text(data, R.id.driving_time_value));
        // 600 s of massage shows as "10 min"; 45 km in 1.5 h gives an average speed of 30; the two
        // entries in sharpTurns give "2".
        assertEquals("10 min", text(data, R.id.rely_time_value));
        assertEquals("30", text(data, R.id.average_speed_value));
        assertEquals("2", text(data, R.id.sharp_turn_value));
        View place = list.getAdapter().getView(2, null, list);
        assertEquals("Xuhui to Unknown place", text(place, R.id.record_location_tv));
        assertEquals("45 km", text(place, R.id.record_distance_tv));
        // Scrolling to row 3 makes the map row, so its overlays can be read.
        list.setSelection(3);
        idle();
        assertEquals(3, overlays(activity.mapView).size());
        // Opened without "isLatest", the second marker is the end icon rather than the newest icon
        // used in mapDrawsTheRouteWithStartAndNewestMarkers.
        assertEquals(R.mipmap.ic_map_end, icon(overlays(activity.mapView).get(1)));

        activity.mapView.performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(TBMapActivity.class.getName(), map.getComponent().getClassName());
        // The route is passed to TBMapActivity as the JSON locations string, still three points.
        assertEquals(3, JSON.parseArray(map.getStringExtra("locations")).size());

        sharesThePicture(activity, R.mipmap.ic_homepage_car);
    }

    @Test
    public void todaysPageShowsARecordSavedWhileItIsOpen() {
        // The host's clock starts in 1970; the page's DateUtils.isToday reads it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - ShadowSystemClock.currentTimeMillis()));
        TBRecordActivity activity = Robolectric.setupActivity(TBRecordActivity.class);
        idle();
        // With no record for today, the share button is hidden.
        assertEquals(View.GONE, activity.rightImageBtn.getVisibility());
        // connected() makes a record for today while the page is open; after the idle the page has
        // four rows, as for one record, and the share button shows.
        TBInformationUpdater.getInstance().connected();
        idle();
        assertEquals(4, shownDay(activity).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.rightImageBtn.getVisibility());
    }

    /** The day count grows while the screen is away; its pages stay the days they were. */
    @Test
    public void pagesKeepTheirDaysWhenTheDayCountGrowsWhilePaused() {
        // A join date one day and one minute ago gives two pages; it moves to two days back while
        // the screen is paused.
        TBSharedPreferenceManager.getInstance().write("JOIN_DATE",
                TBUtil.getStringFromDate(new Date(System.currentTimeMillis() - (24 * 3600 + 60) * 1000L)));
        ActivityController<TBRecordActivity> controller = Robolectric.buildActivity(TBRecordActivity.class).setup();
        controller.pause();
        TBSharedPreferenceManager.getInstance().write("JOIN_DATE",
                TBUtil.getStringFromDate(new Date(System.currentTimeMillis() - (2 * 24 * 3600 + 60) * 1000L)));
        controller.resume();
        // After the resume, the next-day button still ends on "Today".
        controller.get().mNextDayBtn.performClick();
        idle();
        assertEquals("Today", controller.get().mDateTextView.getText().toString());
    }

    /** A drive uploaded without location fixes comes back with locations "[]". */
    @Test
    public void recordWithoutRoutePointsShowsItsDetailAndAnEmptyMap() throws Exception {
        TBDBRecord record = stored(at(0, 9), 600, 0, "[]");
        Intent open = new Intent(app(), TBRecordDetailActivity.class).putExtra("recordid", record.getId().intValue());
        TBRecordDetailActivity activity = Robolectric.buildActivity(TBRecordDetailActivity.class, open).setup().get();
        activity.listView.setSelection(3);
        idle();
        // An empty route draws nothing, neither markers nor a line, on the detail map or on the
        // full map.
        assertTrue(overlays(activity.mapView).isEmpty());

        activity.mapView.performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        TBMapActivity mapActivity = Robolectric.buildActivity(TBMapActivity.class, map).setup().get();
        idle();
        assertTrue(overlays(mapActivity.mapView).isEmpty());
    }

    @Test
    public void mapDrawsTheRouteWithStartAndNewestMarkers() {
        Intent open = new Intent(app(), TBMapActivity.class).putExtra("locations", ROUTE).putExtra("isLatest", true);
        TBMapActivity activity = Robolectric.buildActivity(TBMapActivity.class, open).setup().get();
        List<Object> drawn = overlays(activity.mapView);
        // With "isLatest", the overlays are the start marker at the first point, the newest marker
        // at the last point and then a three-point line.
        assertEquals(3, drawn.size());
        assertEquals(R.mipmap.ic_map_start, icon(drawn.get(0)));
        assertEquals(31.23, position(drawn.get(0)).latitude, 1e-9);
        assertEquals(R.mipmap.ic_map_new, icon(drawn.get(1)));
        assertEquals(31.24, position(drawn.get(1)).latitude, 1e-9);
        List<LatLng> line = ReflectionHelpers.getField(drawn.get(2), "points");
        assertEquals(3, line.size());
    }

    @Test
    public void mapOfOnePointOrNoneDrawsNoLine() {
        Intent one = new Intent(app(), TBMapActivity.class).putExtra("locations", "[{\"lat\":31.23,\"lng\":121.47}]");
        List<Object> drawn = overlays(Robolectric.buildActivity(TBMapActivity.class, one).setup().get().mapView);
        // One point draws only the start marker, and an intent with no "locations" extra draws
        // nothing.
        assertEquals(1, drawn.size());
        assertEquals(R.mipmap.ic_map_start, icon(drawn.get(0)));
        Intent none = new Intent(app(), TBMapActivity.class);
        assertTrue(overlays(Robolectric.buildActivity(TBMapActivity.class, none).setup().get().mapView).isEmpty());
    }

    @Test
    public void shareViewListsThreeRecordCells() {
        TBShareViewActivity activity = Robolectric.setupActivity(TBShareViewActivity.class);
        ListView list = activity.listView;
        // The share view lists exactly three cells, each holding a record_linear_view.
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertNotNull(list.getAdapter().getView(i, null, list).findViewById(R.id.record_linear_view));
        }
    }
}
