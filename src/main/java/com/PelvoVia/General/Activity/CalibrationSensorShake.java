/*
 * Lets the user tune shake detection with three sliders and try the settings on the accelerometer.
 * onCreate reads sensitivity, movement count and shake duration from the shared settings, and
 * onStop writes them back. Duration is stored in milliseconds and shown in tenths of a second. The
 * test button toggles a ShakeEventListener built from the current slider values, and each detected
 * shake vibrates the phone. The sliders stay locked while a test runs, and the activity holds a
 * DataHelper client id from onCreate until onDestroy.
 */
package com.PelvoVia.General.Activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.PelvoVia.CallRecorder.Sensor.ShakeEventListener;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.R;

public class CalibrationSensorShake extends Activity
        implements SeekBar.OnSeekBarChangeListener,
        View.OnClickListener,
        ShakeEventListener.OnShakeListener {

    private SeekBar sbSensitivity = null;
    private TextView tvValueSensitivity = null;
    private SeekBar sbNumberMovements = null;
    private TextView tvValueNumberMovements = null;
    private SeekBar sbShakeDuration = null;
    private TextView tvValueShakeDuration = null;
    private Button btnTestShake = null;
    private Vibrator mVibrator = null;

    /**
     * Shared data model taken from the application; it is null until connectDB runs.
     */
    private DataHelper mDh = null;
    private int mIdClientDB;

    private Sensor mSensor = null;
    private SensorManager mSensorManager = null;
    private ShakeEventListener mShakeEventListener = null;
    /**
     * True only after a listener was actually registered. onClick reads it to choose between
     * starting and stopping the test.
     */
    private boolean mFlagRegListener = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calibration_sensor_shake);

        // Получаем actionBar
        ActionBar actionBar = getActionBar();
        // Включаем кнопку возврата (стрелочка влево)
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);


        // Must run before the sliders are filled in, because their start values come from mDh.
        connectDB();

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        //------------------------------------------------
        // Sensitivity
        sbSensitivity = (SeekBar) findViewById(R.id.acs_sbSensitivity);
        tvValueSensitivity = (TextView) findViewById(R.id.acs_tvValueSensitivity);

        // The maximum is set before setProgress, so a stored value above 40 is clamped to 40.
        sbSensitivity.setMax(40);
        sbSensitivity.setOnSeekBarChangeListener(this);

        // The listener is attached before setProgress and the label is then set explicitly,
        // because no change callback fires when the progress equals the default.
        sbSensitivity.setProgress(mDh.GeneralSettings().getShakeSensitivityValue());
        setValueSensitivity(sbSensitivity.getProgress());

        //------------------------------------------------
        // Number of movements, required to start
        sbNumberMovements = (SeekBar) findViewById(R.id.acs_sbNumberMovements);
        tvValueNumberMovements = (TextView) findViewById(R.id.acs_tvValueNumberMovements);

        sbNumberMovements.setMax(10);
        sbNumberMovements.setOnSeekBarChangeListener(this);

        sbNumberMovements.setProgress(mDh.GeneralSettings().getShakeNumberMovements());
        setValueNumberMovements(sbNumberMovements.getProgress());

        //------------------------------------------------
        // Shake duration
        sbShakeDuration = (SeekBar) findViewById(R.id.acs_sbShakeDuration);
        tvValueShakeDuration = (TextView) findViewById(R.id.acs_tvValueShakeDuration);

        sbShakeDuration.setMax(20);
        sbShakeDuration.setOnSeekBarChangeListener(this);

        // Stored milliseconds become tenths of a second with integer division; 1550 ms gives
        // progress 15, shown as 1.5 and saved back as 1500.
        sbShakeDuration.setProgress(mDh.GeneralSettings().getShakeDuration() / 100);
        setValueShakeDuration(sbShakeDuration.getProgress());
        //------------------------------------------------
        // Test
        btnTestShake = (Button) findViewById(R.id.acs_btnTestShake);
        btnTestShake.setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        // Saves the slider values on every stop, so leaving the screen keeps the user's choices;
        // duration goes back to milliseconds by multiplying by 100.
        if (mDh != null) {
            mDh.GeneralSettings().setShakeSensitivityValue(sbSensitivity.getProgress());
            mDh.GeneralSettings().setShakeNumberMovements(sbNumberMovements.getProgress());
            mDh.GeneralSettings().setShakeDuration(sbShakeDuration.getProgress() * 100);
        }

        // Stops any running test so the accelerometer listener does not stay registered while the
        // screen is hidden.
        onTestShake(false);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        disconnectDB();
        // Calling stop again is harmless, since unregisterReceiverSensor does nothing once
        // mSensorManager is null.
        onTestShake(false);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean reval = false;
        // The action-bar up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            reval = true;
        } else {
            reval = super.onOptionsItemSelected(item);
        }

        return reval;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.acs_sbSensitivity) {
            setValueSensitivity(progress);
        } else if (seekBar.getId() == R.id.acs_sbNumberMovements) {
            setValueNumberMovements(progress);
        } else if (seekBar.getId() == R.id.acs_sbShakeDuration) {
            setValueShakeDuration(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Gets the model and registers a new client id once; a second call does nothing while mDh is
     * set.
     */
    private void connectDB() {
        if (mDh == null) {
            mDh = ((CVRApplication) getApplication()).Model();
            mIdClientDB = mDh.generateIdNextClient();
            mDh.addClientDB(mIdClientDB);
        }
    }

    /**
     * Releases the client id taken in connectDB.
     */
    private void disconnectDB() {
        mDh.removeClientDB(mIdClientDB);
    }

    //--------------------------------------------------
    // --------------- Work with Accelerometer

    /**
     * Включаемся слушать сенсор
     */
    private void registerReceiverSensor() {
        if (mSensorManager == null)
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // The listener captures the slider values when it is built. Because unregister clears it,
        // each new test uses the values set at that moment.
        if (mShakeEventListener == null)
            mShakeEventListener = new ShakeEventListener(this, sbSensitivity.getProgress(), sbNumberMovements.getProgress(), sbShakeDuration.getProgress() * 100);

        if (mSensorManager != null) {
            // Получаем используемый в системе тип датчика (используем только акселерометр)
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Если датчик определен, то подключение слушателя (обработчика сенсора)
            if (mSensor != null) {
                // Включаем слушателя. Три аргумента: ссылка на обработчик события сенсора, объект сенсора,
                // задержка. Самая большая задержка — SENSOR_DELAY_NORMAL, а самая маленькая — SENSOR_DELAY_FASTEST.
                mSensorManager.registerListener(mShakeEventListener, mSensor, SensorManager.SENSOR_DELAY_UI);
                // Set only when an accelerometer exists. On a device without one the flag stays
                // false, and the next click starts the test again.
                mFlagRegListener = true;
            }
        }
    }

    /**
     * Отключаем прослушивание сенсора если он был запущен ранее
     */
    private void unregisterReceiverSensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mShakeEventListener);
            // Clearing these fields makes the next start fetch the manager again and build a fresh
            // listener.
            mSensorManager = null;
            mShakeEventListener = null;
            mSensor = null;
            mFlagRegListener = false;
        }
    }

    //--------------------------------------------------
    private void setValueSensitivity(int aValue) {
        this.tvValueSensitivity.setText(Integer.toString(aValue));
    }

    private void setValueNumberMovements(int aValue) {
        this.tvValueNumberMovements.setText(Integer.toString(aValue));
    }

    private void setValueShakeDuration(int aValue) {
        // Progress counts tenths of a second, so 15 is shown through the template as 1.5.
        this.tvValueShakeDuration.setText(this.getString(R.string.pref_templateSeekBarSecond, Double.valueOf(aValue) / 10));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.acs_btnTestShake) {

            // Toggles the test: it starts when no listener is registered and stops otherwise.
            onTestShake(!mFlagRegListener);
        }
    }

    /**
     * Also switches the button label and enables the sliders only while no test runs.
     */
    private void onTestShake(boolean fTest) {

        if (fTest) {
            registerReceiverSensor();
            btnTestShake.setText(R.string.btn_label_TestShakeStop);
        } else {
            unregisterReceiverSensor();
            btnTestShake.setText(R.string.btn_label_TestShakeStart);
        }

        // Делаем недоступным регуляторы шейка
        sbSensitivity.setEnabled(!fTest);
        sbNumberMovements.setEnabled(!fTest);
        sbShakeDuration.setEnabled(!fTest);
    }

    @Override
    public void onShake() {
        // Vibrates only while the test listener is registered.
        if (mFlagRegListener) {
            // время в милисекундах
            mVibrator.vibrate(70);
        }
    }
}
