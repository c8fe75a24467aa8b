/*
 * Plays a recorded stream from a URL through Android's MediaPlayer on a SurfaceView, with a seek
 * bar and two time labels. The surface drives the life cycle: surfaceCreated calls InitPlayer,
 * which shows a progress dialog and builds the player on a worker thread, and onPrepared or
 * onError closes the dialog; surfaceDestroyed releases the player. m_bPlayInit is set only in
 * onPrepared and cleared by Release, and the playback methods check it first, so their calls
 * before preparation are ignored. Seek requests and seek-bar refreshes run through 500 ms timers
 * whose work is posted to the UI thread.
 */
package com.evlaren.mobile.nvr.media;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlaren.mobile.nvr.MainActivity;
import com.evlaren.mobile.nvr.R;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RemotePlayer implements
		SurfaceHolder.Callback,
		SeekBar.OnSeekBarChangeListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener
{
	// ======================== Interface of OnPlayerListener ========================//
	public interface IRemotePlayerListener extends EventListener
	{
		/**
		 * Called from onPrepared once playback has started and the jump to the saved position was
		 * requested.
		 */
		void OnPlayerReady();
		/**
		 * Gets MediaPlayer's what and extra codes from onError, or MEDIA_ERROR_UNKNOWN and 0 when
		 * building the player threw.
		 */
		void OnPlayerError(int nErrorCode1, int nErrorCode2);
	}

	private MainActivity m_MainActivity = null;

	private SurfaceHolder m_vhViewHolder = null;
	private SeekBar m_sbPlaySeekBar = null;
	private TextView m_tvPlayTimeTextView = null;
	private TextView m_tvRemainTimeTextView = null;

	private String m_szURL = null;
	private int m_nSeekPos = 0;
	/**
	 * True only between onPrepared and Release; guards the calls on m_MediaPlayer made by the
	 * playback methods and timer tasks.
	 */
	private boolean m_bPlayInit = false;
	private Timer m_tSeekTimer = null;
	private Timer m_tUpdateSeekerTimer = null;
	/**
	 * True while the user drags the seek bar, so only drags, not the timer's setProgress calls,
	 * cause seeks.
	 */
	private boolean m_bSeeking = false;

	private List<IRemotePlayerListener> m_ListenerList = new ArrayList<IRemotePlayerListener>();

	/**
	 * Lets Release stop an InitPlayer thread that has not yet begun building the player.
	 */
	private boolean m_bReleasing = false;
	/**
	 * Release spins while this is true, so it does not free a player that is still being set up.
	 */
	private boolean m_bIniting = false;
	private int m_nDeviceWidth = 0;
	private int m_nDeviceHeight = 0;
	private MediaPlayer m_MediaPlayer = null;

	public RemotePlayer(MainActivity MainActivity,
			int nDeviceWidth, int nDeviceHeight,
			SurfaceView svView,
			SeekBar sbPlaySeekBar,
			TextView tvPlayTimeTextView, TextView tvRemainTimeTextView,
			String szURL, long nSeekPos)
	{
		m_MainActivity = MainActivity;
		
		m_nDeviceWidth = nDeviceWidth;
		m_nDeviceHeight = nDeviceHeight;
		
		m_vhViewHolder = svView.getHolder();
		m_sbPlaySeekBar = sbPlaySeekBar;
		m_tvPlayTimeTextView = tvPlayTimeTextView;
		m_tvRemainTimeTextView = tvRemainTimeTextView;

		m_szURL = szURL;
		// The given position is divided by 10000 and truncated before it becomes the seekTo target
		// in onPrepared; for example 1234567 becomes 123.
		m_nSeekPos = (int) (nSeekPos / 10000);

		m_vhViewHolder.addCallback(this);
		m_sbPlaySeekBar.setOnSeekBarChangeListener(this);
	}

	public void InitPlayer()
	{
		m_bIniting = true;
		// Modal and not cancelable; it stays up until onPrepared, onError or one of the failure
		// paths closes it.
		m_MainActivity.m_ProgressDialog = ProgressDialog.show(
				m_MainActivity,
				m_MainActivity.m_Locale.Common_Notification,
				m_MainActivity.m_Locale.Common_Processing, true, false, null);
		
		new Thread()
		{
		    public void run()
		    {
		    	// If a release was requested before this thread ran, no player is created, and the
		    	// progress dialog is closed here since no callback will follow.
		    	if (m_bReleasing)
		    	{
		    		m_MainActivity.CloseProgressDialog();
		    		m_bIniting = false;
		    		return;
		    	}
		    	
		    	try
		    	{
	                m_MediaPlayer = new MediaPlayer();
	                m_MediaPlayer.setDisplay(m_vhViewHolder);
	                m_MediaPlayer.setDataSource(m_szURL);
	                m_MediaPlayer.setOnPreparedListener(RemotePlayer.this);
	                m_MediaPlayer.setOnErrorListener(RemotePlayer.this);
	                // Preparation finishes asynchronously, ending in onPrepared or onError on the
	                // listeners set above.
	                m_MediaPlayer.prepareAsync();
		        }
		        catch (Exception e)
		        {
		        	// No callback will follow a failure here, so the dialog is closed, the player
		        	// released and the listeners told on the UI thread, as onError would be.
		        	m_MainActivity.CloseProgressDialog();
		        	if (m_MediaPlayer != null)
		        		m_MediaPlayer.release();
		        	m_MediaPlayer = null;
		        	e.printStackTrace();
		        	m_MainActivity.runOnUiThread(new Runnable()
		        	{
		        		public void run()
		        		{
		        			FireOnPlayerError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		        		}
		        	});
		        }
		    	
		    	m_bIniting = false;
		    }
		}.start();
	}

	public void Reset(int nDeviceWidth, int nDeviceHeight)
	{
		m_nDeviceWidth = nDeviceWidth;
		m_nDeviceHeight= nDeviceHeight;
		
		SetViewSize();
	}
	
	/**
	 * Waits in 100 ms steps for a running init thread, then stops and frees the player and cancels
	 * both timers. Clearing m_bPlayInit before that makes timer tasks that are already queued do
	 * nothing when they reach the UI thread.
	 */
	public void Release()
	{
		m_bReleasing = true;
		while (m_bIniting)
		{
			try
			{
				Thread.sleep(100);
			}
			catch(Exception e)
			{
			}
		}
		m_bPlayInit = false;

		if (m_MediaPlayer != null)
		{
			if (m_MediaPlayer.isPlaying())
				m_MediaPlayer.stop();
			m_MediaPlayer.release();
			m_MediaPlayer = null;
		}
		DeleteSeekTimer();
		DeleteUpdateSeekerTimer();
		
		m_bReleasing = false;
	}
	
	/**
	 * Sizes the surface buffer to the video's aspect ratio within the device size. Example: a
	 * 640x480 video (1.33) on a 1080x1920 device (0.56) is wider, so height becomes 1080/1.33 =
	 * 810 and the size is 1080x810.
	 */
	public void SetViewSize()
	{
		if (m_MediaPlayer != null)
		{
			int nWidth = m_nDeviceWidth;
			int nHeight = m_nDeviceHeight;
			
			float fSourceWidth = m_MediaPlayer.getVideoWidth();
			float fSourceHeight = m_MediaPlayer.getVideoHeight();
			float fDestWidth = nWidth;
			float fDestHeight = nHeight;
			
			float fSource = fSourceWidth / fSourceHeight;
			float fDest = fDestWidth / fDestHeight;
			if (fSource > fDest)
			{
				nHeight = (int)(fDestWidth / fSource);
			}
			else
			{
				nWidth = (int)(fDestHeight * fSource);
			}
			
			m_vhViewHolder.setFixedSize(nWidth, nHeight);
		}
	}
	
	/**
	 * Debounces seeks: each call cancels the pending one and schedules a new seek 500 ms later, so
	 * a fast drag applies only its last position.
	 */
	private void CreateSeekTimer(final int nNewPos)
	{
		if (m_bPlayInit)
		{
			DeleteSeekTimer();

			m_tSeekTimer = new Timer();
			m_tSeekTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					m_MainActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (m_bPlayInit)
							{
								DeleteSeekTimer();
								
								if (m_bPlayInit && m_MediaPlayer != null)
									m_MediaPlayer.seekTo(nNewPos);
							}
						}
					});
				}
			}, 500);
		}
	}

	private void DeleteSeekTimer()
	{
		if (m_tSeekTimer != null)
		{
			m_tSeekTimer.cancel();
			m_tSeekTimer.purge();
			m_tSeekTimer = null;
		}
	}
	
	/**
	 * Uses a one-shot timer that reschedules itself after each refresh, giving a 500 ms update
	 * loop that ends when m_bPlayInit is false or a step throws, since the catch below skips the
	 * reschedule.
	 */
	private void CreateUpdateSeekerTimer()
	{
		if (m_bPlayInit)
		{
			DeleteUpdateSeekerTimer();
			
			m_tUpdateSeekerTimer = new Timer();
			m_tUpdateSeekerTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					m_MainActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (m_bPlayInit)
							{
								try
								{
									DeleteUpdateSeekerTimer();
									
									// At the end of the stream playback is paused and the bar
									// pinned to its maximum.
									if (m_MediaPlayer.getCurrentPosition() >= m_MediaPlayer.getDuration())
									{
										m_MediaPlayer.pause();
										m_sbPlaySeekBar.setProgress(m_MediaPlayer.getDuration());
									}
									else
									{
										m_sbPlaySeekBar.setProgress(m_MediaPlayer.getCurrentPosition());
									}
									
									// Times show as minutes:seconds with seconds padded to two
									// digits; for 125000 ms played of 200000 this gives 2:05 and
									// -1:15.
									int nPlayTime = m_MediaPlayer.getCurrentPosition()/1000;
									if (nPlayTime % 60 < 10)
										m_tvPlayTimeTextView.setText(("" + (nPlayTime / 60)) + ":0" + (nPlayTime % 60));
									else
										m_tvPlayTimeTextView.setText(("" + (nPlayTime / 60)) + ":" + (nPlayTime % 60));
									int nRemainTime = (m_MediaPlayer.getDuration() - m_MediaPlayer.getCurrentPosition()) / 1000;
									if (nRemainTime % 60 < 10)
										m_tvRemainTimeTextView.setText("-" + (nRemainTime / 60) + ":0" + (nRemainTime % 60));
									else
										m_tvRemainTimeTextView.setText("-" + nRemainTime / 60 + ":" + (nRemainTime % 60));
									
									if (m_MediaPlayer.isPlaying())
									{
										ImageButton img = (ImageButton) m_MainActivity.findViewById(R.id.playback_Play);
										img.setBackgroundResource(R.drawable.pause);  
									}
									else
									{
										ImageButton img = (ImageButton) m_MainActivity.findViewById(R.id.playback_Play);
										img.setBackgroundResource(R.drawable.play);  
									}
									
									CreateUpdateSeekerTimer();
								}
								catch (Exception ex)
								{
								}
							}
						}
					});
				}
			}, 500);
		}
	}

	private void DeleteUpdateSeekerTimer()
	{
		if (m_tUpdateSeekerTimer != null)
		{
			m_tUpdateSeekerTimer.cancel();
			m_tUpdateSeekerTimer.purge();
			m_tUpdateSeekerTimer = null;
		}
	}

	public void SeekTo(int nNewPos)
	{
		if (m_bPlayInit)
		{
			CreateSeekTimer(nNewPos);
		}
	}

	public boolean IsPlaying()
	{
		if (!m_bPlayInit)
			return false;
		return m_MediaPlayer.isPlaying();
	}
	
	public void Play()
	{
		if (m_bPlayInit)
		{
			// Playing from the end first rewinds to zero, so Play restarts a finished recording.
			if (m_MediaPlayer.getCurrentPosition() >= m_MediaPlayer.getDuration())
			{
				m_MediaPlayer.seekTo(0);
			}
			m_MediaPlayer.start();
		}
	}
	
	public void Pause()
	{
		if (m_bPlayInit)
		{
			m_MediaPlayer.pause();
		}
	}
	
	public int GetDuration()
	{
		if (!m_bPlayInit)
			return 0;
		return m_MediaPlayer.getDuration();
	}

	public void AddRemotePlayerListener(IRemotePlayerListener NewPlayerListener)
	{
		m_ListenerList.add(NewPlayerListener);
	}

	public void RemoveRemotePlayerListener(IRemotePlayerListener NewPlayerListener)
	{
		m_ListenerList.remove(NewPlayerListener);
	}

	public void FireOnPlayerReady()
	{
		for (int nIndex = 0; nIndex < m_ListenerList.size(); nIndex++)
			m_ListenerList.get(nIndex).OnPlayerReady();
	}
	public void FireOnPlayerError(int nErrorCode1, int nErrorCode2)
	{
		for (int nIndex = 0; nIndex < m_ListenerList.size(); nIndex++)
			m_ListenerList.get(nIndex).OnPlayerError(nErrorCode1, nErrorCode2);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceCreated(SurfaceHolder Holder)
	{
		InitPlayer();
	}

	/**
	 * The player is released with its surface, and the progress dialog of a pending init closed;
	 * surfaceCreated builds a new player when the surface comes back.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Release();
		m_MainActivity.CloseProgressDialog();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (m_bSeeking)
			SeekTo(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// Refreshes stop during a drag so the timer does not move the thumb under the user's
		// finger; onStopTrackingTouch restarts them.
		DeleteUpdateSeekerTimer();
		m_bSeeking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		CreateUpdateSeekerTimer();
		m_bSeeking = false;
	}

	@Override
	public void onPrepared(MediaPlayer TargetMediaPlayer)
	{
		SetViewSize();
		if (m_MediaPlayer != null)
		{
			// The seek bar's range is the duration, so its progress values are positions that can
			// go straight to seekTo.
			m_sbPlaySeekBar.setMax(m_MediaPlayer.getDuration());
			m_sbPlaySeekBar.setProgress(0);
			
			m_MediaPlayer.start();
			m_MediaPlayer.seekTo(m_nSeekPos);

			// Set only after start and the seek, so the timers and playback methods begin working
			// with a running player.
			m_bPlayInit = true;
			CreateUpdateSeekerTimer();

			FireOnPlayerReady();
		}

		m_MainActivity.CloseProgressDialog();
	}

	@Override
	public boolean onError(MediaPlayer TargetMediaPlayer, int nErrorCode1, int nErrorCode2)
	{
		m_MainActivity.CloseProgressDialog();
		
		// =============== Release Player ===============//
		Release();
		
		FireOnPlayerError(nErrorCode1, nErrorCode2);

		// Returning false tells MediaPlayer the error was not handled.
		return false;
	}
}
