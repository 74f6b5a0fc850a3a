package com.brisaria.webapi;

import com.brisaria.TBTestBase;
import com.brisaria.object.TBWebLoginBrisariaResult;
import com.brisaria.object.TBWebPillowInfoResult;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;

import org.junit.Test;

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
}
