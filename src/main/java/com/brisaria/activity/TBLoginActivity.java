/*
 * Signs a user in through WeChat, or as a guest when the server config allows it, then restores
 * that account's data from the server before opening the massage control screen. A saved profile
 * feeds loginBrisaRia, and a chain of Volley requests follows: login, profile, previous records,
 * pillow info, massage routines. Each step starts the next only from its success callback. Any
 * failure hides the loading dialog and ends the chain, so the user stays on this screen. The final
 * step writes the routine list to shared preferences, then starts TBMassageControlActivity and
 * finishes.
 */
package com.brisaria.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brisaria.R;
import com.brisaria.application.App;
import com.brisaria.database.TBDBRecord;
import com.brisaria.database.TBDBRecordDao;
import com.brisaria.massage.TBMassageAction;
import com.brisaria.massage.TBMassageActionList;
import com.brisaria.massage.TBMassageRoutineList;
import com.brisaria.object.TBWeChatProfile;
import com.brisaria.object.TBWebConfigResult;
import com.brisaria.object.TBWebLoginBrisariaResult;
import com.brisaria.object.TBWebMassageRoutineResult;
import com.brisaria.object.TBWebPillowInfoResult;
import com.brisaria.object.TBWebProfileResult;
import com.brisaria.object.TBWebRecord;
import com.brisaria.object.TBWebRecordResult;
import com.brisaria.pillow.TBPillow;
import com.brisaria.pillow.TBPillowManager;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;
import com.brisaria.util.AESCrypt;
import com.brisaria.util.TBUtil;
import com.brisaria.webapi.TBWebApiManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Date;
import java.util.Map;

import org.greenrobot.greendao.query.Query;

public class TBLoginActivity extends TBBaseActivity {

