package com.brisaria.record;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.brisaria.TBTestBase;
import com.brisaria.database.TBDBRecord;
import com.brisaria.database.TBDBRecordDao;
import com.brisaria.massage.TBMassageRoutineDefiner;
import com.brisaria.object.TBLocationModel;
import com.brisaria.object.TBWebDrivingState;
import com.brisaria.object.TBWebRecord;
import com.brisaria.object.TBWebRecordResult;
import com.brisaria.pillow.TBPillow;
import com.brisaria.pillow.TBPillowManager;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;
import com.brisaria.stubs.TBPillowStandIn;
import com.brisaria.util.TBUtil;
import com.brisaria.webapi.TBWebApiManager;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TBInformationUpdaterTest extends TBTestBase {

    private static TBDBRecordDao dao() {
        return app().getTBDBRecordDao();
    }

    /** A stored record that started and ended the given seconds ago. */
    private static TBDBRecord stored(long startAgo, long endAgo, int drivingTime, int uploaded) {
        TBDBRecord r = new TBDBRecord();
        long now = System.currentTimeMillis();
        r.setStartDate(new Date(now - startAgo * 1000));
        r.setEndDate(new Date(now - endAgo * 1000));
        r.setDrivingTime(drivingTime);
        r.setDistance(1000);
        // uploaded is 0 or 1 in these tests; 1 marks a record as already sent.
        r.setUploadedToServer(uploaded);
        dao().insert(r);
        return r;
    }

    private static TBDBRecord newest() {
        // Gives the record with the latest start date; get(0) throws on an empty table, so callers
        // insert or wait for a record first.
        return dao().queryBuilder().orderDesc(TBDBRecordDao.Properties.StartDate).list().get(0);
    }

    /** The current record has been driven for the given seconds. */
    private static void drive(TBDBRecord record, int seconds) {
        // The 1000L makes the product long, and start date and driving time move together so both
        // measures agree.
        record.setStartDate(new Date(System.currentTimeMillis() - seconds * 1000L));
        record.setDrivingTime(seconds);
    }

    /** The phone stands at lat/lng, which the geocoder names district + street. */
    private static void standAt(double lat, double lng, String district, String street) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        LocationManager lm = app().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.CHINA);
        address.setSubLocality(district);
        address.setThoroughfare(street);
        // The geocoder is read by reflection from the updater's mLocationClient, so its shadow can
        // be told what to return.
        Geocoder geocoder = ReflectionHelpers.getField(
                ReflectionHelpers.getField(TBInformationUpdater.getInstance(), "mLocationClient"), "geocoder");
        // Every reverse lookup then returns this one address; the record joins district and street
        // with no space, so Xuhui and Hengshan Rd become XuhuiHengshan Rd.
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
    }

    @Test
    public void drivingWithThePillowKeepsARecord() throws Exception {
        // Permission is granted before the pillow connects, since the start place is expected to
        // be named from the GPS fix.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        standAt(31.2300, 121.4700, "Xuhui", "Hengshan Rd");
        final int[] saves = {0};
        // Counts onRecordUpdate calls, so later steps can wait for the save caused by a single
        // event.
        TBInformationUpdater.getInstance().addListener(new TBInformationUpdateListener() {
            @Override
            protected void onRecordUpdate() {
                saves[0]++;
            }
        });
        TBPillowStandIn pillow = pairedMainPillow();
        // Connecting the paired pillow must create exactly one record and name its start place.
        waitFor(() -> dao().count() == 1 && newest().getStartLocation() != null);
        TBDBRecord record = newest();
        assertEquals("XuhuiHengshan Rd", record.getStartLocation());

        int beforeTurn = saves[0];
        // A sharp turn must cause exactly one more update and must not set the head-rest date.
        pillow.sharpTurn();
        waitFor(() -> saves[0] == beforeTurn + 1);
        assertTrue(record.getLastRelyDate() == null);
        // Resting the head on the pillow is what sets getLastRelyDate.
        pillow.restHead();
        waitFor(() -> record.getLastRelyDate() != null);
        // Starting a massage adds a state 1 entry to the massage detail JSON; the following call
        // with first argument 0 must cause a further save.
        TBPillowManager.getInstance().setMassageStart(1, 0, 300, 0, 0);
        waitFor(() -> record.getMassageDetail().contains("\"state\":1"));
        int savesBefore = saves[0];
        TBPillowManager.getInstance().setMassageStart(0, 0, 300, 0, 0);
        waitFor(() -> saves[0] > savesBefore);

        // The phone moves before the pillow powers off, so the end place comes from the new fix.
        standAt(31.2400, 121.4800, "Xuhui", "Tianping Rd");
        pillow.powerOff();
        waitFor(() -> "XuhuiTianping Rd".equals(record.getEndLocation()));

        // Two fixes, start and end; the stored distance is the straight line between them in
        // metres, cut to an int.
        List<TBLocationModel> points = JSON.parseArray(record.getLocations(), TBLocationModel.class);
        assertEquals(2, points.size());
        float[] metres = new float[1];
        Location.distanceBetween(31.2300, 121.4700, 31.2400, 121.4800, metres);
        assertEquals((int) metres[0], record.getDistance());
        List<TBLocationModel> turns = JSON.parseArray(record.getSharpTurns(), TBLocationModel.class);
        assertEquals(1, turns.size());
        // The turn is logged at the fix current when it happened, which is the start point.
        assertEquals(31.2300, turns.get(0).getLat(), 1e-9);
        List<Integer> states = new ArrayList<>();
        for (TBWebDrivingState s : JSON.parseArray(record.getMassageDetail(), TBWebDrivingState.class)) {
            states.add(s.getState());
        }
        // The first state 1 entry is not the first entry and is followed directly by a 0, so the
        // start and stop appear in order.
        int on = states.indexOf(1);
        assertTrue(on > 0 && states.get(on + 1) == 0);
        // All of this stayed in a single record.
        assertEquals(1, dao().count());
    }

    /** The day's rollover opens a new record while the pillow stays connected; it takes fixes. */
    @Test
    public void drivingPastMidnightGoesOnInTheNewDaysRecord() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        standAt(31.2300, 121.4700, "Xuhui", "Hengshan Rd");
        pairedMainPillow();
        waitFor(() -> dao().count() == 1 && newest().getStartLocation() != null);
        // The current record's end date is moved 24 hours back; one heartBeat must then lead to a
        // second record with its own start place.
        newest().setEndDate(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        TBInformationUpdater.getInstance().heartBeat(0);
        waitFor(() -> dao().count() == 2 && newest().getStartLocation() != null);
    }

    @Test
    public void connectingReusesOnlyARecentUnuploadedRecord() {
        TBInformationUpdater updater = TBInformationUpdater.getInstance();
        long midnight = TBUtil.getDatePart(new Date()).getTimeInMillis();
        // endAgo is at most 300 s but never reaches before today's midnight, so the record always
        // ends today; at 00:02 it would be 120.
        long endAgo = Math.min(300, (System.currentTimeMillis() - midnight) / 1000);
        // Started 30 minutes ago, 1500 s driven, not uploaded: a candidate for reuse.
        TBDBRecord recent = stored(1800, endAgo, 1500, 0);
        recent.setEndLocation("Jing'an");
        // Connecting reuses it instead of inserting a new one, and clears its end location to
        // empty.
        updater.connected();
        assertEquals(1, dao().count());
        assertEquals("", recent.getEndLocation());
        // A second connect without a disconnect in between adds nothing either.
        updater.connected();
        assertEquals(1, dao().count());

        updater.disconnected();
        // Once its end is 11 minutes back, the next connect inserts a new record; update writes
        // the change so the updater reads it from the database.
        recent.setEndDate(new Date(System.currentTimeMillis() - 11 * 60 * 1000));
        dao().update(recent);
        updater.connected();
        assertEquals(2, dao().count());

        updater.disconnected();
        // The newest record is marked uploaded; even though it is recent, it is not reused, so the
        // count reaches 3.
        TBDBRecord uploaded = newest();
        uploaded.setUploadedToServer(1);
        dao().update(uploaded);
        updater.connected();
        assertEquals(3, dao().count());
    }

    @Test
    public void finishedRecordsAreUploadedOnceTheServerTakesThem() throws Exception {
        // finished ended 20 minutes ago after 2400 s of driving; justEnded ended only 5 minutes
        // ago; tooShort has 60 s; sent is already uploaded. Only finished is expected to go up.
        TBDBRecord finished = stored(3600, 1200, 2400, 0);
        TBDBRecord justEnded = stored(1000, 300, 700, 0);
        TBDBRecord tooShort = stored(2000, 1900, 60, 0);
        TBDBRecord sent = stored(7200, 3600, 3600, 1);
        TBInformationUpdater updater = TBInformationUpdater.getInstance();
        // Without a sign-in nothing is uploaded; settle lets pending work run before the check.
        updater.uploadDrivingRecordIfNeed();
        settle();
        assertEquals(0, finished.getUploadedToServer());

        signIn("record-uploader");
        updater.uploadDrivingRecordIfNeed();
        waitFor(() -> finished.getUploadedToServer() == 1);
        assertEquals(0, justEnded.getUploadedToServer());
        assertEquals(0, tooShort.getUploadedToServer());

        final List<TBWebRecord> listed = new ArrayList<>();
        // Lists records back from the server to see what was sent; it must hold exactly the one
        // record.
        app().mQueue.add(TBWebApiManager.getInstance().getBrisaRiaPreviousRecord(
                new TBWebApiManager.BrisariaPreviousRecordListener() {
                    @Override
                    public void onBrisariaPreviousRecordSuccessed(TBWebRecordResult result) {
                        listed.addAll(result.getRecordsList());
                    }

                    @Override
                    public void onBrisariaPreviousRecordFailed() {
                    }
                }));
        waitFor(() -> !listed.isEmpty());
        assertEquals(1, listed.size());
        assertEquals(TBUtil.getStringFromDate(finished.getStartDate()), listed.get(0).getStartDate());
        assertEquals(2400, listed.get(0).getDrivingTime());
        // With no start place set, the record goes up as CANNOT_OBTAIN and with no location
        // points.
        assertEquals("CANNOT_OBTAIN", listed.get(0).getStartLocation());
        assertEquals(0, listed.get(0).getLocations().size());
    }

    @Test
    public void onlyTheNewestShortRecordSurvivesCleanUp() {
        TBDBRecord oldShort = stored(7200, 7170, 30, 1);
        TBDBRecord longOne = stored(5000, 1000, 4000, 1);
        TBDBRecord newShort = stored(100, 50, 50, 0);
        // oldShort lasted 30 s, longOne 4000 s and newShort 50 s; of the two short records only
        // the newer one may remain.
        TBInformationUpdater.getInstance().removeBadRecord();
        List<TBDBRecord> left = dao().loadAll();
        assertEquals(2, left.size());
        assertTrue(left.contains(longOne) && left.contains(newShort) && !left.contains(oldShort));
    }

    @Test
    public void reminderVoiceOncePerDrivingHourWhenEnabled() throws Exception {
        TBPillowStandIn pillow = pairedMainPillow();
        TBInformationUpdater updater = TBInformationUpdater.getInstance();
        TBDBRecord record = newest();
        // 3700 s is just past one hour, but reminders are off, so no voice is played.
        drive(record, 3700);
        updater.heartBeat(0);
        settle();
        assertEquals(-1, pillow.voice);

        // With reminders on, 3700 s of driving must play voice 3.
        TBPillowManager.getInstance().mainPillow.setIsReminderEnabled(true);
        drive(record, 3700);
        updater.heartBeat(0);
        waitFor(() -> pillow.voice == 3);
        pillow.voice = -1;
        // 3900 s is still within the same driving hour, so nothing more plays.
        drive(record, 3900);
        updater.heartBeat(0);
        settle();
        assertEquals(-1, pillow.voice);
        // 7300 s is past two hours, so voice 4 plays.
        drive(record, 7300);
        updater.heartBeat(0);
        waitFor(() -> pillow.voice == 4);
    }

    @Test
    public void autoMassageStartsAfterHalfAnHourOfDrivingAndRest() throws Exception {
        // A saved list with one routine of two actions, codes 1 and 11, each with duration 1.
        TBSharedPreferenceManager.getInstance().write("DIY_LIST",
                "{\"customList\":[{\"name\":\"n\",\"actions\":[{\"massageAction\":1,\"massageDuration\":1},"
                        + "{\"massageAction\":11,\"massageDuration\":1}]}]}");
        TBPillowStandIn pillowStandIn = pairedMainPillow();
        TBPillow pillow = TBPillowManager.getInstance().mainPillow;
        TBInformationUpdater updater = TBInformationUpdater.getInstance();
        TBDBRecord record = newest();
        pillow.setIsAutoMassageEnabled(true);
        // The last massage began 40 minutes ago and ran 900 s, so it ended 25 minutes ago.
        pillow.setLastMassageDate(TBUtil.getStringFromDate(new Date(System.currentTimeMillis() - 2400 * 1000)));
        pillow.setLastMassageDuration(900);
        drive(record, 1900);
        updater.heartBeat(0);
        // At 600 s the massage ended 30 minutes ago, but driving is now only 1700 s; no received
        // message may contain 23.
        pillow.setLastMassageDuration(600);
        drive(record, 1700);
        updater.heartBeat(0);
        settle();
        assertFalse(pillowStandIn.received.toString().contains("23"));

        // 1900 s of driving with the massage over for 30 minutes, so auto massage must start.
        drive(record, 1900);
        updater.heartBeat(0);
        for (int i = 0; i < 10 && !pillowStandIn.isMassaging(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        assertTrue(pillowStandIn.isMassaging());
        TBMassageRoutineDefiner definer = TBMassageRoutineDefiner.getInstance();
        List<String> received = pillowStandIn.received;
        // The routine's actions go out in order, each prefixed with 23: code 1 in slot 0, then
        // code 11 in slot 1, followed by one fixed message.
        int first = received.indexOf("23" + definer.getStringOfMassageRoutine(1, 0));
        assertTrue(first > 0);
        assertEquals("23" + definer.getStringOfMassageRoutine(11, 1), received.get(first + 1));
        assertEquals("280100012c01", received.get(first + 2));
    }

    /** With no routine list saved (or every routine deleted), auto massage takes a default one. */
    @Test
    public void autoMassageWithoutSavedRoutinesStartsADefaultOne() throws Exception {
        TBPillowStandIn pillowStandIn = pairedMainPillow();
        TBPillow pillow = TBPillowManager.getInstance().mainPillow;
        pillow.setIsAutoMassageEnabled(true);
        // Date(0) puts the last massage far in the past, and 1900 s of driving is past half an
        // hour.
        pillow.setLastMassageDate(TBUtil.getStringFromDate(new Date(0)));
        drive(newest(), 1900);
        TBInformationUpdater.getInstance().heartBeat(0);
        for (int i = 0; i < 10 && !pillowStandIn.isMassaging(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        assertTrue(pillowStandIn.isMassaging());
    }
}
