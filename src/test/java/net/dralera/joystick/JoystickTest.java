package net.dralera.joystick;

import static net.dralera.joystick.util.MockLocationSetting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.dralera.joystick.ui.DirectionLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class JoystickTest {

    private static final double STEP = LocationService.STEP_DEFAULT;

    private Application mApp = RuntimeEnvironment.getApplication();
    private LocationService mService;
    private MainActivity mActivity;

    @Before
    public void setUp() {
        mService = Robolectric.setupService(LocationService.class);
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, LocationService.class), mService.onBind(null));
        mActivity = Robolectric.setupActivity(MainActivity.class);
    }

    // Runs what is due on the main and the service's location loopers
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    private TextView field(int id) {
        return mActivity.findViewById(id);
    }

    private void press(View view) {
        view.performClick();
        idle(100);
    }

    private void enter(double latitude, double longitude, int button) {
        field(R.id.latitude).setText(String.valueOf(latitude));
        field(R.id.longitude).setText(String.valueOf(longitude));
        press(field(button));
    }

    // The fake location, as Save hands it back to the screen
    private void assertLocation(double latitude, double longitude) {
        press(field(R.id.save));
        assertEquals(latitude, Double.parseDouble(field(R.id.latitude).getText().toString()), 1e-9);
        assertEquals(longitude, Double.parseDouble(field(R.id.longitude).getText().toString()), 1e-9);
    }

    // The overlay's handle, pad or speed button; null when the overlay is not up
    private View overlay(int part) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(mApp.getSystemService(WindowManager.class));
        for (View view : windowManager.getViews()) {
            if (view instanceof DirectionLayout)
                return ((DirectionLayout) view).getChildAt(part);
        }
        return null;
    }

    private WindowManager.LayoutParams window() {
        return (WindowManager.LayoutParams) ((View) overlay(0).getParent()).getLayoutParams();
    }

    private void touch(int part, int action, float x, float y) {
        overlay(part).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    // Holds the knob at (x, y), in parts of the pad's size, for the given time
    private void hold(float x, float y, long millis) {
        int size = overlay(1).getWidth();
        touch(1, MotionEvent.ACTION_DOWN, x * size, y * size);
        idle(millis);
        touch(1, MotionEvent.ACTION_UP, 0, 0);
        idle(500);
    }

    @Test
    public void startSaveStopAndNextLaunch() {
        enter(48.5, 2.25, R.id.start);
        assertEquals(mApp.getString(R.string.service_running_title),
                shadowOf(shadowOf(mService).getLastForegroundNotification()).getContentTitle());
        hold(0.5f, 0, 0);
        assertLocation(48.5 + STEP, 2.25);
        mActivity = Robolectric.setupActivity(MainActivity.class); // the next launch
        assertEquals(48.5 + STEP, Double.parseDouble(field(R.id.latitude).getText().toString()), 1e-9);
        press(field(R.id.start));
        press(field(R.id.stop));
        assertNotNull(shadowOf(mApp).getNextStoppedService());
        mService.onDestroy();
        assertNull(overlay(0));
    }

    @Test
    public void heldKnobWalksNorthAndEastLoadMovesOnFromTypedPoint() {
        enter(10, 20, R.id.start);
        hold(0.5f, 0, 200); // top edge: reports at 0, 100 and 200 ms
        assertLocation(10 + 3 * STEP, 20);
        hold(0.75f, 0.5f, 0); // half way right
        assertLocation(10 + 3 * STEP, 20 + STEP / 2);
        enter(30, -40, R.id.load);
        hold(0.5f, 0, 0);
        assertLocation(30 + STEP, -40);
    }

    @Test
    public void speedFollowsFromScreenToOverlayAndBack() {
        enter(0, 0, R.id.start);
        RadioGroup choice = mActivity.findViewById(R.id.speed);
        TextView speed = (TextView) overlay(2);
        press(choice.getChildAt(0)); // slow from the screen
        assertEquals(mApp.getString(R.string.slow), speed.getText().toString());
        hold(0.5f, 0, 0);
        assertLocation(STEP / 2, 0);
        speed.performClick(); // normal, then fast from the overlay
        press(speed);
        assertEquals(choice.getChildAt(2).getId(), choice.getCheckedRadioButtonId());
        hold(0.5f, 0, 0);
        assertLocation(STEP / 2 + 2 * STEP, 0);
        speed.performClick();
        assertEquals(mApp.getString(R.string.slow), speed.getText().toString());
    }

    @Test
    public void handleDragMovesWindowKeptWhenHiddenAndShown() {
        enter(0, 0, R.id.start);
        int x = window().x + 30;
        int y = window().y + 20;
        touch(0, MotionEvent.ACTION_DOWN, 5, 5);
        touch(0, MotionEvent.ACTION_MOVE, 35, 25);
        touch(0, MotionEvent.ACTION_UP, 35, 25);
        assertEquals(x, window().x);
        press(field(R.id.show_joystick));
        assertNull(overlay(0));
        press(field(R.id.show_joystick));
        assertEquals(x, window().x);
        assertEquals(y, window().y);
    }

    @Test
    public void mockLocationTurnedOnForFixThenRestored() {
        restoreMockLocationSettings(mApp, 0);
        assertEquals(0, setMockLocationSettings(mApp));
        assertEquals(1, setMockLocationSettings(mApp)); // it was turned on
        restoreMockLocationSettings(mApp, 0);
        enter(5, 5, R.id.start);
        assertEquals(0, setMockLocationSettings(mApp)); // restored after the fix
    }

    @Test
    public void badFieldsShowErrorAndStartNothing() {
        field(R.id.longitude).setText("north");
        press(field(R.id.start));
        assertNotNull(field(R.id.latitude).getError());
        assertNotNull(field(R.id.longitude).getError());
        assertNull(shadowOf(mApp).getNextStartedService());
    }
}