    /**
     * Starts WeChat authorization through Umeng; the result arrives in authListener.
     */
    Button mLoginButton;
    /**
     * Hidden in onCreate and shown only when the config response has getShowGuessLogin() equal to
     * 1, together with mGuestLoginImageView.
     */
    Button mGuestLoginButton;
    ImageView mGuestLoginImageView;
    /**
     * Built after the imported records are inserted and used only to log how many records the
     * table holds.
     */
    private Query<TBDBRecord> recordQuery;
    /**
     * Fetched from the App instance inside the records callback, just before the inserts.
     */
    private TBDBRecordDao recordDao;
    /**
     * Created in onCreate before any request is added; every request in the login chain and the
     * config request goes through it.
     */
    RequestQueue mQueue;
    /**
     * Builds one of four preset routines, each with four actions of duration 1, hold 0 and power
     * 0. Index 0, 1 and 2 pick their own sets, and any other value takes the last branch. For
     * example, index 1 gives the relax name with action codes 1, 0, 4, 10, and index 3 gives the
     * night name with 1, 11, 5, 8.
     */
    private TBMassageActionList getDefaultRoutines(int index) {
        TBMassageActionList routine = new TBMassageActionList();
        if(index == 0) {
            routine.setName(getString(R.string.default_diy_name));
            TBMassageAction action = new TBMassageAction();
            action.setMassageAction(2);
            action.setMassageDuration(1);
            action.setHold(0);
            action.setPower(0);
            routine.addAction(action);

            action = new TBMassageAction();
            action.setMassageAction(7);
            action.setMassageDuration(1);
            action.setHold(0);
            action.setPower(0);
            routine.addAction(action);

            action = new TBMassageAction();
            action.setMassageAction(5);
            action.setMassageDuration(1);
            action.setHold(0);
            action.setPower(0);
            routine.addAction(action);

            action = new TBMassageAction();
            action.setMassageAction(8);
            action.setMassageDuration(1);
            action.setHold(0);
            action.setPower(0);
            routine.addAction(action);
        }
        else if (index == 1){
            routine.setName(getString(R.string.relax_diy_name));
            TBMassageAction action = new TBMassageAction();
            action.setMassageAction(1);
            action.setMassageDuration(1);
            action.setHold(0);
            action.setPower(0);
            routine.addAction(action);

            action = new TBMassageAction();
            action.setMassageAction(0);
            action.setMassageDuration(1);
            action.setHold(0);
            action.setPower(0);
            routine.addAction(action);

            action = new TBMassageAction();
            action.setMassageAction(4);
            action.setMassageDuration(1);
            action.setHold(0);
            action.setPower(0);
            routine.addAction(action);

            action = new TBMassageAction();
            action.setMassageAction(10);
            action.setMassageDuration(1);
            action.setHold(0);
            action.setPower(0);
            routine.addAction(action);
        }
        else if(index == 2) {
            routine.setName(getString(R.string.morning_diy_name));
            TBMassageAction action = new TBMassageAction();
            action.setMassageAction(3);
            action.setMassageDuration(1);
            action.setHold(0);
            action.setPower(0);
            routine.addAction(action);

            action = new TBMassageAction();
            action.setMassageAction(6);
            action.setMassageDuration(1);
            action.setHold(0);
            action.setPower(0);
            routine.addAction(action);

            action = new TBMassageAction();
            action.setMassageAction(9);
            action.setMassageDuration(1);
            action.setHold(0);
            action.setPower(0);
            routine.addAction(action);

            action = new TBMassageAction();
            action.setMassageAction(7);
            action.setMassageDuration(1);
            action.setHold(0);
            action.setPower(0);
            routine.addAction(action);
        }
        else {
            routine.setName(getString(R.string.night_diy_name));
            TBMassageAction action = new TBMassageAction();
            action.setMassageAction(1);
            action.setMassageDuration(1);
            action.setHold(0);
            action.setPower(0);
            routine.addAction(action);

            action = new TBMassageAction();
            action.setMassageAction(11);
            action.setMassageDuration(1);
            action.setHold(0);
            action.setPower(0);
            routine.addAction(action);

            action = new TBMassageAction();
            action.setMassageAction(5);
            action.setMassageDuration(1);
            action.setHold(0);
            action.setPower(0);
            routine.addAction(action);

            action = new TBMassageAction();
            action.setMassageAction(8);
            action.setMassageDuration(1);
            action.setHold(0);
            action.setPower(0);
            routine.addAction(action);
        }
        return routine;
    }
    /**
     * Last step of the chain: saves the routine list under "DIY_LIST" and leaves this screen.
     */
    private void getMassageRoutine() {
        StringRequest stringRequest = TBWebApiManager.getInstance().getMassageRoutine(new TBWebApiManager.GetMassageRoutineListener() {
            @Override
            public void onGetMassageRoutineFailed() {
                Log.i(TAG, "onGetMassageRoutineFailed");
                hideLoadingDialog();
            }

            @Override
            public void onGetMassageRoutineSucessed(TBWebMassageRoutineResult result) {
                Log.i(TAG, "result " + result.getMassageRoutines());

                // The server sends the routines as a JSON string inside the result. A null parse
                // result is replaced with an empty list so the size check below can run.
                TBMassageRoutineList massageRoutineList = JSON.parseObject(result.getMassageRoutines(), TBMassageRoutineList.class);
                if(massageRoutineList == null) {
                    massageRoutineList = new TBMassageRoutineList();
                }
                // When the account has no custom routines, the four presets are added and the
                // seeded list is stored re-serialized. Otherwise the server string is stored
                // exactly as received.
                if(massageRoutineList.getCustomList() == null || massageRoutineList.getCustomList().size() == 0) {
                    massageRoutineList.addCustomList(getDefaultRoutines(0));
                    massageRoutineList.addCustomList(getDefaultRoutines(1));
                    massageRoutineList.addCustomList(getDefaultRoutines(2));
                    massageRoutineList.addCustomList(getDefaultRoutines(3));
                    TBSharedPreferenceManager.getInstance().write("DIY_LIST", JSON.toJSONString(massageRoutineList));
                }
                else {
                    TBSharedPreferenceManager.getInstance().write("DIY_LIST", result.getMassageRoutines());
                }
                // Finishing after startActivity removes this screen from the back stack, so Back
                // from the control screen does not return to login.
                hideLoadingDialog();
                Intent intent = new Intent(TBLoginActivity.this, TBMassageControlActivity.class);
                startActivity(intent);
                finish();
            }
        });
        mQueue.add(stringRequest);
    }
    /**
     * Restores up to two pillows from the server, then moves on to getMassageRoutine.
     */
    private void getPillowInfo() {
        StringRequest stringRequest = TBWebApiManager.getInstance().getPillowInfo(new TBWebApiManager.GetPillowInfoListener() {
            @Override
            public void onGetPillowInfoFailed() {
                Log.i(TAG, "onGetPillowInfoFailed");
                hideLoadingDialog();
            }

            @Override
            public void onGetPillowInfoSucessed(TBWebPillowInfoResult result) {
                // An empty main pillow ID means no main pillow is stored, and the main pillow
                // object is left untouched.
                if(result.getMainPillowID().length() != 0) {
                    // The pillow is marked WAITING_FOR_RESTORE rather than connected, because only
                    // its settings are known at this point.
                    TBPillowManager.getInstance().mainPillow.setState(TBPillow.WAITING_FOR_RESTORE);
                    TBPillowManager.getInstance().mainPillow.setPillowID(result.getMainPillowID());
                    // Only the value 1 enables the reminder; any other number disables it, and the
                    // same holds for auto massage.
                    TBPillowManager.getInstance().mainPillow.setIsReminderEnabled(result.getMainPillowReminder() == 1);
                    TBPillowManager.getInstance().mainPillow.setFm(result.getMainPillowFM());
                    TBPillowManager.getInstance().mainPillow.setSoundMode(result.getMainPillowSoundMode());
                    TBPillowManager.getInstance().mainPillow.setRestLevel(result.getMainPillowRestLevel());
                    TBPillowManager.getInstance().mainPillow.setIsAutoMassageEnabled(result.getMainPillowAutoMassage() == 1);
                    // Power-on massage, auto massage duration 5 and interval 30 are set locally
                    // every time, whatever the server holds.
                    TBPillowManager.getInstance().mainPillow.setIsPowerOnMassageEnabled(false);
                    TBPillowManager.getInstance().mainPillow.setAutoMassageDuration(5);
                    TBPillowManager.getInstance().mainPillow.setAutoMassageInterval(30);
                    TBPillowManager.getInstance().mainPillow.save();
                }
                // The second pillow copies only its ID, rest level and auto-massage flag from the
                // server. It gets no reminder, FM or sound mode.
                if(result.getSecondPillowID().length() != 0) {
                    TBPillowManager.getInstance().secondPillow.setState(TBPillow.WAITING_FOR_RESTORE);
                    TBPillowManager.getInstance().secondPillow.setPillowID(result.getSecondPillowID());
                    TBPillowManager.getInstance().secondPillow.setRestLevel(result.getSecondPillowRestLevel());
                    TBPillowManager.getInstance().secondPillow.setIsAutoMassageEnabled(result.getSecondPillowAutoMassage() == 1);
                    TBPillowManager.getInstance().secondPillow.setIsPowerOnMassageEnabled(false);
                    TBPillowManager.getInstance().secondPillow.setAutoMassageDuration(5);
                    TBPillowManager.getInstance().secondPillow.setAutoMassageInterval(30);
                    TBPillowManager.getInstance().secondPillow.save();
                }
                // Runs whether or not either pillow was restored.
                getMassageRoutine();
            }
        });
        mQueue.add(stringRequest);
    }

