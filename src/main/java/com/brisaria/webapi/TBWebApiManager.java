/*
 * Builds Volley string requests for a REST backend, one factory method per endpoint, each paired
 * with a listener interface that gets either a parsed result object or a bare failure call. Each
 * success handler runs the body through parse, so a body that fails to parse is reported the same
 * way as a network error. Login stores the token in shared preferences, and most other requests
 * read it back into an x-access-token header when Volley asks for headers, so they only
 * authenticate after a login has stored it. The methods only build requests; the caller must add
 * each one to a request queue before anything is sent.
 */
package com.brisaria.webapi;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.brisaria.object.TBWebConfigResult;
import com.brisaria.object.TBWebLoginBrisariaResult;
import com.brisaria.object.TBWebMassageRoutineResult;
import com.brisaria.object.TBWebParentResult;
import com.brisaria.object.TBWebPillowInfoResult;
import com.brisaria.object.TBWebProfileResult;
import com.brisaria.object.TBWebRecordResult;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;
import com.brisaria.util.TBUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TBWebApiManager {
    /**
     * Base address for every endpoint, read once at class load from the system property
     * brisaria.domain, with a built-in default. Paths are appended directly, so a trailing slash
     * here would give a double slash in each URL.
     */
    private static String TBENVIROMENT_DOMAIN = System.getProperty("brisaria.domain", "http://203.0.113.10:8080");

    private final String TAG = "TBWebApiManager";
    /**
     * Created eagerly; the class keeps no mutable instance state, so the single instance only
     * groups the factory methods.
     */
    private static TBWebApiManager instance = new TBWebApiManager();

    private TBWebApiManager() {

    }

    public static TBWebApiManager getInstance() {
        return instance;
    }

    /**
     * The body as the given result, or null when it is empty or not JSON; the callers then report
     * the request as failed.
     */
    private static <T> T parse(String response, Class<T> type) {
        // Only JSONException is caught; any other exception thrown while parsing propagates out of
        // the response callback.
        try {
            return JSON.parseObject(response, type);
        } catch (JSONException e) {
            return null;
        }
    }

    public interface LoginBrisariaListener {
        void onLoginBrisariaSuccessed(TBWebLoginBrisariaResult result);

        void onLoginBrisariaFailed();
    }

    /**
     * POSTs account and password as form fields. The success callback also fires when the body's
     * success flag is not 1, so the listener must check result.getSuccess() to tell a rejected
     * login from an accepted one.
     */
    public StringRequest loginBrisaRia(final String account, final String password, final LoginBrisariaListener listener) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                TBENVIROMENT_DOMAIN + "/auth/login",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        TBWebLoginBrisariaResult result = parse(response, TBWebLoginBrisariaResult.class);
                        if (result == null) {
                            listener.onLoginBrisariaFailed();
                            return;
                        }
                        if (result.getSuccess() == 1) {
                            // These writes run before the listener, so code in
                            // onLoginBrisariaSuccessed can already rely on the stored TOKEN and
                            // USER_ID for the next requests. LAST_LOGIN holds the current time
                            // formatted by TBUtil.getStringFromDate.
                            TBSharedPreferenceManager.getInstance().write("ACCOUNT", account);
                            TBSharedPreferenceManager.getInstance().write("TOKEN", result.getToken());
                            TBSharedPreferenceManager.getInstance().write("USER_ID", result.getUserid());
                            TBSharedPreferenceManager.getInstance()
                                    .write("LAST_LOGIN", TBUtil.getStringFromDate(new Date()));
                        }
                        listener.onLoginBrisariaSuccessed(result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onLoginBrisariaFailed();
                    }
                }) {

            //      设置参数:
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when it builds the POST body and form-encodes the map, using
                // the account and password captured when the request was created.
                Map<String, String> map = new HashMap<>();
                map.put("account", account);
                map.put("password", password);
                return map;
            }
        };
        return stringRequest;
    }

    public interface BrisariaPreviousRecordListener {
        void onBrisariaPreviousRecordSuccessed(TBWebRecordResult result);

        void onBrisariaPreviousRecordFailed();
    }

    /**
     * GETs the stored driving records with the token header. Any body that parses goes to the
     * success callback; this method checks no success flag.
     */
    public StringRequest getBrisaRiaPreviousRecord(final BrisariaPreviousRecordListener listener) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                TBENVIROMENT_DOMAIN + "/api/drivingRecord/drivingRecord",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("ggggggggg", response);
                        TBWebRecordResult result = parse(response, TBWebRecordResult.class);
                        if (result == null) {
                            listener.onBrisariaPreviousRecordFailed();
                            return;
                        }
                        listener.onBrisariaPreviousRecordSuccessed(result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onBrisariaPreviousRecordFailed();
                    }
                }) {

            // 请求头设置:
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerMap = new HashMap<>();
                // The token is read when Volley sends the request, not when the request is built,
                // so a request created before login picks up a token stored later.
                headerMap.put("x-access-token", TBSharedPreferenceManager.getInstance().read("TOKEN", ""));
                return headerMap;
            }
        };
        return stringRequest;
    }

    public interface BrisariaConfigListener {
        void onBrisariaConfigSuccessed(TBWebConfigResult result);

        void onBrisariaConfigFailed();
    }

    /**
     * GETs the app configuration without a token header, so it can run before login.
     */
    public StringRequest getConfig(final BrisariaConfigListener listener) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                TBENVIROMENT_DOMAIN + "/auth/config",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("gg", "response: " + response);
                        TBWebConfigResult result = parse(response, TBWebConfigResult.class);
                        if (result == null) {
                            listener.onBrisariaConfigFailed();
                            return;
                        }
                        // The two flags are stored only when success is 1, so a failed config
                        // leaves any earlier stored values in place; the listener is called in
                        // both cases.
                        if (result.getSuccess() == 1) {
                            TBSharedPreferenceManager.getInstance().write("SHOW_GUEST_LOGIN", result.getShowGuessLogin());
                            TBSharedPreferenceManager.getInstance().write("SHOW_DRIVING_RECORD", result.getShowDrivingRecord());
                        }
                        listener.onBrisariaConfigSuccessed(result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onBrisariaConfigFailed();
                    }
                }) {

            //      设置参数:
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                return map;
            }
        };
        return stringRequest;
    }

    public interface GetPillowInfoListener {
        void onGetPillowInfoSucessed(TBWebPillowInfoResult result);

        void onGetPillowInfoFailed();
    }

    /**
     * GETs the user's pillow settings with the token header and passes any parsed body to the
     * success callback without checking a result flag.
     */
    public StringRequest getPillowInfo(final GetPillowInfoListener listener) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                TBENVIROMENT_DOMAIN + "/api/pillow/myPillow",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "getPillowInfo response: " + response);
                        TBWebPillowInfoResult result = parse(response, TBWebPillowInfoResult.class);
                        if (result == null) {
                            listener.onGetPillowInfoFailed();
                            return;
                        }
                        listener.onGetPillowInfoSucessed(result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onGetPillowInfoFailed();
                    }
                }) {

            // 请求头设置:
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("x-access-token", TBSharedPreferenceManager.getInstance().read("TOKEN", ""));
                return headerMap;
            }
        };
        return stringRequest;
    }

    public interface SetPillowInfoListener {
        void onSetPillowInfoSucessed(TBWebParentResult result);

        void onSetPillowInfoFailed();
    }

    /**
     * POSTs pillow settings to the same path that getPillowInfo reads from. The form fields depend
     * on pillowIndex, so some arguments are not sent for some indexes.
     */
    public StringRequest setPillowInfo(final String pillowID, final int pillowReminder, final int pillowRestLevel, final int pillowSoundMode, final int pillowFM, final int pillowIsEng, final int pillowAutoMassage, final int pillowIndex, final SetPillowInfoListener listener) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                TBENVIROMENT_DOMAIN + "/api/pillow/myPillow",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("gg", "response: " + response);
                        TBWebParentResult result = parse(response, TBWebParentResult.class);
                        if (result == null) {
                            listener.onSetPillowInfoFailed();
                            return;
                        }
                        listener.onSetPillowInfoSucessed(result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onSetPillowInfoFailed();
                    }
                }) {

            // 请求头设置:
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("x-access-token", TBSharedPreferenceManager.getInstance().read("TOKEN", ""));
                return headerMap;
            }

            //      设置参数:
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> map = new HashMap<>();
                // Index 0 sends all eight fields. Any other index sends five and leaves out
                // reminder, FM and sound mode: pillowIndex 2 sends only pillowIndex, pillowID,
                // pillowIsEng, pillowRestLevel and pillowAutoMassage.
                if (pillowIndex == 0) {
                    // Integers become decimal text through string concatenation, since form values
                    // must be strings.
                    map.put("pillowIndex", "" + pillowIndex);
                    map.put("pillowID", pillowID);
                    map.put("pillowReminder", "" + pillowReminder);
                    map.put("pillowFM", "" + pillowFM);
                    map.put("pillowSoundMode", "" + pillowSoundMode);
                    map.put("pillowIsEng", "" + pillowIsEng);
                    map.put("pillowRestLevel", "" + pillowRestLevel);
                    map.put("pillowAutoMassage", "" + pillowAutoMassage);
                } else {
                    map.put("pillowIndex", "" + pillowIndex);
                    map.put("pillowID", pillowID);
                    map.put("pillowIsEng", "" + pillowIsEng);
                    map.put("pillowRestLevel", "" + pillowRestLevel);
                    map.put("pillowAutoMassage", "" + pillowAutoMassage);
                }
                return map;
            }
        };
        return stringRequest;
    }

    public interface GetMassageRoutineListener {
        void onGetMassageRoutineSucessed(TBWebMassageRoutineResult result);

        void onGetMassageRoutineFailed();
    }

    /**
     * GETs the stored massage routines with the token header; the body is passed on as parsed,
     * with no flag check here.
     */
    public StringRequest getMassageRoutine(final GetMassageRoutineListener listener) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                TBENVIROMENT_DOMAIN + "/api/pillow/massageRoutines",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "getMassageRoutine response: " + response);
                        TBWebMassageRoutineResult result = parse(response, TBWebMassageRoutineResult.class);
                        if (result == null) {
                            listener.onGetMassageRoutineFailed();
                            return;
                        }
                        listener.onGetMassageRoutineSucessed(result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onGetMassageRoutineFailed();
                    }
                }) {

            // 请求头设置:
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("x-access-token", TBSharedPreferenceManager.getInstance().read("TOKEN", ""));
                return headerMap;
            }
        };
        return stringRequest;
    }

    public interface SetMassageRoutineListener {
        void onSetMassageRoutineSucessed(TBWebParentResult result);

        void onSetMassageRoutineFailed();
    }

    /**
     * POSTs the routines as one form field, passing through whatever text the caller has already
     * built.
     */
    public StringRequest setMassageRoutine(final String massageRoutines, final SetMassageRoutineListener listener) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                TBENVIROMENT_DOMAIN + "/api/pillow/massageRoutines",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "setMassageRoutine: " + response);
                        TBWebParentResult result = parse(response, TBWebParentResult.class);
                        if (result == null) {
                            listener.onSetMassageRoutineFailed();
                            return;
                        }
                        listener.onSetMassageRoutineSucessed(result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onSetMassageRoutineFailed();
                    }
                }) {

            // 请求头设置:
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("x-access-token", TBSharedPreferenceManager.getInstance().read("TOKEN", ""));
                return headerMap;
            }

            //      设置参数:
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // Concatenating with an empty string sends the text null when massageRoutines is
                // null, rather than throwing.
                map.put("massageRoutines", massageRoutines + "");
                return map;
            }
        };
        return stringRequest;
    }


    public interface UploadRecordListener {
        void onUploadRecordSucessed(TBWebParentResult result);

        void onUploadRecordFailed();
    }


    /**
     * POSTs one finished driving record. The caller passes dates and the detail, location and turn
     * lists as prepared strings, and numbers as ints that are sent as decimal text. The listener
     * gets a TBWebParentResult for any body that parses.
     */
    public StringRequest uploadRecord(final String startDate, final String endDate,
                                      final int distance, final int drivingTime,
                                      final String relyingDetail, final int relyingTime,
                                      final String massageDetail, final int massageTime,
                                      final String locations, final String sharpTurns, final String startLocation, final String endLocation,
                                      final UploadRecordListener listener) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                TBENVIROMENT_DOMAIN + "/api/drivingRecord/drivingRecord",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "uploadRecord: " + response);
                        TBWebParentResult result = parse(response, TBWebParentResult.class);
                        if (result == null) {
                            listener.onUploadRecordFailed();
                            return;
                        }
                        listener.onUploadRecordSucessed(result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onUploadRecordFailed();
                    }
                }) {

            // 请求头设置:
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("x-access-token", TBSharedPreferenceManager.getInstance().read("TOKEN", ""));
                return headerMap;
            }

            //      设置参数:
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("startDate", startDate);
                map.put("endDate", endDate);
                map.put("distance", "" + distance);
                map.put("drivingTime", "" + drivingTime);
                // Missing or empty list fields are replaced by [], so none of these fields is sent
                // blank.
                map.put("relyingDetail", (relyingDetail == null || relyingDetail.isEmpty()) ? "[]" : relyingDetail);
                map.put("relyingTime", "" + relyingTime);
                map.put("massageDetail", (massageDetail == null || massageDetail.isEmpty()) ? "[]" : massageDetail);
                map.put("massageTime", "" + massageTime);
                // The heating, calling and highest-speed fields are fixed values here and do not
                // depend on any argument.
                map.put("heatingDetail", "[]");
                map.put("heatingTime", "0");
                map.put("callingDetail", "[]");
                map.put("callingTime", "0");
                map.put("highestSpeed", "0");
                map.put("locations", (locations == null || locations.isEmpty()) ? "[]" : locations);
                map.put("sharpTurns", (sharpTurns == null || sharpTurns.isEmpty()) ? "[]" : sharpTurns);
                // A missing start or end location is sent as the marker CANNOT_OBTAIN instead of
                // an empty value.
                map.put("startLocation", (startLocation == null || startLocation.isEmpty()) ? "CANNOT_OBTAIN" : startLocation);
                map.put("endLocation", (endLocation == null || endLocation.isEmpty()) ? "CANNOT_OBTAIN" : endLocation);
                // Derived from drivingTime and distance in int arithmetic, which wraps on
                // overflow: drivingTime 3600 and distance 12000 give 3600 + 12000 - 1235 + 9877 =
                // 24242.
                map.put("salt", (drivingTime + distance - 1235 + 9877) + "");
                Log.i(TAG, "map: " + map.toString());
                return map;
            }
        };
        return stringRequest;
    }

    public interface BrisariaProfileListener {
        void onBrisariaProfileSuccessed(TBWebProfileResult brisariaProfileResult);

        void onBrisariaProfileFailed();
    }

    /**
     * GETs the user's profile detail with the token header. This endpoint's result uses errCode,
     * where 0 means success, instead of the success flag the other results use.
     */
    public StringRequest getBrisaRiaProfile(final BrisariaProfileListener listener) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, TBENVIROMENT_DOMAIN + "/api/friend/friendDetail",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        TBWebProfileResult result = parse(response, TBWebProfileResult.class);
                        if (result == null) {
                            listener.onBrisariaProfileFailed();
                            return;
                        }
                        int errCode = result.getErrCode();
                        // JOIN_DATE is stored only when errCode is 0, but the success callback
                        // runs for every body that parses, so the listener must check getErrCode()
                        // itself.
                        if (errCode == 0) {
                            Log.i(TAG, "result.getJoinDate()" + result.getJoinDate());
                            TBSharedPreferenceManager.getInstance().write("JOIN_DATE", result.getJoinDate());
                        }
                        listener.onBrisariaProfileSuccessed(result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onBrisariaProfileFailed();
                    }
                }) {

            // 请求头设置:
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("x-access-token", TBSharedPreferenceManager.getInstance().read("TOKEN", ""));
                return headerMap;
            }
        };
        return stringRequest;
    }

}
