/*
 * Shows a channel's live picture by polling it for still bitmaps on a worker thread and painting
 * each one, letterboxed, onto a SurfaceView. Start launches a video thread and an audio thread,
 * each only if its reference is null. StartRelease raises both stop flags, and each thread clears
 * its own reference on exit, so a caller polls IsReleaseFinish until both are gone before dropping
 * the player. The display size is read once, in the constructor, and every frame is fitted to it.
 */
package com.evlaren.mobile.nvr.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.view.SurfaceView;

import com.evlaren.mobile.nvr.MainActivity;
import com.evlaren.mobile.nvr.basic.object.NVRChannel;

public class LivePlayer
{
	private SurfaceView								m_svPlayerView = null;
	
	private NVRChannel								m_NVRChannel = null;

	private int										m_nDisplayWidth = 0;
	private int										m_nDisplayHeight = 0;
	private Paint									m_MainPaint = new Paint();
	/**
	 * Set on each canvas to turn on anti-aliasing and bitmap filtering, so scaled frames are
	 * smoothed.
	 */
	private PaintFlagsDrawFilter					m_MainDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	
	// Volatile: StartRelease and IsReleaseFinish run on the UI thread while the worker threads loop.
	private volatile Thread							m_VideoThread = null;
	private volatile Thread							m_AudioThread = null;
	private volatile boolean						m_bStopVideoThread = true;
	private volatile boolean						m_bStopAudioThread = true;
	
	
	
	public LivePlayer(MainActivity Activity, NVRChannel TargetChannel, SurfaceView svView)
	{
		m_NVRChannel = TargetChannel;
		m_svPlayerView = svView;
		
		m_MainPaint.setDither(true);
		m_MainPaint.setAntiAlias(true);
		
		// CalculateDestRect uses these two values for every frame; a later resize of the view does
		// not change them.
		m_nDisplayWidth = m_svPlayerView.getWidth();
		m_nDisplayHeight = m_svPlayerView.getHeight();
	}
	
	public void Start()
	{
		if (m_VideoThread == null)
		{
			m_bStopVideoThread = false;
			
			m_VideoThread = new Thread()
	        {
	            public void run()
	            {
	            	while (m_bStopVideoThread == false)
	            	{
	                	try
	        			{
	        				Thread.sleep(10);
	        			}
	        			catch (Exception e)
	        			{
	        			}
	                	if (m_bStopVideoThread) break;
                		
	                	if (m_NVRChannel == null || m_svPlayerView == null) continue; 

	                	Bitmap bmSource = m_NVRChannel.GetSnapshot(1, 1, 0, 5000, 5000, m_NVRChannel.IsServerRelaySnapshot());
	                	if (bmSource == null) continue;
	                	
                		// Checked again after the fetch, so a release requested meanwhile stops
                		// the thread before it draws.
                		if (m_bStopVideoThread) break;

	                	// lockCanvas yields null while the surface is not available; that frame is
	                	// then dropped and the loop tries again.
	                	Canvas cCanvas = m_svPlayerView.getHolder().lockCanvas();
	                	if (cCanvas != null)
	                	{
	                		// The black fill comes first so the bars left by letterboxing do not
	                		// keep old pixels.
	                		cCanvas.drawRGB(0, 0, 0);
							cCanvas.setDrawFilter(m_MainDrawFilter);
							
							Rect rcDest = new Rect();
							Rect rcSrc = new Rect();
							
							CalculateDestRect(bmSource, rcSrc, rcDest);
							cCanvas.drawBitmap(bmSource,	rcSrc, rcDest, m_MainPaint);
							
							m_svPlayerView.getHolder().unlockCanvasAndPost(cCanvas);
	                	}
	            	}
	            	
	            	
	            	
	            	// Clearing the reference is what IsReleaseFinish waits for, and it lets a
	            	// later Start create a fresh thread.
	            	m_VideoThread = null;
	            }
	        };
	        m_VideoThread.start();
		}
		if (m_AudioThread == null)
		{
			m_bStopAudioThread = false;
			
			m_AudioThread = new Thread()
	        {
	            public void run()
	            {
	            	while (true)
	            	{
	            		try
	        			{
	        				Thread.sleep(10);
	        			}
	        			catch (Exception e)
	        			{
	        			}
	            		if (m_bStopAudioThread)
	            			break;
	            	}
	            	
	            	
	            	m_AudioThread = null;
	            }
	        };
	        m_AudioThread.start();
		}
	}
	
	public void StartRelease()
	{
		m_bStopVideoThread = true;
		m_bStopAudioThread = true;
	}
	
	public boolean IsReleaseFinish()
	{
		return (m_VideoThread == null && m_AudioThread == null);
	}
	
	/**
	 * Fits the whole bitmap inside the display size, keeping its aspect ratio, then centers it.
	 * Example: a 1920x1080 frame (ratio 1.78) on a 1000x1000 view is wider, so height is 1000/1.78
	 * = 562, top margin (1000-562)/2 = 219, giving dest (0, 219, 1000, 781).
	 */
	private void CalculateDestRect(Bitmap bmSource, Rect rcSource, Rect rcDest)
	{
		int nSrcBaseWidth = bmSource.getWidth();
		int nSrcBaseHeight = bmSource.getHeight();
		float fSrcBaseRatio = (float)nSrcBaseWidth / (float)nSrcBaseHeight;
		
		int nDestBaseWidth = m_nDisplayWidth;
		int nDestBaseHeight = m_nDisplayHeight;
		float fDestBaseRatio = (float)nDestBaseWidth / (float)nDestBaseHeight; 
		
		rcSource.set(0, 0, nSrcBaseWidth, nSrcBaseHeight);
		int nDestWidth = nDestBaseWidth;
		int nDestHeight = nDestBaseHeight;
		if (fSrcBaseRatio > fDestBaseRatio)
		{
			nDestHeight = (int)(nDestBaseWidth/fSrcBaseRatio);
		}
		else
		{
			nDestWidth = (int)(nDestBaseHeight * fSrcBaseRatio); 
		}
		int nMarginWidth = (nDestBaseWidth-nDestWidth)/2;
		int nMarginHeight = (nDestBaseHeight-nDestHeight)/2;
		
		rcDest.set(nMarginWidth, nMarginHeight, nMarginWidth+nDestWidth, nMarginHeight+nDestHeight);
	}
}
