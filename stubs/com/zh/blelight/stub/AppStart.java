// The host's part of the README's start command, not app code: it starts the app under
// Robolectric as Android would, hands two stand-in lights to the scan, prints what MainActivity
// shows once both are connected, and saves a screenshot to target/start.png.
package com.zh.blelight.stub;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.qc.xq.R;
import com.zh.blelight.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLight.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity main = Host.start().get();
        Host.light(Host.DREAM_MAC, "Dream Car");
        Host.light(Host.CAR_MAC, "Car Light");

        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        ListView list = main.lv_devices;
        System.out.println("MainActivity shows " + list.getChildCount() + " lights:");
        int connected = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String state = ((TextView) row.findViewById(R.id.tv_state)).getText().toString();
            System.out.println("  " + ((TextView) row.findViewById(R.id.tv_name)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.tv_mac)).getText()
                    + "  " + state
                    + "  " + (((CheckBox) row.findViewById(R.id.cb_control)).isChecked() ? "[x] controlled" : "[ ]"));
            if (state.equals(main.getString(R.string.connected))) {
                connected++;
            }
        }
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        FileOutputStream out = new FileOutputStream("target/start.png");
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/start.png");
        assertEquals(2, connected);
    }
}
