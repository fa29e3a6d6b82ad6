package net.dralera.joystick;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import com.google.android.gms.maps.model.LatLng;

import net.dralera.joystick.ui.DirectionLayout;
import net.dralera.joystick.util.MockLocationSetting;
import net.dralera.joystick.util.SharedPrefUtil;

/**
 * Background Service
 *
 */

@SuppressWarnings("deprecation")
public class LocationService extends Service {

    static final int MSG_SAVE_DATA = 1;
    static final int MSG_LOAD_DATA = 2;
    static final int MSG_SET_SPEED = 3;
    static final int MSG_SHOW_JOYSTICK = 4;
    public static final int MSG_REGISTER_CLIENT = 5;

    public static double STEP_DEFAULT = 0.000002;

    private LocationManager mLocationManager;
    private static final String[] MOCK_PROVIDER = new String[]{
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER
    };
    private Location mCurrentLocation = new Location("");

    private double mMoveStep = STEP_DEFAULT;

    private DirectionLayout mDirectionLayout;
    private WindowManager windowManager;
    private WindowManager.LayoutParams wmParams = null;
    private DirectionLayout.onDirectionLayoutListener mDirectionListener;
    private SharedPrefUtil sharePref;
    private LatLng lastCoordinates;

    final Messenger mMessenger = new Messenger(new IncomingHandler());
    Messenger uiMessenger = null;
    private boolean isShowJoystick;

