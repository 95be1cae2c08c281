/*
 * Launches MainActivity with no registration, drains the main looper and checks the register
 * screen: the terms box, phone and code fields and next button must each exist and be shown.
 * Unlike the other tests, it does not extend AppTest.
 */
package com.seldelio.dapirpi;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsToTheRegisterScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.register_terms_cb, R.id.register_phone_ed, R.id.register_auth_code_ed, R.id.register_next_btn}) {
            View view = activity.findViewById(id);
            assertTrue(view != null && view.isShown());
        }
    }
}
