package org.telbelor.greenpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startShowsPanelsAndStartsService() {
        GreenPowerActivity activity = Robolectric.buildActivity(GreenPowerActivity.class).setup().get();
        TextView wifi = (TextView) activity.findViewById(R.id.info_wifi);
        assertEquals(activity.getString(R.string.wifi_value_managed), wifi.getText().toString());
        Intent started = shadowOf(activity).getNextStartedService();
        assertNotNull(started);
        assertEquals(GreenPowerService.class.getName(), started.getComponent().getClassName());
    }
}