    @Override
    public void onCreate() {
        super.onCreate();
        sharePref = new SharedPrefUtil(this);

        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Set notification to bring it to foreground
        Notification note = new Notification.Builder(this)
                .setContentTitle(getString(R.string.service_running_title))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText(getString(R.string.service_running_content))
                .setAutoCancel(false)
                .setOngoing(true)
                .build();

        Intent intent = new Intent(this, MainActivity.class);
        note.contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        startForeground(1, note);
    }

    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.TOP | Gravity.START;
        fetchWindowPosition(lp);
        return lp;
    }

    private void fetchWindowPosition(WindowManager.LayoutParams lp) {
        SharedPreferences prefs = getSharedPreferences("default", Context.MODE_PRIVATE);
        lp.x = prefs.getInt("window_x", 0);
        int y = prefs.getInt("window_y", 0);
        lp.y = y;
        if (y == 0)
            lp.y = (int) (100 * getResources().getDisplayMetrics().density);
    }

    private void setUpJoystickView() {
        removeAlertWindow();
        mDirectionLayout = new DirectionLayout(this);
        setListener(mDirectionLayout);
        if (isShowJoystick && !sharePref.hasJoystickShow()) {
            addAlertWindow();
        }
    }

    private void setUpLocation() {
        removeProvider();
        addProvider();

        HandlerThread handlerThread = new HandlerThread("Update Location Thread");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fakeLocation(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            }
        }, 80);
    }

    private void addAlertWindow() {
        boolean bShowed = sharePref.hasJoystickShow();
        Log.d("ANTT", "addAlertWindow showed = " + bShowed);
        if (!bShowed) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wmParams = createLayoutParams();
            windowManager.addView(mDirectionLayout, wmParams);
            sharePref.setHasJoystickShow(true);
        }
    }

    private void removeAlertWindow() {
        boolean bShowed = sharePref.hasJoystickShow();

        Log.d("ANTT", "removeAlertWindow showed = " + bShowed);
        if (bShowed) {
            sharePref.setHasJoystickShow(false);
            try {
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                windowManager.removeView(mDirectionLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setListener(DirectionLayout directionLayout) {
        mDirectionListener = new DirectionLayout.onDirectionLayoutListener() {

            @Override
            public void onDirection(double angle, double power) {
                move(angle, power);
            }

            @Override
            public void onSpeedChanged(int speed_mode) {
                if (speed_mode == 0) {
                    mMoveStep = STEP_DEFAULT / 2;
                } else if (speed_mode == 2) {
                    mMoveStep = STEP_DEFAULT * 2;
                } else {
                    mMoveStep = STEP_DEFAULT;
                }

                // Notify UI
                if (uiMessenger != null) {
                    try {
                        Message msg = Message.obtain(null, MSG_SET_SPEED);
                        msg.arg1 = speed_mode;
                        uiMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public WindowManager.LayoutParams getLayoutParams() {
                return wmParams;
            }
        };
        directionLayout.setDirectionLayoutListener(mDirectionListener);
    }

    private void move(double angle, double power) {
        double d = power * mMoveStep;

        // Compute the new direction.
        double y = Math.sin(angle) * d;
        double x = Math.cos(angle) * d;

        y = mCurrentLocation.getLatitude() + y;
        x = mCurrentLocation.getLongitude() + x;

        fakeLocation(y, x);
    }

    private void fakeLocation(double latitude, double longitude) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            removeProvider(LocationManager.GPS_PROVIDER);
            setMockLocation(getProvider(), latitude, longitude);
        } else {
            addProvider(LocationManager.GPS_PROVIDER);
            setMockLocation(LocationManager.GPS_PROVIDER, latitude, longitude);
        }
    }

    private void setMockLocation(String provider, double latitude, double longitude) {
        Location mockLocation = new Location("");
        mockLocation.setLongitude(longitude);
        mockLocation.setLatitude(latitude);
        mockLocation.setAccuracy(1);
        mockLocation.setAltitude(1);
        mockLocation.setBearing(0f);
        mockLocation.setTime(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        }

        mockLocation.setProvider(LocationManager.GPS_PROVIDER);

        int value = MockLocationSetting.setMockLocationSettings(this);
        try {
            mLocationManager.setTestProviderLocation(provider, mockLocation);
            mCurrentLocation.setLatitude(latitude);
            mCurrentLocation.setLongitude(longitude);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Restore it
            MockLocationSetting.restoreMockLocationSettings(this, value);
        }
    }

    private void setSpeed(int speed_mode) {
        if (speed_mode == 0) {
            mMoveStep = STEP_DEFAULT / 2;
        } else if (speed_mode == 2) {
            mMoveStep = STEP_DEFAULT * 2;
        } else {
            mMoveStep = STEP_DEFAULT;
        }

        mDirectionLayout.setSpeedMode(speed_mode);
    }

    private String getProvider() {
        return LocationManager.NETWORK_PROVIDER;
    }

    private void addProvider(String provider) {
        try {
            mLocationManager.addTestProvider(provider, false, false, false, false,
                    false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);

            if (!mLocationManager.isProviderEnabled(provider)) {
                mLocationManager.setTestProviderEnabled(provider, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addProvider() {
        for (String provider : MOCK_PROVIDER) {
            addProvider(provider);
        }
    }

    public void removeProvider(String provider) {
        try {
            if (mLocationManager.isProviderEnabled(provider)) {
                mLocationManager.removeTestProvider(provider);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeProvider() {
        for (String provider : MOCK_PROVIDER) {
            removeProvider(provider);
        }
    }

    private void initLocation() {
        if (lastCoordinates != null) {
            mCurrentLocation.setLatitude(lastCoordinates.latitude);
            mCurrentLocation.setLongitude(lastCoordinates.longitude);
        }
    }

    @Override
    public void onDestroy() {
        removeProvider();
        removeAlertWindow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA:
                    msg.getData().setClassLoader(LatLng.class.getClassLoader());
                    lastCoordinates = msg.getData().getParcelable("data");
                    initLocation();
                    removeProvider();
                    addProvider();
                    break;
                case MSG_SAVE_DATA:
                    if (uiMessenger != null) {
                        try {
                            Message reply = Message.obtain(null, MSG_SAVE_DATA);
                            reply.getData().putParcelable("data",
                                    new LatLng(mCurrentLocation.getLatitude(),
                                            mCurrentLocation.getLongitude()));

                            uiMessenger.send(reply);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case MSG_SET_SPEED:
                    setSpeed(msg.arg1);
                    break;

                case MSG_SHOW_JOYSTICK:
                    showJoystick(msg.arg1);
                    break;

                case MSG_REGISTER_CLIENT:
                    uiMessenger = msg.replyTo;
                    isShowJoystick = (msg.arg1 == 1);
                    msg.getData().setClassLoader(LatLng.class.getClassLoader());
                    lastCoordinates = msg.getData().getParcelable("data");
                    setUpJoystickView();
                    setSpeed(msg.arg2); //set speed
                    initLocation();
                    setUpLocation();
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    private void showJoystick(int show) {
        if (uiMessenger != null) {
            isShowJoystick = (show == 1);
            if (show == 0) {
                removeAlertWindow();
            } else if (show == 1) {
                addAlertWindow();
            }
        }
    }
}
