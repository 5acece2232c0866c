/*
 * Builds a StatusLayout from a StatusLayoutManager given a content layout, a loading layout and an
 * empty stub. It checks that three children are added, with the inflated content layout at index 0
 * and the given stub itself at index 2.
 */
package com.vise.xsnow.ui.status;

import static org.junit.Assert.assertEquals;

import android.view.ViewStub;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatusLayoutTest {

    @Test
    public void holdsTheViewOfEachConfiguredStatus() {
        StatusLayout layout = new StatusLayout(RuntimeEnvironment.getApplication());
        ViewStub empty = new ViewStub(RuntimeEnvironment.getApplication());
        layout.setStatusLayoutManager(new StatusLayoutManager(RuntimeEnvironment.getApplication())
                .setContentLayoutId(android.R.layout.simple_list_item_1)
                .setLoadingLayoutId(android.R.layout.simple_list_item_2)
                .setEmptyStub(empty));

        assertEquals(3, layout.getChildCount());
        assertEquals(TextView.class, layout.getChildAt(0).getClass());
        assertEquals(empty, layout.getChildAt(2));
    }
}
