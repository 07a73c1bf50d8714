/*
 * Turns accelerometer and magnetometer readings into a compass heading in degrees. The constructor
 * looks up both default sensors, run() registers this object as listener for both, and stop()
 * unregisters it and clears the heading. Each sensor event low-pass filters its reading into a
 * running gravity or field vector. The latest pair then yields a rotation matrix, and the first
 * orientation angle from that matrix becomes the heading. isReady() reports whether a heading has
 * been computed since construction or the last stop().
 */
package com.obnenor.e_compass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class e_compass implements SensorEventListener {
		/**
		 * Smoothing weight: each filtered value keeps 97% of its old value and takes 3% of the new
		 * reading, so a sudden change needs many events to settle.
		 */
		final private float ALPHA = 0.97f;
		private Context mContext = null;
		private SensorManager mSensorManager = null;
		private Sensor aSensor = null;
		private Sensor mSensor = null;
		
		/**
		 * Both filtered vectors start at zero and approach the real readings gradually, so early
		 * headings come from partly filled vectors.
		 */
		private float[] mGravity = new float[3];
	    private float[] mGeomagnetic = new float[3];
	    
		private boolean mIsRunning = false;
	    private boolean mAzimuthReady = false;
	    private float azimuth = 0f;
		
	    /** compass constructor */
		public e_compass(Context context) {
			init(context);
		}
		
	    /** init compass */
		private void init(Context context) {
			mContext = context;
			mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);  
			if(mSensorManager != null) {
				aSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); 
				mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			}
		}
		
	    /** is compass available? */
		public boolean isAvailable() {
			return ((mSensorManager != null) && (aSensor != null) && (mSensor != null));
		}
		
	    /** run compass */
		public boolean run() {
			boolean b = false;
			do {
				if(mIsRunning) {
					break;
				}
				if(isAvailable() == false) {
					break;
				}
				// Both sensors feed the same callback at game rate; the callback tells them apart
				// by sensor type.
				mSensorManager.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_GAME);
				mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
				// This flag makes a second run() return false instead of registering the listener
				// twice.
				mIsRunning = true;
				b = true;
			}while (false);
			return b;
		}
		
	    /** stop compass */
		public boolean stop() {
			boolean b = false;
			do {
				if(mIsRunning == false) {
					break;
				}
				// One call removes this listener from both sensors; the filtered vectors are kept,
				// so a later run() resumes from the old smoothed values.
				mSensorManager.unregisterListener(this);
	            azimuth = 0f;
	            mAzimuthReady = false;
	            mIsRunning = false;	
	            b = true;
			}while (false);
			return b;
		}
		
		/** compass is ready */
		public boolean isReady() {
			return mAzimuthReady;
		}
		
		/** get heading */
        public float getHeading ()
        {
            return azimuth;
        }
		
	    /** on sensor change callback */
        @Override
        public void onSensorChanged (SensorEvent event)
        {
            synchronized (this)
            {
	            if (event.sensor.getType () == Sensor.TYPE_ACCELEROMETER) {
	            	// Example: old value 0 and reading 9.81 give 0.97*0 + 0.03*9.81 ≈ 0.294.
	            	mGravity[0] = ALPHA * mGravity[0] + (1 - ALPHA) * event.values[0];
	                mGravity[1] = ALPHA * mGravity[1] + (1 - ALPHA) * event.values[1];
	                mGravity[2] = ALPHA * mGravity[2] + (1 - ALPHA) * event.values[2];
	            }

	            if (event.sensor.getType () == Sensor.TYPE_MAGNETIC_FIELD) {
	            	mGeomagnetic[0] = ALPHA * mGeomagnetic[0] + (1 - ALPHA) * event.values[0];
	                mGeomagnetic[1] = ALPHA * mGeomagnetic[1] + (1 - ALPHA) * event.values[1];
	                mGeomagnetic[2] = ALPHA * mGeomagnetic[2] + (1 - ALPHA) * event.values[2];
	            }

	            // The matrix is rebuilt on every event of either type from the latest filtered
	            // pair.
	            float R[] = new float[9];
	            float I[] = new float[9];
	            boolean success = SensorManager.getRotationMatrix (R, I, mGravity, mGeomagnetic);

	            if (success)
	            {
	                float orientation[] = new float[3];
	                SensorManager.getOrientation (R, orientation);
	                azimuth = (float)Math.toDegrees (orientation[0]); // orientation in RADIANS converted to DEGREES
	                // Maps the -180..180 range of toDegrees onto 0..360: -90 becomes 270 % 360 =
	                // 270, and 45 becomes 405 % 360 = 45.
	                azimuth = (azimuth + 360) % 360;
	                mAzimuthReady = true;
	            }
            }
        }
        
	    /** on accuracy change callback */
        @Override
        public void onAccuracyChanged (Sensor sensor, int accuracy)
        {
        }
}
