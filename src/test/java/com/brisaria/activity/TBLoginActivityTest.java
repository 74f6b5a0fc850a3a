package com.brisaria.activity;

import android.view.View;

import com.brisaria.R;
import com.brisaria.TBTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class TBLoginActivityTest extends TBTestBase {
    @Test
    public void startShowsGuestButtonOnlyWhenServerSaysSo() throws Exception {
        server.setShowGuessLogin(0);
        TBLoginActivity hidden = Robolectric.setupActivity(TBLoginActivity.class);
        settle();
        assertEquals(View.GONE, hidden.findViewById(R.id.guest_login_btn).getVisibility());
        server.setShowGuessLogin(1);
        TBLoginActivity shown = Robolectric.setupActivity(TBLoginActivity.class);
        View shownButton = shown.findViewById(R.id.guest_login_btn);
        waitFor(() -> shownButton.getVisibility() == View.VISIBLE);
    }
}
