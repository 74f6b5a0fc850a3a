/*
 * Keeps one driving record in the greenDAO store current for the length of a pillow connection,
 * through a single shared instance. connected() picks or creates the current record, and
 * disconnected() closes the trip with one last location result. Heartbeats, rely and massage state
 * changes, sharp turns and location results all fold their time and events into currentRecord
 * through updateCurrentEntityTime, which saves it, rolls over to a new record when the day changes
 * and notifies the registered listeners. setApplication must be called first, because it creates
 * the location client, the main-thread handler and the pillow listener that steps through
 * automatic massage routines. Finished records are uploaded through the web API and marked as
 * uploaded once the server accepts them.
 */
package com.brisaria.record;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.android.volley.toolbox.StringRequest;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.brisaria.application.App;
import com.brisaria.database.TBDBRecord;
import com.brisaria.database.TBDBRecordDao;
import com.brisaria.massage.TBMassageAction;
import com.brisaria.massage.TBMassageActionList;
import com.brisaria.massage.TBMassageRoutineDefiner;
import com.brisaria.massage.TBMassageRoutineList;
import com.brisaria.object.TBLocationModel;
import com.brisaria.object.TBWebDrivingState;
import com.brisaria.object.TBWebParentResult;
import com.brisaria.pillow.TBPillow;
import com.brisaria.pillow.TBPillowEventListener;
import com.brisaria.pillow.TBPillowManager;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;
import com.brisaria.util.TBUtil;
import com.brisaria.webapi.TBWebApiManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.Query;

public class TBInformationUpdater {
    private String TAG="TBInformationUpdater";
    /**
     * Created eagerly; the private constructor leaves every dependency unset until setApplication
     * runs.
     */
    private static TBInformationUpdater instance = new TBInformationUpdater();
    private BDLocationListener myListener;
    App app;
    TBDBRecord currentRecord;
    /**
     * Set by the state-change methods; updateCurrentEntityTime reads isRelying and isMassaging to
     * decide which time totals keep running.
     */
    Boolean isRelying =false;
    Boolean isMassaging =false;
    Boolean isDriving =false;
    /**
     * Set by disconnected so that one more location result is accepted after isDriving turns
     * false; cleared as soon as that result is stored.
     */
    Boolean isWaitingLastLocation = false;
    /**
     * Previous accepted location, used as the starting point for the distance added by the next
     * result and as the position stamped on sharp turns; reset to null for each new record.
     */
    TBLocationModel lastLocation;
    private LocationClient mLocationClient = null;
    /**
     * True from sending the first routine action until the last one is confirmed or a mismatching
     * echo arrives; pillow confirmations are ignored while it is false.
     */
    private Boolean shouldStartAutoMassage = false;




    public  static TBInformationUpdater getInstance() {
        return instance;
    }



    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onConnectHotSpotMessage(String s, int i) {
            Log.i(TAG, "onConnectHotSpotMessage");
        }

