/*
 * Runs in the background and on each start command registers a MyScreenReciver for screen on and
 * off; on the first start command it also attaches a shake detector to the accelerometer. A shake
 * acts only when lock minutes is -1 and the allow flag is set. In that case it calls
 * Utils.startHome if MyScreenReciver.goHome is set, shows a toast with the app name and clears the
 * flag. onDestroy unregisters the listener and the receiver, and onBind returns null, so the
 * service can be started but not bound.
 */
package com.garvivia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.widget.Toast;

public class ReciverService extends Service {
	
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private ShakeDetector mShakeDetector;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * One receiver instance is created per service instance, so onDestroy unregisters the same
	 * object that onStartCommand registered.
	 */
	BroadcastReceiver mReceiver = new MyScreenReciver();
	
	@Override
    public void onDestroy() {
        try {
        	super.onDestroy();
        	mSensorManager.unregisterListener(mShakeDetector);
            if(mReceiver != null)
                unregisterReceiver(mReceiver);
        } catch (Exception e) {}
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);
        
        // The detector is created and registered on the first start command only, and
        // unregistered in onDestroy.
        if (mShakeDetector == null)
        	initSensor();

        return super.onStartCommand(intent, flags, startId);
    }
	
	private void initSensor(){
		// ShakeDetector initialization
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mShakeDetector = new ShakeDetector(new ShakeDetector.OnShakeListener() {

          @Override
          public void onShake() {
        	boolean unlocked = MyPreferences.getAllowWhats(ReciverService.this);
      		int cMin = MyPreferences.getLockMinutes(ReciverService.this);
        	// Shake clears the flag only in the -1 mode; with a timeout set, MyScreenReciver
        	// clears it on screen events instead.
        	if(cMin == -1 &&  unlocked){
            	if(MyScreenReciver.goHome){
					Utils.startHome(ReciverService.this, true);
				}
        		Toast.makeText(ReciverService.this, R.string.app_name, Toast.LENGTH_SHORT).show();
        		MyPreferences.setAllowWhats(ReciverService.this, false);
        	}
          }
        });
        // SENSOR_DELAY_UI sets how often accelerometer readings reach the detector.
        mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
	}
	
	

}
