/*
 * Robolectric tests drive the launcher activity with fake accelerometer readings and check the
 * drawn text, the vibration, the sound, the share flow and listener cleanup. The @Before method
 * adds a shadow accelerometer and a MediaPlayer create hook before starting the activity, so the
 * sensor exists at startup and any player the activity makes is captured. The helpers send
 * readings on the x axis only. shake waits 210 ms before each reading, and draw sends one baseline
 * reading followed by seven moves. Each test reads results back through the prompt TextView, the
 * buttons and the shadows.
 */
package com.elvevio.autolottoshake;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private ShadowSensorManager m_sensors;
	private Sensor m_accelerometer;
	private ActivityController<? extends Activity> m_controller;
	private MainActivity m_activity;
	/**
	 * Stays null unless the activity creates a MediaPlayer, because only the create listener
	 * assigns it; noSoundUnlessRingerNormal relies on that null.
	 */
	private MediaPlayer m_player;

	@Before
	public void launch() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		m_sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		m_accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		m_sensors.addSensor(m_accelerometer);
		// Returns empty media info for any source, so whatever data source the activity sets is
		// accepted by the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> m_player = player);
		// Start the activity that the launcher would start
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The activity class comes from the manifest's launcher intent, and setup() takes it
		// through create, start and resume; the cast on the next line fails if the launcher
		// activity is not MainActivity.
		m_controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		m_activity = (MainActivity) m_controller.get();
	}

	private String text()
	{
		return ((TextView) m_activity.findViewById(R.id.shakeToGenerateTextView)).getText().toString();
	}

	private Button button(int _id)
	{
		return m_activity.findViewById(_id);
	}

	private void reading(float _x)
	{
		// y and z are always zero, so the change between two readings is only the difference in x.
		m_sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(m_accelerometer).setValues(new float[] {_x, 0, 0}).build());
	}

	private void shake(float _x) throws InterruptedException
	{
		// A real sleep, so each move arrives at least 210 ms after the previous reading; moves in
		// these tests count only with this spacing.
		Thread.sleep(210);
		reading(_x);
	}

	private void draw() throws InterruptedException
	{
		reading(0);
		// Each reading is compared with the one before, so the moves need not cross the first one
		for (int i = 0; i < 7; i++)
		{
			// After the baseline of 0, the values are 2,1,2,1,2,1,2, giving changes of
			// 2,1,1,1,1,1,1. Seven counted moves yield six numbers and a strong number.
			shake(i % 2 == 0 ? 2 : 1);
		}
	}

	@Test
	public void startShowsPromptAndButtons()
	{
		assertEquals("Shake to generate", text());
		assertEquals("Reset", button(R.id.resetBtn).getText().toString());
		assertEquals("Share", button(R.id.shareBtn).getText().toString());
		assertFalse(button(R.id.shareBtn).isEnabled());
		assertTrue(m_sensors.hasListener(m_activity.accelerometerSensorEventListener, m_accelerometer));
	}

	@Test
	public void sevenShakesDrawSixNumbersAndStrongNumber() throws Exception
	{
		draw();
		String[] lines = text().split("\n");
		// The lines are the prompt, a blank line, the six numbers and the strong number.
		assertEquals(4, lines.length);
		Set<Long> numbers = new HashSet<Long>();
		for (String number : lines[2].trim().split(" +"))
		{
			long n = Long.parseLong(number);
			assertTrue(n >= 1 && n <= 37);
			numbers.add(n);
		}
		// The set removes repeats, so a size of 6 shows that all six numbers are distinct.
		assertEquals(6, numbers.size());
		long strong = Long.parseLong(lines[3]);
		assertTrue(strong >= 1 && strong <= 7);
		Vibrator vibrator = (Vibrator) m_activity.getSystemService(Context.VIBRATOR_SERVICE);
		// No delay, 500 ms of vibration, then 500 ms off; a repeat of -1 plays the pattern once.
		assertArrayEquals(new long[] {0, 500, 500}, shadowOf(vibrator).getPattern());
		assertEquals(-1, shadowOf(vibrator).getRepeat());
		assertEquals(R.raw.chaching, shadowOf(m_player).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(m_player).getState());
		assertTrue(button(R.id.shareBtn).isEnabled());
	}

	@Test
	public void resetStartsNewDraw() throws Exception
	{
		draw();
		button(R.id.resetBtn).performClick();
		assertEquals("Shake to generate", text());
		// The array is static, so reset must zero the shared state, here six zeros.
		assertArrayEquals(new long[6], MainActivity.m_generatedNumbers);
		assertFalse(button(R.id.shareBtn).isEnabled());
		reading(0);
		shake(1);
		// After the reset, a single move of 1 adds the first number after three spaces.
		assertTrue(text().matches("Shake to generate\n\n   \\d+"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shareSavesScreenshotAndOpensChooser() throws Exception
	{
		draw();
		button(R.id.shareBtn).performClick();
		// The name is a timestamp shaped like the output of convertTimeMsToTimeStamp, plus .jpg.
		File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.matches("\\d{4}_\\d\\d_\\d\\d-\\d\\d_\\d\\d_\\d\\d_\\d{3}\\.jpg"));
		assertEquals(1, files.length);
		try (FileInputStream in = new FileInputStream(files[0]))
		{
			// FF D8 is the JPEG start-of-image marker.
			assertEquals(0xFF, in.read());
			assertEquals(0xD8, in.read());
		}
		Intent chooser = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpg", send.getType());
		assertEquals("Lotto Numbers...", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(files[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void closeUnregistersListener()
	{
		m_controller.destroy();
		assertFalse(m_sensors.hasListener(m_activity.accelerometerSensorEventListener));
	}

	@Test
	public void smallLateAndExtraMovesAddNothing() throws Exception
	{
		reading(0);
		shake(0.6f);
		// A change of 0.6 adds no number.
		assertEquals("Shake to generate\n\n", text());
		shake(2);
		String one = text();
		// A change of 3, but sent without the sleep, so the text must not change.
		reading(-1);
		assertEquals(one, text());
		// Six more moves finish the draw, after which a further move must change nothing.
		for (int i = 0; i < 6; i++)
		{
			shake(i % 2 == 0 ? -1 : 1);
		}
		String drawn = text();
		shake(-1);
		assertEquals(drawn, text());
	}

	@Test
	public void noSoundUnlessRingerNormal() throws Exception
	{
		((AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		draw();
		// With a silent ringer, no MediaPlayer is created at all, yet sharing is still enabled.
		assertNull(m_player);
		assertTrue(button(R.id.shareBtn).isEnabled());
	}

	@Test
	public void timeStampIsJerusalemTime()
	{
		// 2020-07-01 00:00:00.007 UTC is 03:00 in Jerusalem summer time
		assertEquals("2020_07_01-03_00_00_007", m_activity.convertTimeMsToTimeStamp(1593561600007L));
	}
}
