/*
 * Checks the preference helpers: the stored location starts at the Global defaults and round-trips
 * a fix, a coordinate that cannot be parsed reads back as latitude zero, and a list is stored as a
 * JSON array string. Also checks that the permission result check fails as soon as any entry is
 * not granted.
 */
package com.meituan.mobike.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MobikeUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storesALocationAndAListAndReadsThemBack() {
        assertEquals(Global.DEFAULT_LATITUDE, SpUtils.getLocation(context).getLatitude(), 0);

        Location fix = new Location("gps");
        fix.setLatitude(40.8);
        fix.setLongitude(111.7);
        SpUtils.setLocation(context, fix);
        assertEquals(40.8, SpUtils.getLocation(context).getLatitude(), 0);
        assertEquals(111.7, SpUtils.getLocation(context).getLongitude(), 0);

        SpUtils.putList(context, "bikes", Arrays.asList("A1", "B2"));
        assertEquals("[\"A1\",\"B2\"]", SpUtils.getKeyString(context, "bikes", null));
    }

    @Test
    public void anUnparseableStoredCoordinateLeavesZero() {
        // The string overload stores raw text, so "x" reaches the parser and the latitude comes
        // back 0.
        SpUtils.setLocation(context, "x", "111.7");
        assertEquals(0, SpUtils.getLocation(context).getLatitude(), 0);
    }

    @Test
    public void verfyResultFailsOnAnyRefusal() {
        // 0 is PackageManager.PERMISSION_GRANTED and -1 PERMISSION_DENIED.
        assertTrue(PermissionUtil.verfyResult(new int[]{0, 0}));
        assertFalse(PermissionUtil.verfyResult(new int[]{0, -1}));
    }
}
