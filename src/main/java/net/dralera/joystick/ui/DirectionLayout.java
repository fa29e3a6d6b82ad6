package net.dralera.joystick.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dralera.joystick.R;

/**
 * Floating joystick: a handle that moves the window, a pad and a speed button
 *
 */

public class DirectionLayout extends LinearLayout {

    private static final int REPORT_INTERVAL = 100; // ms
    private static final int[] SPEED_NAMES = {R.string.slow, R.string.normal, R.string.fast};

    private onDirectionLayoutListener mListener;
    private View mKnob;
    private Button mSpeedButton;
    private int mSpeedMode = 1;
    private double mAngle;
    private double mPower;

    private final Runnable mReporter = new Runnable() {
        @Override
        public void run() {
            mListener.onDirection(mAngle, mPower);
            postDelayed(this, REPORT_INTERVAL);
        }
    };

    public DirectionLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int size = (int) (120 * getResources().getDisplayMetrics().density);

        TextView handle = new TextView(context);
        handle.setText(R.string.move);
        handle.setTextColor(Color.WHITE);
        handle.setBackgroundColor(Color.DKGRAY);
        handle.setOnTouchListener(new OnTouchListener() {
            private float mOffsetX, mOffsetY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WindowManager.LayoutParams lp = mListener.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mOffsetX = lp.x - event.getRawX();
                        mOffsetY = lp.y - event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        lp.x = (int) (mOffsetX + event.getRawX());
                        lp.y = (int) (mOffsetY + event.getRawY());
                        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                                .updateViewLayout(DirectionLayout.this, lp);
                        break;
                    case MotionEvent.ACTION_UP:
                        getContext().getSharedPreferences("default", Context.MODE_PRIVATE).edit()
                                .putInt("window_x", lp.x).putInt("window_y", lp.y).apply();
                        break;
                }
                return true;
            }
        });
        addView(handle);

        FrameLayout pad = new FrameLayout(context);
        pad.setBackgroundColor(Color.LTGRAY);
        mKnob = new View(context);
        mKnob.setBackgroundColor(Color.BLUE);
        pad.addView(mKnob, new FrameLayout.LayoutParams(size / 3, size / 3, Gravity.CENTER));
        pad.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    removeCallbacks(mReporter);
                    mKnob.setTranslationX(0);
                    mKnob.setTranslationY(0);
                    return true;
                }
                float radius = v.getWidth() / 2f;
                double x = event.getX() - radius;
                double y = radius - event.getY(); // up is positive
                mAngle = Math.atan2(y, x);
                mPower = Math.min(Math.hypot(x, y) / radius, 1);

                // The knob follows the finger within the pad
                double reach = mPower * (radius - mKnob.getWidth() / 2f);
                mKnob.setTranslationX((float) (Math.cos(mAngle) * reach));
                mKnob.setTranslationY((float) (-Math.sin(mAngle) * reach));
                if (action == MotionEvent.ACTION_DOWN) {
                    post(mReporter);
                }
                return true;
            }
        });
        addView(pad, new LayoutParams(size, size));

        mSpeedButton = new Button(context);
        mSpeedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSpeedMode((mSpeedMode + 1) % SPEED_NAMES.length);
                mListener.onSpeedChanged(mSpeedMode);
            }
        });
        addView(mSpeedButton);
        setSpeedMode(mSpeedMode);
    }

    public void setDirectionLayoutListener(onDirectionLayoutListener listener) {
        mListener = listener;
    }

    public void setSpeedMode(int speedMode) {
        mSpeedMode = speedMode;
        mSpeedButton.setText(SPEED_NAMES[speedMode]);
    }

    public interface onDirectionLayoutListener {
        void onDirection(double angle, double power);

        void onSpeedChanged(int speed_mode);

        WindowManager.LayoutParams getLayoutParams();
    }
}
