package com.elvevio.autolottoshake;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class MainActivity extends Activity
{
	private SensorManager m_sensorManager;
	private Sensor m_sensorAccelerometer;
	
	private TextView m_generatedNumbersTextView;
	private Button m_resetButton;
	private Button m_shareButton;

	private float m_prevAccelValX = 0;
	private float m_prevAccelValY = 0;
	private float m_prevAccelValZ = 0;
	private boolean m_isFirstUpdate = true;
	private boolean m_isPrevXPositive = false;
	private boolean m_isPrevYPositive = false;
	private boolean m_isPrevZPositive = false;
	private int m_numOfGeneratedNumbers = 0;
	/**
	 * This is static so the static generators can check for repeats. Unfilled slots hold 0, which
	 * generateRegularNumber never returns, so they never block a number.
	 */
	public static long[] m_generatedNumbers = new long[6];
	private String m_sharePhotoPath = "";
	
	private long m_prevTimerMs = 0;
	private long m_timeThresholdMs = 200;
	private float m_threshold = 0.6f;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // Get an instance of the SensorManager
        m_sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        // Get an instance of the Accelerometer
        m_sensorAccelerometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        
        // Find TextViews
        m_generatedNumbersTextView = findViewById(R.id.shakeToGenerateTextView);
        
        // Find Buttons
        m_resetButton = findViewById(R.id.resetBtn);
        m_shareButton = findViewById(R.id.shareBtn);
        // Sharing stays off until the strong number has been generated.
        m_shareButton.setEnabled(false);
        
        // Register the Accelerometer SensorEventListener
        m_sensorManager.registerListener(accelerometerSensorEventListener, m_sensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        
        // Set the Reset button onClick listener
        m_resetButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Reset the Generated Numbers TextView
				m_generatedNumbersTextView.setText(R.string.shake_to_generate);
				// These lines restore every field to its initial value. The next reading is then
				// treated as a first update again. With m_prevTimerMs at 0, the time check after
				// it passes at once.
				m_prevAccelValX = 0;
				m_prevAccelValY = 0;
				m_prevAccelValZ = 0;
				m_isFirstUpdate = true;
				m_isPrevXPositive = false;
				m_isPrevYPositive = false;
				m_isPrevZPositive = false;
				m_numOfGeneratedNumbers = 0;
				Arrays.fill(m_generatedNumbers, 0);
				m_sharePhotoPath = "";
				m_shareButton.setEnabled(false);
				m_prevTimerMs = 0;
				
			} 
        });
        
        // Set the Share button onClick listener
        m_shareButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				takeScreenshot();
				// The path is cleared when the screenshot could not be saved
				if (!m_sharePhotoPath.isEmpty())
				{
					share(m_sharePhotoPath);
				}
			} 
        });
    }
    
    @Override
    protected void onDestroy()
    {
    	// The listener is unregistered here, otherwise sensor events would keep arriving after the
    	// activity is destroyed.
    	m_sensorManager.unregisterListener(accelerometerSensorEventListener);
    	super.onDestroy();	
    }
    
    SensorEventListener accelerometerSensorEventListener = new SensorEventListener()
    {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			boolean directionChanged = false;
			
			// Check if the sensor is an accelerator
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			{
				// Get the current timer
				long currTime = System.currentTimeMillis();
				// Check if this is the first update
				if (m_isFirstUpdate)
				{
					// Update the isFirstUpdate flag
					m_isFirstUpdate = false;
					// Store the values as the previous values
					m_prevAccelValX = event.values[0];
					m_prevAccelValY = event.values[1];
					m_prevAccelValZ = event.values[2];
					// Add a new line to the textView
					m_generatedNumbersTextView.setText(m_generatedNumbersTextView.getText() + "\n\n");
				}
				// Check if the time has passed relative to the last checked time
				else if (currTime - m_prevTimerMs >= m_timeThresholdMs)
				{
					// Store the current timer to compare on the next event
					m_prevTimerMs = currTime;
					
					// Get the updated values from the event
					float currX = event.values[0];
					float currY = event.values[1];
					float currZ = event.values[2];
					
					// Check if the change in the sensor's values was beyond the threshold
					if (Math.abs(currX - m_prevAccelValX) > m_threshold || Math.abs(currY - m_prevAccelValY) > m_threshold ||
						Math.abs(currZ - m_prevAccelValZ) > m_threshold)
					{
						// Check in which direction the phone was moved on each axis
						if (currX < m_prevAccelValX && m_isPrevXPositive)
						{
							directionChanged = true;
							m_isPrevXPositive = false;
						}
						else if (currX > m_prevAccelValX && !m_isPrevXPositive)
						{
							directionChanged = true;
							m_isPrevXPositive = true;
						}
						
						if (currY < m_prevAccelValY && m_isPrevYPositive)
						{
							directionChanged = true;
							m_isPrevYPositive = false;
						}
						else if (currY > m_prevAccelValY && !m_isPrevYPositive)
						{
							directionChanged = true;
							m_isPrevYPositive = true;
						}
						
						if (currZ < m_prevAccelValZ && m_isPrevZPositive)
						{
							directionChanged = true;
							m_isPrevZPositive = false;
						}
						else if (currZ > m_prevAccelValZ && !m_isPrevZPositive)
						{
							directionChanged = true;
							m_isPrevZPositive = true;
						}
						
						// Update the new text on the UI
						if (directionChanged)
						{
							// Add 1 to the counter of generated numbers
							m_numOfGeneratedNumbers++;
							
							// Only the first six direction changes yield regular numbers, so the
							// index below stays within 0 to 5 of the six-slot array.
							if (m_numOfGeneratedNumbers <= m_generatedNumbers.length)
							{
								// Generate a number and display it on screen
								long generatedNum = generateRegularNumber();
								m_generatedNumbersTextView.setText(m_generatedNumbersTextView.getText() + "   " + generatedNum);
								m_generatedNumbers[m_numOfGeneratedNumbers - 1] = generatedNum;
							}
							else if (m_numOfGeneratedNumbers == 7)
							{
								// Generate the strong number and display it on a new line
								m_generatedNumbersTextView.setText(m_generatedNumbersTextView.getText() + "\n" + generateStrongNumber());
								
								// Play vibrate and sound
								vibrateOnce();
								playSound();
								
								// Enable the Share button
								m_shareButton.setEnabled(true);
							}
						}
						
					}
					
					// Store the values as the previous values to compare on the next event
					m_prevAccelValX = currX;
					m_prevAccelValY = currY;
					m_prevAccelValZ = currZ;
				}
			}
		}

    };
    
    private boolean isPhoneSoundEnabled()
    {
        AudioManager audio = (AudioManager)getSystemService(AUDIO_SERVICE);
        boolean res = false;
        // Only normal ringer mode counts as sound enabled. Any other mode returns false.
        switch( audio.getRingerMode() )
        {
	        case AudioManager.RINGER_MODE_NORMAL:
	           res = true;
	           break;
	        case AudioManager.RINGER_MODE_SILENT:
	           res = false;
	           break;
	        case AudioManager.RINGER_MODE_VIBRATE:
	           res = false;
	           break;
        }
        return res;
    }
    
    private void vibrateOnce()
    {
        Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		long[] pattern = {0,500,500}; // Start without a delay - vibrate for 500ms... 
		// An index of -1 means the pattern plays once without repeating.
		vibrator.vibrate(pattern,-1);
    }
    
    private void playSound()
    {
    	 if (isPhoneSoundEnabled())
         {
    		 MediaPlayer player = MediaPlayer.create(this, R.raw.chaching);
    		 // create returns null when the sound cannot be played
    		 if (player != null)
    		 {
    			 // Release the player once the sound has played
    			 player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    			 {
    				 @Override
    				 public void onCompletion(MediaPlayer mp)
    				 {
    					 mp.release();
    				 }
    			 });
    			 player.start(); 
    		 }
         }
    }
    
    public static long generateRegularNumber()
    {
    	long num;
    	// Make sure the generated number wasn't generated already
    	do
    	{
    		// Generate the number
    		num = System.currentTimeMillis() % 37;
    	} while(isAlreadyGenerated(num+1));
    	return (num+1);
    }
    
    public static long generateStrongNumber()
    {
    	// The result is 1 to 7 and is not checked against the regular numbers.
    	return System.currentTimeMillis() % 7 + 1;
    }
    
    public static boolean isAlreadyGenerated(long _num)
    {
    	boolean res = false;
    	
    	for (int i=0; i < m_generatedNumbers.length; i++)
    	{
    		if(_num == m_generatedNumbers[i])
    		{
    			res = true;
    			break;
    		}
    	}
    	
    	return res;
    }
    
    public String convertTimeMsToTimeStamp(long _time)
    {
    	Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
    	calendar.setTimeInMillis(_time);
    	
    	// Milliseconds are included in the name, so two screenshots taken within the same second
    	// get different file names.
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss_SSS");
    	dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Jerusalem"));
        
    	return dateFormat.format(calendar.getTime());
    }
    
    private void takeScreenshot()
    {
    	// Get the current timer for start
    	String now = convertTimeMsToTimeStamp(System.currentTimeMillis());
    	
    	try
    	{
    		// The path is stored before the capture so share() can use it afterwards.
    		m_sharePhotoPath = Environment.getExternalStorageDirectory().toString() + "/" + now + ".jpg";
    		// Create the screenshot
    		View rootView = getWindow().getDecorView().getRootView();
    		// The cache is copied into a new bitmap before it is disabled. Disabling it may
    		// release the cached bitmap.
    		rootView.setDrawingCacheEnabled(true);
    		Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
    		rootView.setDrawingCacheEnabled(false);
    		
    		// Save the screenshot to the SD card
    		File imageFile = new File(m_sharePhotoPath);
    		FileOutputStream outputStream = new FileOutputStream(imageFile); 
    		try
    		{
    			int quality = 100; // 100-best quality, 0-lowest quality 
    			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
    			outputStream.flush();
    		}
    		finally
    		{
    			outputStream.close();
    		}
    	}
    	catch (Throwable e)
    	{
    		// Any failure while capturing or writing is printed and clears the path, so nothing is shared.
    		m_sharePhotoPath = "";
    		e.printStackTrace();
    	}
    }
    
    private void openScreenshot(File imageFile) {
    	Intent intent = new Intent();
    	intent.setAction(Intent.ACTION_VIEW); 
    	intent.setDataAndType(Uri.fromFile(imageFile), "image/*");
    	startActivity(intent); 
    }

    private void share(String _filePath)
    {
    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
    	shareIntent.setType("image/jpg");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "Lotto Numbers...");
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(_filePath)));
		startActivity(Intent.createChooser(shareIntent, "Share"));
    }
    

}
