/*
 * Tests that TBRecordHelper.getMissingLocationStringIfNeed fills missing start and end place names
 * of stored records from a geocoder answer. The work finishes in the background, so each test
 * polls with waitFor. Each test first puts a Robolectric-shadowed Geocoder on the helper singleton
 * and inserts records through the app's DAO. It then triggers the helper and checks the inserted
 * objects themselves.
 */
package com.brisaria.record;

import android.location.Address;
import android.location.Geocoder;

import com.brisaria.TBTestBase;
import com.brisaria.database.TBDBRecord;

import org.junit.Test;

import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class TBRecordHelperTest extends TBTestBase {

    private static final String TWO_POINTS = "[{\"lat\":31.23,\"lng\":121.47},{\"lat\":31.24,\"lng\":121.48}]";

    /**
     * Both dates are set to now, so records differ only in their points and place names; the
     * record is inserted before it is returned.
     */
    private static TBDBRecord stored(String locations, String start, String end) {
        TBDBRecord r = new TBDBRecord();
        r.setStartDate(new Date());
        r.setEndDate(new Date());
        r.setLocations(locations);
        r.setStartLocation(start);
        r.setEndLocation(end);
        app().getTBDBRecordDao().insert(r);
        return r;
    }

    /** The helper's geocoder, made afresh for this test's app, answering with the given address. */
    private static Geocoder geocoderAnswering(String subLocality, String subAdminArea, String street) {
        Geocoder geocoder = new Geocoder(app());
        TBRecordHelper.getInstance().geocoder = geocoder;
        // When all three parts are null, the geocoder finds nothing and returns an empty list,
        // which the second test expects to become CANNOT_OBTAIN.
        if (subLocality == null && subAdminArea == null && street == null) {
            shadowOf(geocoder).setFromLocation(Collections.emptyList());
        } else {
            Address address = new Address(Locale.CHINA);
            address.setSubLocality(subLocality);
            address.setSubAdminArea(subAdminArea);
            address.setThoroughfare(street);
            shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
        }
        return geocoder;
    }

    @Test
    public void homeResumeFillsMissingAddressesFromStoredPoints() throws Exception {
        geocoderAnswering("Xuhui", null, "Hengshan Rd");
        // Null and empty names both count as missing. OBTAINING, below, is looked up again, while
        // a set name such as Jing'an is kept.
        TBDBRecord missing = stored(TWO_POINTS, null, "");
        TBDBRecord obtaining = stored(TWO_POINTS, "OBTAINING", "Jing'an");
        // A record with no stored points has nothing to look up, so its start name must stay null.
        TBDBRecord noPoints = stored(null, null, null);
        TBRecordHelper.getInstance().getMissingLocationStringIfNeed(app());
        // The expected name is the sub-locality joined to the street with no separator: Xuhui plus
        // Hengshan Rd.
        waitFor(() -> "XuhuiHengshan Rd".equals(obtaining.getStartLocation()));
        waitFor(() -> "XuhuiHengshan Rd".equals(missing.getEndLocation()));
        assertEquals("XuhuiHengshan Rd", missing.getStartLocation());
        assertEquals("Jing'an", obtaining.getEndLocation());
        assertNull(noPoints.getStartLocation());
    }

    @Test
    public void addressFallsBackToTheAreaOrCannotObtain() throws Exception {
        TBDBRecord record = stored(TWO_POINTS, null, null);
        // With no sub-locality and no street, the name falls back to the sub-admin area alone.
        geocoderAnswering(null, "Pudong", null);
        TBRecordHelper.getInstance().getMissingLocationStringIfNeed(app());
        waitFor(() -> "Pudong".equals(record.getEndLocation()));
        assertEquals("Pudong", record.getStartLocation());

        // Only the start is cleared and saved back, so the second pass must fill that field and
        // leave the end as Pudong.
        record.setStartLocation("");
        app().getTBDBRecordDao().update(record);
        geocoderAnswering(null, null, null);
        TBRecordHelper.getInstance().getMissingLocationStringIfNeed(app());
        waitFor(() -> "CANNOT_OBTAIN".equals(record.getStartLocation()));
        assertEquals("Pudong", record.getEndLocation());
    }
}