        @Override
        public void onReceiveLocation(BDLocation location) {
            // The client is configured for a single result (scan span 0), so it is stopped as soon
            // as a result arrives, and getNewLocation must start it again for each request.
            mLocationClient.stop();
            Log.i(TAG, "onReceiveLocation"+isDriving);

            // Results are stored only while driving, or for the single trailing result requested
            // by disconnected.
            if(isWaitingLastLocation == false && isDriving == false) {
                return;
            }
            if(currentRecord == null) {
                return;
            }
            if(location == null) {
                return;
            }
            // Only these three location type codes count as usable; any other code drops the
            // result.
            if(location.getLocType() == 61 || location.getLocType() == 161 || location.getLocType() == 66) {

            } else {
                Log.i(TAG, "get location failed");
                return;
            }
            Log.i(TAG, "onReceiveLocation"+location.getAddress().district + location.getAddress().street);
            // The address prefers district followed by street, falls back to whichever of the two
            // is present, and stays CANNOT_OBTAIN when both are null.
            String address = "CANNOT_OBTAIN";
            if(location.getAddress().district != null && location.getAddress().street!=null) {
                address = location.getAddress().district+ location.getAddress().street;
            } else {
                if(location.getAddress().street!=null) {
                    address = location.getAddress().street;
                } else if(location.getAddress().district!=null) {
                    address = location.getAddress().district;
                }
            }
            ArrayList<TBLocationModel> locationArray;
            // The record holds its track as a JSON array, which is parsed, extended with the new
            // point and written back whole; a null or empty column starts an empty list.
            String str = currentRecord.getLocations();
            if(str==null||  str.isEmpty()) {
                locationArray = new ArrayList<>();
            } else {
                locationArray = new ArrayList<>(JSON.parseArray(str, TBLocationModel.class));
            }
            TBLocationModel locationModel = new TBLocationModel();
            locationModel.setTime(TBUtil.getStringFromDate(new Date()));
            locationModel.setLat(location.getLatitude());
            locationModel.setLng(location.getLongitude());
            locationArray.add(locationModel);
            Log.i(TAG, "locationArray"+ locationArray.size());
            currentRecord.setLocations( JSON.toJSONString(locationArray));
            // Location.distanceTo gives metres, truncated to int and added to the running total,
            // so the first result of a record adds nothing. Example: two results 120.7 m apart add
            // 120.
            if(lastLocation!=null) {

                Location a = new Location("");
                Log.i(TAG, "a lat "+ lastLocation.getLat() + "lng" +lastLocation.getLng());
                a.setLatitude( lastLocation.getLat());
                a.setLongitude(lastLocation.getLng());
                Log.i(TAG, "b lat "+ locationModel.getLat() + "lng" +locationModel.getLng());
                Location b = new Location("");
                b.setLatitude( locationModel.getLat());
                b.setLongitude(locationModel.getLng());
                int distance =  (int)a.distanceTo(b);
                Log.i(TAG, "distance" + distance);
                currentRecord.setDistance(distance+currentRecord.getDistance());
            }
            lastLocation = locationModel;
            // The first stored result fills the start location; each later one overwrites the end
            // location, so the last one stored decides it.
            if(currentRecord.getStartLocation()==null || currentRecord.getStartLocation().isEmpty()) {
                currentRecord.setStartLocation(address);
            } else {
                currentRecord.setEndLocation(address);
            }
            // Clearing the flag means a disconnected trip records only one trailing result;
            // updateCurrentEntityTime then saves the changes and notifies listeners.
            isWaitingLastLocation = false;
            updateCurrentEntityTime();


        }

    }
    /**
     * Listeners are kept in registration order and called in that order after each save;
     * duplicates are not filtered, so adding the same listener twice makes it fire twice.
     */
    public void addListener(TBInformationUpdateListener listener) {
        listeners.add(listener);
        Log.i(TAG, "add listener " + listeners.size());
    }
    public void removeListener(TBInformationUpdateListener listener) {
        listeners.remove(listener);
        Log.i(TAG, "remove listener " + listeners.size());
    }
    public void removeAllListeners() {
        listeners.clear();
        Log.i(TAG, "remove ll listener " + listeners.size());
    }
    private TBInformationUpdater() {

    }
    private ArrayList<TBInformationUpdateListener> listeners = new ArrayList<TBInformationUpdateListener>();

    /**
     * Stamps the current record's end date and driving time with the present moment, then replaces
     * it with a fresh record through useNew.
     */
    private void changeEntityToNextDay() {
        currentRecord.setEndDate(new Date());
        currentRecord.setDrivingTime((int) ((currentRecord.getEndDate().getTime() - currentRecord.getStartDate().getTime())/1000));
        useNew();
    }

    /**
     * Location is requested only when the GPS or network provider is enabled; an exception from
     * either provider check counts as disabled. The result arrives later in MyLocationListener.
     */
    private void getNewLocation() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {

        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {

        }
        if (gps_enabled == false && network_enabled == false) {
            Log.i(TAG, "location not enable");
        } else {
            Log.i(TAG, "requestLocation");

            mLocationClient.start();

        }
    }
    /**
     * Brings end date, driving time, relying total and massage total up to now, saves the record,
     * rolls over on a day change and notifies listeners; does nothing before a record exists.
     */
    private void updateCurrentEntityTime() {
        if(currentRecord == null) {
            return;
        }
        Log.i(TAG, "updateCurrentEntityTime"+ currentRecord);
        Boolean shouldNext = false;
        // Date.getDay gives the day of the week; the stored end date is read before it is
        // overwritten below, so a change between two updates triggers the rollover after saving.
        if(new Date().getDay() !=  currentRecord.getEndDate().getDay()) {
            shouldNext = true;
        }
        currentRecord.setEndDate(new Date());
        // Driving time is whole seconds from start to now. Example: start 10:00:00 and now
        // 10:31:15 give 1875.
        currentRecord.setDrivingTime((int) ((currentRecord.getEndDate().getTime() - currentRecord.getStartDate().getTime())/1000));
        //rely time;
        if(isRelying||isMassaging) {
            if(currentRecord.getLastRelyDate()!=null) {
                currentRecord.setRelyingTime( (int) (currentRecord.getRelyingTime() + (new Date().getTime()-currentRecord.getLastRelyDate().getTime())/1000 ));
            }
            currentRecord.setLastRelyDate(new Date());
        } else {
            if(currentRecord.getLastRelyDate()!=null) {
                currentRecord.setRelyingTime( (int) (currentRecord.getRelyingTime() + (new Date().getTime()-currentRecord.getLastRelyDate().getTime())/1000 ));
            }
            currentRecord.setLastRelyDate(null);
        }

        //massage time
        if(isMassaging) {
            if(currentRecord.getLastMassageDate()!=null) {
                currentRecord.setMassageTime( (int) (currentRecord.getMassageTime() + (new Date().getTime()-currentRecord.getLastMassageDate().getTime())/1000 ));
            }
            currentRecord.setLastMassageDate(new Date());
        } else {
            if(currentRecord.getLastMassageDate()!=null) {
                currentRecord.setMassageTime( (int) (currentRecord.getMassageTime() + (new Date().getTime()-currentRecord.getLastMassageDate().getTime())/1000 ));
            }
            currentRecord.setLastMassageDate(null);
        }
        TBDBRecordDao recordDao = app.getTBDBRecordDao();
        recordDao.save(currentRecord);
        Log.i(TAG, "updateCurrentEntityTime" + recordDao.getKey(currentRecord));
        // The old record is saved with its totals before the rollover replaces currentRecord, so
        // the listeners below run after the new record exists.
        if(shouldNext) {
            Log.i(TAG, "next day");

            changeEntityToNextDay();
        }
        for(int i=0; i< listeners.size();i++) {
            listeners.get(i).onRecordUpdate();
        }
    }

    private void initLocation(){
        Log.i(TAG, "initLocation");

        LocationClientOption option = new LocationClientOption();
        /**
         * 可选，设置定位模式
         * LocationMode.Hight_Accuracy：高精度；
         * LocationMode. Battery_Saving：低功耗；
         * LocationMode. Device_Sensors：仅使用设备；
         */
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);

        /**
         * 可选，设置返回经纬度坐标类型
         */
        option.setCoorType("默认gcj02");

        /**
         * 可选，设置发起定位请求的间隔，int类型，单位ms
         * 设置为0，则代表单次定位，即仅定位一次
         */

        option.setScanSpan(0);

        /**
         * 可选，设置是否需要地址信息
         */
        option.setIsNeedAddress(true);

        /**
         * 可选，设置是否使用gps
         */
        option.setOpenGps(true);

        /**
         * 可选，设置是否当GPS有效时按照1S/1次频率输出GPS结果
         */
        option.setLocationNotify(false);

        /**
         * 可选，设置是否需要位置语义化描述
         */
        option.setIsNeedLocationDescribe(false);

        /**
         * 可选，设置是否需要周边POI信息
         */
        option.setIsNeedLocationPoiList(false);

        /**
         * 可选，定位SDK内部是一个service，并放到了独立进程。
         * 设置是否在stop的时候杀死这个进程
         */
        option.setIgnoreKillProcess(false);

        /**
         * 可选，设置是否收集Crash信息
         */
        option.SetIgnoreCacheException(false);

        /**
         * 可选，设置是否需要过滤GPS仿真结果
         */
        option.setEnableSimulateGps(false);

        // Applies the options to the client created in setApplication, so this must run after that
        // client exists.
        mLocationClient.setLocOption(option);
    }
    /**
     * Starts a record with start and end at now and a not-uploaded status; insert assigns its id.
     * The main pillow's reminder date is reset to the epoch, and the rely and massage flags and
     * last location are cleared so distance does not jump from the previous trip. A location is
     * then requested for the start address.
     */
    private void useNew() {
        Log.i(TAG, "use new");
        TBDBRecord newRecord = new TBDBRecord();
        newRecord.setStartDate(new Date());
        newRecord.setEndDate(new Date());
        newRecord.setUploadedToServer(0);
        currentRecord = newRecord;
        TBDBRecordDao recordDao = app.getTBDBRecordDao();
        recordDao.insert(currentRecord);
        Log.d("DaoExample", "Inserted new note, ID: " + currentRecord.getId());
        TBPillowManager.getInstance().mainPillow.setLastReminderDate( TBUtil.getStringFromDate(new Date(0)));
        TBPillowManager.getInstance().mainPillow.save();
        isRelying = false;
        isMassaging = false;
        TBInformationUpdater.getInstance().lastLocation = null;
        getNewLocation();

    }
    /**
     * Last driving hour for which a reminder was returned, so each hour is reported once.
     */
    private int lastSent;
    /**
     * Index 0 selects the main pillow and any other value the second. Due when auto massage is
     * enabled, a record exists, the trip has lasted at least 1800 s, and at least 1800 s have
     * passed since the last massage ended (its start plus its duration). Example: driving 2000 s,
     * last massage started 2500 s ago and lasted 600 s, so 1900 gives true.
     */
    Boolean checkShouldAutoMassage(int pillowIndex) {
        Log.i(TAG, "checkShouldAutoMassage");
        TBPillow pillow;
        if(pillowIndex == 0) {
            pillow = TBPillowManager.getInstance().mainPillow;
        } else {
            pillow = TBPillowManager.getInstance().secondPillow;
        }
        if(pillow.getIsAutoMassageEnabled() == false || currentRecord ==null) {
            Log.i(TAG, "return");
            return false;
        }

        Date lastMassageDate = TBUtil.getDateFromString(pillow.getLastMassageDate());
        int lastMassageDuration =  pillow.getLastMassageDuration();
        if(currentRecord.getDrivingTime() >=  1800) {

            int secondsSinceLastMassage= (int) ((new Date().getTime() - lastMassageDate.getTime()) /1000 - lastMassageDuration);
            Log.i(TAG, "Last massage diff" + secondsSinceLastMassage);

            if(secondsSinceLastMassage >= 1800) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the whole driving hour once when it is first reached, otherwise 0. It is also 0 when
     * the main pillow is not ready, reminders are off or no record exists. Example: 7300 s gives
     * hour 2, returned once, then 0 until hour 3; under one hour lastSent resets to 0.
     */
    int getSendReminderHour() {
        TBPillow pillow = TBPillowManager.getInstance().mainPillow;
        if(pillow.getIsReadyForCommunication() == false) {
            return 0;
        } else if(pillow.getIsReminderEnabled() == false) {
            return 0;
        } else if(currentRecord == null) {
            return 0;
        }
        int thisHour = currentRecord.getDrivingTime() / 3600;

        Log.i(TAG, "lastSent: " + lastSent + "hour: " + thisHour);

        if(thisHour >=1) {
            if(lastSent != thisHour) {
                lastSent = thisHour;
                return thisHour;
            } else{
                return 0;
            }
        } else {
            lastSent = 0;
        }
        return 0;
    }
    /**
     * Runs once per connection; a repeat call while already driving is ignored.
     */
    public void connected() {
        Log.i(TAG, "connected");

        if(isDriving) {
            return;
        }
        isDriving = true;
        TBDBRecordDao recordDao = app.getTBDBRecordDao();
        // The newest record by start date is the candidate to resume.
        Query<TBDBRecord> query = recordDao.queryBuilder().orderDesc(TBDBRecordDao.Properties.StartDate).build();
        if(query != null) {
            if(query.list().size() !=0)
                currentRecord = query.list().get(0);
        }



        // A new record starts when there is none, when it has no end date, when it ended more than
        // 600000 ms (ten minutes) ago, when it is already uploaded, or when it ended on another
        // calendar day. Otherwise it is resumed with its end location cleared so later results set
        // it again.
        if(currentRecord == null || currentRecord.getEndDate() == null) {
            useNew();
        } else {
            if(new Date().getTime() - currentRecord.getEndDate().getTime() > 10*60 * 1000) {
                Log.i(TAG, "time > 10 * 60");

                useNew();
            } else if(currentRecord.getUploadedToServer()==1) {
                Log.i(TAG, "already uploaded ");
                useNew();
            } else {
                Date thisday = new Date();
                Log.i(TAG,"date: " + TBUtil.getDayStringFromDate(thisday) + " end date" + TBUtil.getDayStringFromDate(currentRecord.getEndDate()));
                if(!TBUtil.getDayStringFromDate(thisday).equals(TBUtil.getDayStringFromDate(currentRecord.getEndDate()))) {
                    Log.i(TAG, "next day");
                    useNew();
                } else {
                    currentRecord.setEndLocation("");
                    Log.i(TAG, "use old" + recordDao.getKey(currentRecord));
                    updateCurrentEntityTime();
                }
            }
        }
        // Both states start as off for the trip, each appending a state entry and saving, before
        // older finished records are offered for upload.
        massageStateChangedTo(false);
        relyStateChangedTo(false);
        uploadDrivingRecordIfNeed();



    }

    /**
     * Runs once per disconnection. Massage and rely states are closed before the trailing location
     * is requested, so their open segments are credited to this trip.
     */
    public void disconnected() {
        Log.i(TAG, "disconnected");

        if(isDriving == false) {

            return;
        }
        isDriving = false;
        isWaitingLastLocation = true;
        massageStateChangedTo(false);
        relyStateChangedTo(false);
        getNewLocation();

        uploadDrivingRecordIfNeed();
    }


    public void relyStateChangedTo(Boolean relying) {
        isRelying = relying;
        updateCurrentEntityTime();
    }
    /**
     * The flag is set before the null check, so it takes effect even without a record. Each change
     * appends a timestamped entry (1 on, 0 off) to the record's JSON massage detail, and
     * updateCurrentEntityTime then credits the segment that just ended.
     */
    public void massageStateChangedTo(Boolean massaging) {
        Log.i(TAG, "maasgaeStateChangedTo " + massaging);
        isMassaging = massaging;
        if(currentRecord == null) {
            return;
        }
        String jsonStr = currentRecord.getMassageDetail();

        ArrayList<TBWebDrivingState> states;
        if(jsonStr == null || jsonStr.isEmpty()) {
            states = new ArrayList<>();
        } else {
            states = new ArrayList<>(JSON.parseArray(jsonStr, TBWebDrivingState.class));
        }
        TBWebDrivingState drivingState = new TBWebDrivingState();
        drivingState.setState(massaging?1:0);
        drivingState.setTime(TBUtil.getStringFromDate(new Date()));
        states.add(drivingState);
        currentRecord.setMassageDetail(JSON.toJSONString(states));
        updateCurrentEntityTime();
    }

    /**
     * Index of the routine action currently sent to the pillow, advanced by the confirmation
     * listener.
     */
    private int sentRoutineCount;
    /**
     * Only second 0 does any work; other values only log.
     */
    public void heartBeat(int second) {
        Log.i(TAG, "heartBeat" + second);

        if(second == 0) {
            // A location is requested on every fifth second-0 beat, starting with the first:
            // counts 0, 5, 10 and so on.
            if(heartbeatCount %5==0 ) {
                getNewLocation();
            }
            heartbeatCount++;
            int thisHour = getSendReminderHour();
            if(thisHour!=0) {
                // A non-zero reminder hour is passed to the pillow's voice command offset by two.
                TBPillowManager.getInstance().setVoice( thisHour+2, 0);

            }
            if(checkShouldAutoMassage(0)) {
                Log.i(TAG, "start auto massage 0");

                // One custom routine list from preferences is picked at random, or one of the
                // default routines when none is saved or the user has deleted them all. Its
                // actions are sent one at a time, starting at index 0.
                String diyStr = TBSharedPreferenceManager.getInstance().read("DIY_LIST", "");
                TBMassageRoutineList routineList = JSON.parseObject(diyStr, TBMassageRoutineList.class);
                if(routineList == null) {
                    routineList = new TBMassageRoutineList();
                }
                if(routineList.getCustomList().isEmpty()) {
                    routineList.setCustomList(routineList.getDefaultList());
                }

                // A random index from 0 to size minus 1 selects the routine.
                actionList = routineList.getCustomList().get((int) (Math.random() * routineList.getCustomList().size()));

                // The counter and flag are reset before the first action is sent; removing the
                // listener before adding it keeps a single registration when auto massage
                // restarts.
                sentRoutineCount = 0;
                shouldStartAutoMassage = true;
                TBMassageAction action = actionList.getActions().get(sentRoutineCount);

                TBPillowManager.getInstance().removeListener(pillowEventListener);
                TBPillowManager.getInstance().addListener(pillowEventListener);
                TBPillowManager.getInstance().setMassageRoutine(0,
                        TBMassageRoutineDefiner.getInstance().getStringOfMassageRoutine(action.getMassageAction(), sentRoutineCount));
            }

            updateCurrentEntityTime();
        }
    }
    TBMassageActionList actionList;
    /**
     * Counts second-0 heartbeats to pace location requests.
     */
    private long heartbeatCount;
    TBPillowEventListener pillowEventListener;
    /**
     * Must be called before any other method. It stores the application used for the database and
     * system services, creates the location client, its listener, the main-thread handler and the
     * pillow listener, and applies the location options.
     */
    public void setApplication(App app) {
        this.app = app;
        mLocationClient = new LocationClient(app);     //声明LocationClient类
        myListener = new MyLocationListener();
        mLocationClient.registerLocationListener( myListener );    //注册监听函数
        handler = new Handler(app.getMainLooper());

        pillowEventListener =  new TBPillowEventListener() {
            @Override
            protected void onMassageRoutineCofirmed(String routineValue, int pillowIndex) {
                Log.i(TAG, "onMassageRoutineCofirmed sentRoutineCount:"+ sentRoutineCount + String.valueOf(shouldStartAutoMassage));

                if(shouldStartAutoMassage == false) {
                    return;
                }
                TBMassageAction action = actionList.getActions().get(sentRoutineCount);
                int value = action.getMassageAction();

                Log.i(TAG, "routineStr: " + routineValue);
                Log.i(TAG, "bb: " + 23+TBMassageRoutineDefiner.getInstance().getStringOfMassageRoutine(value, sentRoutineCount).substring(0, 6));

                // The pillow's echo must equal 23 followed by the first six characters of the
                // expected routine string for the current index; any other value ends the sequence
                // and unregisters the listener.
                if(routineValue.equals(23+TBMassageRoutineDefiner.getInstance().getStringOfMassageRoutine(value, sentRoutineCount).substring(0, 6))) {
                    Runnable runnable=new Runnable(){
                        @Override
                        public void run() {

                            // After the last action the massage is started on the confirming
                            // pillow and the listener removed; otherwise the next action is sent,
                            // and its confirmation repeats this cycle.
                            if(sentRoutineCount == actionList.getActions().size() - 1) {
                                Log.i(TAG, "all routines sent");
                                TBPillowManager.getInstance().setMassageStart(1, 0, 300, 1, pillowIndex);
                                TBPillowManager.getInstance().removeListener(pillowEventListener);

                                shouldStartAutoMassage = false;

                            } else {
                                sentRoutineCount ++;

                                Log.i(TAG, "keep sending routines: " + sentRoutineCount);
                                TBMassageAction action = actionList.getActions().get(sentRoutineCount);
                                int value = action.getMassageAction();

                                TBPillowManager.getInstance().setMassageRoutine(0,
                                        TBMassageRoutineDefiner.getInstance().getStringOfMassageRoutine(value, sentRoutineCount) );
                            }

                        }
                    };
                    // The next step runs 500 ms later on the main looper.
                    handler.postDelayed(runnable, 500);
                } else {
                    shouldStartAutoMassage = false;
                    TBPillowManager.getInstance().removeListener(pillowEventListener);

                }

            }
        };
        initLocation();
    }
    Handler handler;

    /**
     * Records a sharp turn with the current time and, when a previous location exists, its course
     * and position; without one, only the time is stored. The entry is appended to the record's
     * JSON array and saved.
     */
    public void sharpTurn() {

        String jsonStr = currentRecord.getSharpTurns();
        TBLocationModel locationModel = new TBLocationModel();
        locationModel.setTime(TBUtil.getStringFromDate(new Date()));
        if(lastLocation!=null) {
            locationModel.setCourse(lastLocation.getCourse());
            locationModel.setLat(lastLocation.getLat());
            locationModel.setLng(lastLocation.getLng());
        }
        ArrayList<TBLocationModel> locationArray;
        if(jsonStr == null || jsonStr.isEmpty()) {
            locationArray = new ArrayList<>();
        } else {
            locationArray = new ArrayList<>(JSON.parseArray(jsonStr, TBLocationModel.class));
        }
        locationArray.add(locationModel);
        currentRecord.setSharpTurns(JSON.toJSONString( locationArray ));
        updateCurrentEntityTime();
    }
    /**
     * Uploads stored records that are not yet uploaded and have more than 60 s of driving time,
     * newest first. It skips the current record and any record that ended within the last 900000
     * ms (15 minutes).
     */
    public void uploadDrivingRecordIfNeed() {
        Log.i(TAG, "uploadDrivingRecordIfNeed");

        TBDBRecordDao recordDao = app.getTBDBRecordDao();
        Query<TBDBRecord> query = recordDao.queryBuilder().where(TBDBRecordDao.Properties.UploadedToServer.eq("0"))
                .where(TBDBRecordDao.Properties.DrivingTime.gt("60"))
                .orderDesc(TBDBRecordDao.Properties.StartDate).build();
        Log.i(TAG, "uploadDrivingRecordIfNeed" + query.list().size());



        for(int i=0; i < query.list().size();i++) {
            if(currentRecord != null) {
                if(query.list().get(i).getId().intValue() == currentRecord.getId().intValue()) {
                    Log.i(TAG, "current not upload");
                    continue;
                }
            }
            final TBDBRecord uploadingRecord = query.list().get(i);
            Log.i(TAG, "no longer than 15 mins not upload"+uploadingRecord.getEndDate()+ "gg" +(new Date().getTime() - uploadingRecord.getEndDate().getTime()));

            if(uploadingRecord.getEndDate() !=null && new Date().getTime() - uploadingRecord.getEndDate().getTime()  <= 15*60 * 1000) {
                Log.i(TAG, "no longer than 15 mins not upload");
                continue;
            }

            StringRequest request = TBWebApiManager.getInstance().
                    uploadRecord(TBUtil.getStringFromDate(uploadingRecord.getStartDate()),
                            TBUtil.getStringFromDate(uploadingRecord.getEndDate())
                            , uploadingRecord.getDistance(),
                            uploadingRecord.getDrivingTime(),
                            uploadingRecord.getRelyingDetail(),
                            uploadingRecord.getRelyingTime(),
                            uploadingRecord.getMassageDetail(),
                            uploadingRecord.getMassageTime(),
                            uploadingRecord.getLocations(),
                            uploadingRecord.getSharpTurns(),
                            uploadingRecord.getStartLocation(),
                            uploadingRecord.getEndLocation(), new TBWebApiManager.UploadRecordListener() {
                        // On success the record is marked uploaded and saved, so later calls skip
                        // it; on failure it stays at 0 and is retried on the next call.
                        @Override
                        public void onUploadRecordSucessed(TBWebParentResult result) {
                            uploadingRecord.setUploadedToServer(1);
                            recordDao.save(uploadingRecord);
                        }

                        @Override
                        public void onUploadRecordFailed() {

                        }
                    });
            Log.i(TAG, "upload record " + i);

            // The request runs asynchronously on the application's Volley queue, and the callbacks
            // above fire later.
            app.mQueue.add(request);

        }
    }

    /**
     * Deletes records with 60 s or less of driving time, newest first. The loop starts at index 1,
     * so the newest such record, which can be the one still being recorded, is kept.
     */
    public void removeBadRecord() {
        TBDBRecordDao recordDao = app.getTBDBRecordDao();
        Query<TBDBRecord> query = recordDao.queryBuilder()
                .where(TBDBRecordDao.Properties.DrivingTime.le("60"))
                .orderDesc(TBDBRecordDao.Properties.StartDate).build();

        List<TBDBRecord> badRecords = query.list();
        for(int i=1; i < badRecords.size();i++) {
            recordDao.delete(badRecords.get(i));
            Log.i(TAG, "removeBadRecord"+ i);

        }
    }
}
