package com.brisaria.webapi;

import com.brisaria.TBTestBase;
import com.brisaria.database.TBDBRecord;
import com.brisaria.database.TBDBRecordDao;
import com.brisaria.object.TBWebLoginBrisariaResult;
import com.brisaria.object.TBWebPillowInfoResult;
import com.brisaria.object.TBWebRecord;
import com.brisaria.object.TBWebRecordResult;
import com.brisaria.record.TBInformationUpdater;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;

public class TBWebApiManagerTest extends TBTestBase {
    /** The server refuses /api calls without a token, and a refused login keeps the stored one. */
    @Test
    public void missingTokenFailsAndRefusedLoginKeepsTheStoredAccount() throws Exception {
        final String[] outcome = {null};
        app().mQueue.add(TBWebApiManager.getInstance().getPillowInfo(new TBWebApiManager.GetPillowInfoListener() {
            @Override
            public void onGetPillowInfoSucessed(TBWebPillowInfoResult result) {
                outcome[0] = "success";
            }

            @Override
            public void onGetPillowInfoFailed() {
                outcome[0] = "failed";
            }
        }));
        waitFor(() -> outcome[0] != null);
        assertEquals("failed", outcome[0]);

        signIn("carl");
        String token = TBSharedPreferenceManager.getInstance().read("TOKEN", "");
        final int[] success = {-1};
        app().mQueue.add(TBWebApiManager.getInstance().loginBrisaRia("carl", "wrong",
                new TBWebApiManager.LoginBrisariaListener() {
                    @Override
                    public void onLoginBrisariaSuccessed(TBWebLoginBrisariaResult result) {
                        success[0] = result.getSuccess();
                    }

                    @Override
                    public void onLoginBrisariaFailed() {
                    }
                }));
        waitFor(() -> success[0] != -1);
        assertEquals(0, success[0]);
        assertEquals(token, TBSharedPreferenceManager.getInstance().read("TOKEN", ""));
        assertEquals("password", TBSharedPreferenceManager.getInstance().read("PASSWORD", ""));
    }

    /**
     * A finished record goes up through TBInformationUpdater: refused without a token it stays for
     * the next try; signed in, the server takes it (its salt matches) with the blank fields filled.
     */
    @Test
    public void recordUploadIsRetriedUntilTheServerTakesIt() throws Exception {
        TBDBRecordDao dao = app().getTBDBRecordDao();
        TBDBRecord record = new TBDBRecord();
        record.setStartDate(new Date(System.currentTimeMillis() - 7200000));
        record.setEndDate(new Date(System.currentTimeMillis() - 3600000));
        record.setDrivingTime(3600);
        record.setDistance(52000);
        dao.insert(record);
        final int[] finished = {0};
        app().mQueue.addRequestFinishedListener(request -> finished[0]++);

        TBInformationUpdater.getInstance().uploadDrivingRecordIfNeed();
        waitFor(() -> finished[0] == 1);
        assertEquals(0, dao.load(record.getId()).getUploadedToServer());

        signIn("dora");
        TBInformationUpdater.getInstance().uploadDrivingRecordIfNeed();
        waitFor(() -> dao.load(record.getId()).getUploadedToServer() == 1);

        final TBWebRecordResult[] onServer = {null};
        app().mQueue.add(TBWebApiManager.getInstance().getBrisaRiaPreviousRecord(
                new TBWebApiManager.BrisariaPreviousRecordListener() {
                    @Override
                    public void onBrisariaPreviousRecordSuccessed(TBWebRecordResult result) {
                        onServer[0] = result;
                    }

                    @Override
                    public void onBrisariaPreviousRecordFailed() {
                    }
                }));
        waitFor(() -> onServer[0] != null);
        assertEquals(1, onServer[0].getRecordsList().size());
        TBWebRecord uploaded = onServer[0].getRecordsList().get(0);
        assertEquals(52000, uploaded.getDistance());
        assertEquals(3600, uploaded.getDrivingTime());
        assertEquals("CANNOT_OBTAIN", uploaded.getStartLocation());
        assertEquals(0, uploaded.getLocations().size());
    }
}
