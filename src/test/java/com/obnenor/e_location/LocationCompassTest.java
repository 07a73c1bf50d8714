/*
 * Checks e_location and e_compass directly against Robolectric's location and sensor managers. The
 * listener helper pulls e_location's private listeners by reflection, so tests can report status
 * changes and fixes to them directly. The tests cover enabled against physically available
 * providers, the extra thread that run can start, the neutral values before any fix, and the
 * compass needing both sensors before it gives a heading.
 */
package com.obnenor.e_location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;

import com.obnenor.e_compass.e_compass;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** e_location and e_compass: availability, neutral values without a fix, the heading's range. */
@RunWith(RobolectricTestRunner.class)
public class LocationCompassTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	private final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

	/**
	 * Reads a private listener field so the test can call it directly.
	 */
	private LocationListener listener(e_location location, String name) throws Exception {
		Field field = e_location.class.getDeclaredField(name);
		field.setAccessible(true);
		return (LocationListener) field.get(location);
	}

	@Test
	public void availabilityFollowsProvidersAndStatusReports() throws Exception {
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		e_location location = new e_location(context);
		assertTrue(location.isGPSLocationProviderAvailable() && location.isAnyLocationProviderAvailable());
		assertFalse(location.isNetworkLocationProviderAvailable());
		// Physical availability starts true for both providers, even the disabled network one,
		// until a status report says otherwise.
		assertTrue(location.isGPSLocationProviderPhysicallyAvailable() && location.isNetworkLocationProviderPhysicallyAvailable());
		assertTrue(location.run(1000, 1000, 0, 0, false));
		// A temporary outage clears GPS, and the network provider alone keeps any provider
		// physically available.
		listener(location, "gps_listener").onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
		assertFalse(location.isGPSLocationProviderPhysicallyAvailable());
		assertTrue(location.isAnyLocationProviderPhysicallyAvailable());
		// OUT_OF_SERVICE on the network provider leaves none available; AVAILABLE then restores
		// GPS.
		listener(location, "network_listener").onStatusChanged(LocationManager.NETWORK_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
		assertFalse(location.isAnyLocationProviderPhysicallyAvailable());
		listener(location, "gps_listener").onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
		assertTrue(location.isGPSLocationProviderPhysicallyAvailable());
		assertTrue(location.stop());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With both providers disabled, run refuses to start.
		assertFalse(location.run(1000, 1000, 0, 0, false));
	}

	@Test
	public void aLooperThreadEndsWhenItsLocationIsRunAgainOrStopped() throws Exception {
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		e_location location = new e_location(context);
		Thread[] threads = new Thread[2];
		// Runs twice with the last argument true, each time taking the thread kept in mThread and
		// waiting until it blocks. After stop, both threads must end within 2 s each, so running
		// again must also end the earlier thread.
		for (int i = 0; i < 2; i++) {
			assertTrue(location.run(1000, 1000, 0, 0, true));
			Field field = e_location.class.getDeclaredField("mThread");
			field.setAccessible(true);
			threads[i] = (Thread) field.get(location);
			while (threads[i].getState() != Thread.State.WAITING && threads[i].getState() != Thread.State.TIMED_WAITING) Thread.sleep(5);
		}
		location.stop();
		for (Thread thread : threads) {
			thread.join(2000);
			assertFalse(thread.isAlive());
		}
	}

	@Test
	public void valuesAreNeutralWithoutAFixAndMarkedWithOne() throws Exception {
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		e_location location = new e_location(context);
		// Without a fix: time 0, coordinates 0.0, speed -1.0, heading 0.0 and float 100.
		assertEquals("0 0.0 -1.0 0.0 100", location.getNetworkProviderTime() + " " + location.getNetworkProviderLat() + " "
				+ location.getNetworkProviderSpeed() + " " + location.getNetworkProviderHeading() + " " + location.getNetworkProviderFloat());
		location.run(1000, 1000, 0, 0, false);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(55.1);
		fix.setLongitude(37.2);
		fix.setAccuracy(12.7f);
		fix.setBearing(0);
		fix.setSpeed(0);
		fix.setTime(1234);
		listener(location, "network_listener").onLocationChanged(fix);
		// A zero bearing comes back as 1.0E-4, which sets it apart from the neutral 0.0. Accuracy
		// 12.7 gives 12, and the GPS latitude stays 0.0 because only the network provider had a
		// fix.
		assertEquals("1234 37.2 0.0 1.0E-4 12 0.0", location.getNetworkProviderTime() + " " + location.getNetworkProviderLon() + " "
				+ location.getNetworkProviderSpeed() + " " + location.getNetworkProviderHeading() + " " + location.getNetworkProviderFloat()
				+ " " + location.getGPSProviderLat());
	}

	@Test
	public void compassNeedsBothSensorsAndGivesAHeadingWithin0To360() {
		// With no sensors run fails, and an accelerometer alone is still not enough.
		assertFalse(new e_compass(context).run());
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		assertFalse(new e_compass(context).isAvailable());
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		e_compass compass = new e_compass(context);
		assertTrue(compass.run());
		// A second run while already running returns false, and the compass is not ready before
		// any events arrive.
		assertFalse(compass.run());
		assertFalse(compass.isReady());
		// Fifty pairs of readings, with gravity along z and a field at x=20, give a heading of
		// 270.
		for (int i = 0; i < 50; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
					sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 0, 0, 9.8f }).build());
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
					sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[] { 20, 0, -40 }).build());
		}
		assertTrue(compass.isReady());
		assertEquals(270f, compass.getHeading(), 0.01);
		assertTrue(compass.stop());
		// After stop the compass is no longer ready, and its heading goes back to 0.
		assertFalse(compass.isReady());
		assertEquals(0f, compass.getHeading(), 0);
	}
}