    /**
     * Copies the account's past records from the server into the local greenDAO table, then calls
     * getPillowInfo.
     */
    private void getPreviousRecord() {
        StringRequest stringRequest = TBWebApiManager.getInstance().getBrisaRiaPreviousRecord(new TBWebApiManager.BrisariaPreviousRecordListener() {
            @Override
            public void onBrisariaPreviousRecordFailed() {
                Log.i(TAG, "onBrisariaPreviousRecordFailed");
                hideLoadingDialog();
            }

            @Override
            public void onBrisariaPreviousRecordSuccessed(TBWebRecordResult result) {
                recordDao = ((App) getApplication()).getTBDBRecordDao();
                // Each server record becomes one local row. Dates are parsed from strings by
                // TBUtil, and list-like details, sharp turns and locations are stored as JSON
                // text.
                for(int i = 0 ; i < result.getRecordsList().size(); i ++ ) {
                    TBWebRecord webRecord = result.getRecordsList().get(i);
                    TBDBRecord dbRecord = new TBDBRecord();
                    Log.i(TAG, "webRecord.getStartDate()" + webRecord.getStartDate());
                    dbRecord.setStartDate(TBUtil.getDateFromString(webRecord.getStartDate()));
                    dbRecord.setEndDate(TBUtil.getDateFromString(webRecord.getEndDate()));
                    dbRecord.setDistance(webRecord.getDistance());
                    dbRecord.setDrivingTime(webRecord.getDrivingTime());
                    dbRecord.setRelyingTime(webRecord.getRelyingTime());
                    dbRecord.setRelyingDetail(JSON.toJSONString(webRecord.getRelyingDetail()));
                    dbRecord.setMassageTime(webRecord.getMassageTime());
                    dbRecord.setMassageDetail(JSON.toJSONString(webRecord.getMassageDetail()));
                    dbRecord.setHeatingTime(webRecord.getHeatingTime());
                    dbRecord.setHeatingDetail(JSON.toJSONString(webRecord.getHeatingDetail()));
                    dbRecord.setCallingTime(webRecord.getCallingTime());
                    dbRecord.setCallingDetail(JSON.toJSONString(webRecord.getCallingDetail()));
                    dbRecord.setSharpTurns(JSON.toJSONString(webRecord.getSharpTurns()));
                    dbRecord.setHighestSpeed(webRecord.getHighestSpeed());
                    dbRecord.setLocations(JSON.toJSONString(webRecord.getLocations()));
                    dbRecord.setStartLocation(webRecord.getStartLocation());
                    dbRecord.setEndLocation(webRecord.getEndLocation());
                    // Set to 1 because these rows came from the server.
                    dbRecord.setUploadedToServer(1);
                    // greenDAO assigns the row ID on insert, which is why the log line below can
                    // read it back.
                    recordDao.insert(dbRecord);
                    Log.d("DaoExample", "Inserted new note, ID: " + dbRecord.getId());
                }
                recordQuery = recordDao.queryBuilder()
                        .orderAsc(TBDBRecordDao.Properties.StartDate)
                        .build();
                Log.d("gg", "recordQuery size: " + recordQuery.list().size());
                getPillowInfo();
            }
        });
        mQueue.add(stringRequest);
    }

