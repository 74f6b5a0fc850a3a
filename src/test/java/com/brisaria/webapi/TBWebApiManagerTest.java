/*
 * Runs TBWebApiManager requests through the app's Volley queue and checks which listener method
 * fires. Results arrive on callbacks, so one-element arrays carry them out and waitFor polls until
 * they change. The second test skips the network and hands bodies straight to the request.
 */
package com.brisaria.webapi;

import com.android.volley.toolbox.StringRequest;
import com.brisaria.TBTestBase;
import com.brisaria.object.TBWebLoginBrisariaResult;
import com.brisaria.object.TBWebPillowInfoResult;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TBWebApiManagerTest extends TBTestBase {
    /** The server refuses /api calls without a token, a refused login keeps the stored one, no password is stored. */
    @Test
    public void missingTokenFailsAndRefusedLoginKeepsTheStoredAccount() throws Exception {
        // The holder stays null until either callback runs, which is the condition waitFor waits
        // on.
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

        // The token that signIn leaves in the preferences is read here so it can be compared after
        // the refused login.
        signIn("carl");
        String token = TBSharedPreferenceManager.getInstance().read("TOKEN", "");
        final int[] success = {-1};
        // A wrong password still reaches onLoginBrisariaSuccessed, with getSuccess returning 0.
        // The failed callback does nothing, so if it fired instead, the wait would never see a
        // change.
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
        assertEquals("", TBSharedPreferenceManager.getInstance().read("PASSWORD", ""));
    }

    /** An empty or non-JSON answer is a failed call, not a crash. */
    @Test
    public void unreadableAnswerFails() {
        // The empty body and the plain-text error page both fail to read as JSON.
        for (String body : new String[]{"", "Bad Gateway"}) {
            final boolean[] failed = {false};
            StringRequest request = TBWebApiManager.getInstance().loginBrisaRia("carl", "password",
                    new TBWebApiManager.LoginBrisariaListener() {
                        @Override
                        public void onLoginBrisariaSuccessed(TBWebLoginBrisariaResult result) {
                        }

                        @Override
                        public void onLoginBrisariaFailed() {
                            failed[0] = true;
                        }
                    });
            // deliverResponse is protected in Volley's StringRequest, so reflection calls it to
            // hand over the body as if the server had answered, with no queue or network.
            ReflectionHelpers.callInstanceMethod(StringRequest.class, request, "deliverResponse",
                    ClassParameter.from(String.class, body));
            // The body is the assertion message, so a failure names which input did not reach
            // onLoginBrisariaFailed.
            assertTrue(body, failed[0]);
        }
    }
}
