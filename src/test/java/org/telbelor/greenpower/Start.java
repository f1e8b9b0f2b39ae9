/*
 * Runs the app under Robolectric with native graphics: builds the activity, hands each service
 * start it asked for to one GreenPowerService, then prints every info panel's text and draws the
 * window into a PNG.
 */
package org.telbelor.greenpower;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The host's part: starts the app as a device would and shows its info screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        GreenPowerActivity activity = Robolectric.buildActivity(GreenPowerActivity.class).setup().get();
        Service service = null;
        Intent intent;
        // Takes at most 20 queued starts; the first intent creates the service, and every start,
        // the first included, goes to that one instance with ids 1, 2, 3 and on.
        for (int id = 1; id <= 20 && (intent = shadowOf(activity).getNextStartedService()) != null; id++) {
            if (service == null) {
                service = Robolectric.buildService(GreenPowerService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, id);
        }
        Thread.sleep(500);
        // After the half-second wait, runs the tasks posted to the main looper so the panels hold
        // what has been posted by then.
        ShadowLooper.idleMainLooper();
        int[] panels = { R.id.info_service_status, R.id.info_battery_value, R.id.info_wifi, R.id.info_mobiledata,
            R.id.info_bluetooth, R.id.info_gps, R.id.info_apps, R.id.info_sync, R.id.info_traffic,
            R.id.panel_day_info, R.id.panel_night_info };
        for (int id : panels) {
            TextView panel = (TextView) activity.findViewById(id);
            // Newlines become spaces so each panel prints on one line.
            System.out.println(panel.getText().toString().replace('\n', ' '));
        }
        View root = activity.getWindow().getDecorView();
        // Lays out at exactly 480 by 800 to match the bitmap; the target folder must already exist
        // or the stream throws.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