    /**
     * The profile response is only logged here, along with the joined-days count from TBUtil. The
     * chain then continues with getPreviousRecord.
     */
    private void getProfile() {
        StringRequest stringRequest = TBWebApiManager.getInstance().getBrisaRiaProfile(new TBWebApiManager.BrisariaProfileListener() {
            @Override
            public void onBrisariaProfileFailed() {
                Log.i(TAG, "onBrisariaProfileFailed");
                hideLoadingDialog();
            }

            @Override
            public void onBrisariaProfileSuccessed(TBWebProfileResult result) {
                Log.i(TAG, "sucess: " + result.getSuccess() + "date: " + result.getJoinDate());
                Log.i(TAG, "join date diff: " + TBUtil.getNumberOfJoinedDays());
                getPreviousRecord();
            }
        });
        mQueue.add(stringRequest);
    }

    /**
     * Reads back the profile saved by the WeChat or guest path, so one of those must have written
     * "WECHAT_PROFILE" first. The username is the unionid with "10" appended, AES-encoded with the
     * first key. The password is that username encoded again with the second key.
     */
    private void loginBrisaRia() {
        TBWeChatProfile profile = JSON.parseObject(TBSharedPreferenceManager.getInstance().read("WECHAT_PROFILE", ""), TBWeChatProfile.class);
        String username="", password="";
        Log.i(TAG, profile.getUnionid() + " " + profile.getName() + " " + profile.getIconUrl());
        try {
            // If encoding throws, username keeps its initial empty string, and the method still
            // goes on to build the password and send the request.
            username = AESCrypt.encode("AES_KEY_PLACEHOLDER", profile.getUnionid() + "10");
        }catch (Exception e) {
            Log.i("gg", e.toString());
            hideLoadingDialog();
        }
        try {
            password = AESCrypt.encode("AES_KEY_2_PLACEHOLDER", username);
        }catch (Exception e) {
            // falls back to the once-encoded value
            password = username;
            hideLoadingDialog();
        }

        // The request sends the plain unionid plus "10" as the identifier, together with the
        // derived password.
        StringRequest stringRequest = TBWebApiManager.getInstance().loginBrisaRia(profile.getUnionid() + "10", password, new TBWebApiManager.LoginBrisariaListener() {
            @Override
            public void onLoginBrisariaFailed() {
                Log.i(TAG, "onLoginBrisariaFailed");
                hideLoadingDialog();
            }

            @Override
            public void onLoginBrisariaSuccessed(TBWebLoginBrisariaResult result) {
                Log.i(TAG, "onLoginBrisariaSuccessed" + result.getSuccess());
                // Only a success value of 1 continues to getProfile; any other value hides the
                // dialog and stops here.
                if(result.getSuccess() == 1) {
                    getProfile();
                } else {
                    hideLoadingDialog();
                }
            }
        });
        mQueue.add(stringRequest);
    }


