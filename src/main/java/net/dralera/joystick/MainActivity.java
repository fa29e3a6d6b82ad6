package net.dralera.joystick;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.maps.model.LatLng;

/**
 * Launcher screen: drives LocationService
 */

public class MainActivity extends Activity {

    private EditText mLatitude;
    private EditText mLongitude;
    private CheckBox mShowJoystick;
    private RadioGroup mSpeed;
    private Messenger mService = null;
    final Messenger mMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LocationService.MSG_SET_SPEED) {
                ((RadioButton) mSpeed.getChildAt(msg.arg1)).setChecked(true);
            } else if (msg.what == LocationService.MSG_SAVE_DATA) {
                msg.getData().setClassLoader(LatLng.class.getClassLoader());
                LatLng point = msg.getData().getParcelable("data");
                mLatitude.setText(String.valueOf(point.latitude));
                mLongitude.setText(String.valueOf(point.longitude));
                getSharedPreferences("default", MODE_PRIVATE).edit()
                        .putString("latitude", mLatitude.getText().toString())
                        .putString("longitude", mLongitude.getText().toString()).apply();
            }
        }
    });

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = new Messenger(binder);
            send(LocationService.MSG_REGISTER_CLIENT, mShowJoystick.isChecked() ? 1 : 0, readPoint());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mLatitude = findViewById(R.id.latitude);
        mLongitude = findViewById(R.id.longitude);
        mShowJoystick = findViewById(R.id.show_joystick);
        mSpeed = findViewById(R.id.speed);
        SharedPreferences prefs = getSharedPreferences("default", MODE_PRIVATE);
        mLatitude.setText(prefs.getString("latitude", ""));
        mLongitude.setText(prefs.getString("longitude", ""));

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, LocationService.class);
                switch (v.getId()) {
                    case R.id.start:
                        if (readPoint() != null) {
                            startService(intent);
                            bindService(intent, mConnection, BIND_AUTO_CREATE);
                        }
                        break;
                    case R.id.load:
                        LatLng point = readPoint();
                        if (point != null) {
                            send(LocationService.MSG_LOAD_DATA, 0, point);
                        }
                        break;
                    case R.id.save:
                        send(LocationService.MSG_SAVE_DATA, 0, null);
                        break;
                    case R.id.stop:
                        if (mService != null) {
                            mService = null;
                            unbindService(mConnection);
                        }
                        stopService(intent);
                        break;
                    case R.id.show_joystick:
                        send(LocationService.MSG_SHOW_JOYSTICK, mShowJoystick.isChecked() ? 1 : 0, null);
                        break;
                    default: // a speed choice
                        send(LocationService.MSG_SET_SPEED, getSpeedMode(), null);
                }
            }
        };
        for (int id : new int[]{R.id.start, R.id.load, R.id.save, R.id.stop, R.id.show_joystick}) {
            findViewById(id).setOnClickListener(onClick);
        }
        for (int i = 0; i < mSpeed.getChildCount(); i++) {
            mSpeed.getChildAt(i).setOnClickListener(onClick);
        }
    }

    private int getSpeedMode() {
        return mSpeed.indexOfChild(findViewById(mSpeed.getCheckedRadioButtonId()));
    }

    private LatLng readPoint() {
        Double latitude = readNumber(mLatitude);
        Double longitude = readNumber(mLongitude);
        return latitude == null || longitude == null ? null : new LatLng(latitude, longitude);
    }

    private Double readNumber(EditText field) {
        try {
            return Double.valueOf(field.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            field.setError(getString(R.string.invalid_number));
            return null;
        }
    }

    private void send(int what, int arg1, LatLng data) {
        if (mService != null) {
            Message msg = Message.obtain(null, what, arg1, getSpeedMode());
            msg.replyTo = mMessenger;
            msg.getData().putParcelable("data", data);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