    /**
     * Passes the result to UMShareAPI, which needs it to deliver the WeChat authorization outcome
     * to authListener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Drives the WeChat path: onStart shows the loading dialog, and onComplete begins the login
     * chain. Error and cancel only hide the dialog.
     */
    UMAuthListener authListener = new UMAuthListener() {

        @Override
        public void onStart(SHARE_MEDIA platform) {
            showLoadingDialog();
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            Log.i(TAG, "onComplete");
            // Builds the profile from the "name", "iconurl" and "unionid" keys of the Umeng data
            // map. It is stored as JSON under "WECHAT_PROFILE" before loginBrisaRia reads it back.
            TBWeChatProfile profile = new TBWeChatProfile();
            profile.setName(data.get("name"));
            profile.setIconUrl(data.get("iconurl"));
            profile.setUnionid(data.get("unionid"));
            String profileString = JSON.toJSONString(profile);
            TBSharedPreferenceManager.getInstance().write("WECHAT_PROFILE", profileString);
            loginBrisaRia();
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            Log.i(TAG,"onError: " + t.getMessage());
            hideLoadingDialog();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            hideLoadingDialog();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first, so it already holds this screen's name for the log calls and the Umeng page
        // tracking in onResume and onPause.
        TAG = "TBLoginActivity";
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.hide();
        }
        // Status bar coloring needs API 21 or later. Translucency is cleared so the colored bar
        // background is drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorMainBlue));
        }
        // Must exist before the config request at the end of this method is queued.
        mQueue = Volley.newRequestQueue(this);
        setContentView(R.layout.activity_tblogin);
        mLoginButton = findViewById(R.id.login_btn);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks Umeng for the WeChat user info rather than just authorization, so
                // onComplete receives name, icon URL and unionid.
                UMShareAPI.get(TBLoginActivity.this).getPlatformInfo(TBLoginActivity.this, SHARE_MEDIA.WEIXIN, authListener);
            }
        });
        mGuestLoginImageView = findViewById(R.id.guest_ic);
        // Both guest views start hidden and become visible only from the config callback below.
        mGuestLoginImageView.setVisibility(View.GONE);
        mGuestLoginButton = findViewById(R.id.guest_login_btn);
        mGuestLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TBLoginActivity.this, R.style.MyDialogTheme);
                builder.setTitle(R.string.notice);
                builder.setMessage(R.string.guest_sign_in_desc);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the loading dialog directly, because this path does not go through
                        // authListener.onStart.
                        showLoadingDialog();

                        TBWeChatProfile profile = new TBWeChatProfile();
                        profile.setName(getString(R.string.guest));
                        profile.setIconUrl("");
                        // The guest unionid comes from the current date via TBUtil, so a guest
                        // sign-in at a different time produces a different identity.
                        profile.setUnionid(TBUtil.getStringFromDate(new Date()));
                        String profileString = JSON.toJSONString(profile);
                        TBSharedPreferenceManager.getInstance().write("WECHAT_PROFILE", profileString);
                        loginBrisaRia();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog. Because of setCancelable(false), back or an
                    // outside tap cannot dismiss it.
                    public void onClick(DialogInterface dialog, int which) {}
                });
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        mGuestLoginButton.setVisibility(View.GONE);

        // Runs on every launch. If it fails, nothing is shown to the user and the guest option
        // stays hidden.
        StringRequest stringRequest = TBWebApiManager.getInstance().getConfig(new TBWebApiManager.BrisariaConfigListener() {
            @Override
            public void onBrisariaConfigFailed() {
                Log.i(TAG, "onBrisariaConfigFailed");
            }

            @Override
            public void onBrisariaConfigSuccessed(TBWebConfigResult result) {
                Log.i(TAG, "onBrisariaConfigSuccessed" + result.getSuccess());
                // Only the value 1 reveals the guest login; any other value keeps it hidden.
                if(result.getShowGuessLogin() == 1) {
                    mGuestLoginButton.setVisibility(View.VISIBLE);
                    mGuestLoginImageView.setVisibility(View.VISIBLE);
                }
            }
        });
        mQueue.add(stringRequest);
        // Looked up after setContentView, because findViewById needs the inflated layout.
        mProgressBar = findViewById(R.id.login_progress);
    }
    /**
     * onPageEnd pairs with onPageStart in onResume, both keyed by TAG, so Umeng counts this
     * screen's visible time.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(TAG);
    }

    /**
     * Runs super.onDestroy before stopping the queue.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The screen's own request queue; its dispatcher threads end with the screen.
        mQueue.stop();
    }
}
