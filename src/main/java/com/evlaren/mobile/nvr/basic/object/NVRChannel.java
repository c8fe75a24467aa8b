/*
 * Holds one NVR channel's camera settings, turns them into display strings and fetches a scaled
 * snapshot bitmap. The constructor converts raw integer and string codes into the nested enums,
 * and each enum's Parse falls back to UNKNOWN for any value it does not recognise. The URL
 * builders use the WAN address instead of the local IP whenever one is set.
 * UpdateSnapshotForChannelList runs GetSnapshot on a new thread, stores the result in m_Snapshot
 * and asks MainActivity to redraw the channel list. As a result, m_Snapshot and m_bServerRelaySS
 * are written off the calling thread.
 */
package com.evlaren.mobile.nvr.basic.object;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evlaren.mobile.nvr.MainActivity;
import com.evlaren.mobile.nvr.R;
import com.evlaren.mobile.nvr.utility.HTTPClient;
import com.evlaren.mobile.nvr.utility.UtilityFunction;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class NVRChannel
{
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//  ENUM
	public enum STREAMING_MODE
	{
		UNKNOWN,
		DIRECT,
		NVR_RELAY;

		/**
		 * Maps code 0 to DIRECT and 1 to NVR_RELAY; any other code, such as 2 or -1, yields
		 * UNKNOWN.
		 */
		public static STREAMING_MODE Parse(int nType)
		{
			STREAMING_MODE Result = UNKNOWN;
			switch (nType)
			{
				case 0:
					Result = DIRECT;
					break;

				case 1:
					Result = NVR_RELAY;
					break;
			}
			return Result;
		}
	}


	public enum CAMERA_STATUS
	{
		UNKNOWN,
		DISCONNECTED,
		CONNECTED;

		/**
		 * Code 0 means DISCONNECTED and 1 means CONNECTED; everything else stays UNKNOWN, which
		 * GetStatus still shows as offline.
		 */
		public static CAMERA_STATUS Parse(int nType)
		{
			CAMERA_STATUS Result = UNKNOWN;
			switch (nType)
			{
				case 0:
					Result = DISCONNECTED;
					break;

				case 1:
					Result = CONNECTED;
					break;
			}
			return Result;
		}
	}


	public enum STREAM_AUDIO_TYPE
	{
		UNKNOWN,
		PCM,
		AAC;

		/**
		 * Matching is exact and case-sensitive, so "pcm" gives UNKNOWN; szType must not be null
		 * because equals is called on it.
		 */
		public static STREAM_AUDIO_TYPE Parse(String szType)
		{
			STREAM_AUDIO_TYPE Result = UNKNOWN;
			if(szType.equals("PCM"))
			{
				Result = PCM;
			}
			else if(szType.equals("AAC"))
			{
				Result = AAC;
			}
			return Result;
		}
	}


	public enum STREAM_VIDEO_TYPE
	{
		UNKNOWN,
		H264,
		MPEG4,
		MJPEG;

		/**
		 * Exact, case-sensitive match as in STREAM_AUDIO_TYPE.Parse; szType must be non-null.
		 */
		public static STREAM_VIDEO_TYPE Parse(String szType)
		{
			STREAM_VIDEO_TYPE Result = UNKNOWN;
			if (szType.equals("H264"))
			{
				Result = H264;
			}
			else if (szType.equals("MPEG4"))
			{
				Result = MPEG4;
			}
			else if (szType.equals("MJPEG"))
			{
				Result = MJPEG;
			}
			return Result;
		}

		/**
		 * Inverse of Parse for the three known formats; UNKNOWN maps to an empty string, which
		 * Parse turns back into UNKNOWN, so every constant survives a round trip.
		 */
		public static String ToString(STREAM_VIDEO_TYPE Type)
		{
			String szType = "";
			switch(Type)
			{
				case UNKNOWN:
					szType = "";
					break;

				case H264:
					szType = "H264";
					break;

				case MPEG4:
					szType = "MPEG4";
					break;

				case MJPEG:
					szType = "MJPEG";
					break;
			}
			return szType;
		}
	}

	public enum VIDEO_MODE
	{
		UNKNOWN,
		MOTION_ADAPTIVE,
		TURBO_PICTURE,
		AREA_OF_INTEREST;

		/**
		 * Codes 0, 1 and 2 select the three modes in the order declared after UNKNOWN; other codes
		 * give UNKNOWN.
		 */
		public static VIDEO_MODE Parse(int nType)
		{
			VIDEO_MODE Result = UNKNOWN;
			switch (nType)
			{
				case 0:
					Result = MOTION_ADAPTIVE;
					break;
				case 1:
					Result = TURBO_PICTURE;
					break;
				case 2:
					Result = AREA_OF_INTEREST;
					break;
			}
			return Result;
		}
	}



	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//  ATTRIBUTE
	public MainActivity     m_MainActivity = null;

	/**
	 * One-based channel number: GetSnapshot reads the capability list at m_nIndex - 1, while
	 * GetChannel and the relay snapshot request use it unchanged.
	 */
	public int              m_nIndex = 0;
	public String			m_szName = null;
	public String 			m_szIP = null;
	public String			m_szUserName = null;
	public String 			m_szUserPassword = null;
	public int  		    m_nHttpPort = 0;
	public int    			m_nRtspPort = 0;
	public boolean          m_bRtspByTCP = false;
	/**
	 * When non-empty, this replaces m_szIP as the host in GetCgiURL, GetURL and GetIP.
	 */
	public String 			m_szWanIP = null;
	public String 			m_szManufacture = null;
	public String 			m_szModel = null;
	public int              m_nRecordingStreamIndex = 0;
	public STREAM_VIDEO_TYPE m_VideoFormatType = STREAM_VIDEO_TYPE.UNKNOWN;
	public VIDEO_MODE       m_VideoMode = VIDEO_MODE.UNKNOWN;
	public int              m_nVideoFramerate = 0;
	public int				m_nVideoWidth = 0;
	public int				m_nVideoHeight = 0;
	/**
	 * Index decoded by GetVideoBiterate, where only values 3 to 9 have a label.
	 */
	public int       		m_nVideoBiterateIndex = 0;
	public boolean			m_bEnableAudioRecording = false;
	public CAMERA_STATUS    m_Status = CAMERA_STATUS.UNKNOWN;
	public int 				m_nLiveViewStreamIndex = 0;
	public STREAMING_MODE   m_StreamingMode = STREAMING_MODE.UNKNOWN;
	public STREAM_AUDIO_TYPE	m_AudioFormatType = STREAM_AUDIO_TYPE.UNKNOWN;

	/**
	 * Last fetched snapshot or the failure image, assigned by the worker thread in
	 * UpdateSnapshotForChannelList.
	 */
	public Bitmap			m_Snapshot = null;
	/**
	 * Set to true only when the fetched snapshot was null and the failure image was substituted;
	 * this class never resets it.
	 */
	public boolean          m_bServerRelaySS = false;

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//  METHOD
	public NVRChannel( MainActivity MainActivity,
			           int nIndex,
					   String szName,
					   String szIP,
					   String szUserName,
					   String szUserPassword,
					   int nHttpPort,
					   int nRtspPort,
					   boolean bRtspByTCP,
					   String sWanIP,
					   String szManufacture,
                       String szModel,
                       int nRecordingStreamIndex,
					   String szVideoFormat,
                       int nVideoMode,
					   int nVideoFramerate,
					   int nVideoWidth,
					   int nVideoHeight,
					   int nVideoBiterateIndex,
					   int nEnableAudioRecording,
					   int nStatus,
					   int nLiveViewStreamIndex,
					   int nStreamingMode,
                       String szAudioFormat )
	{
		m_MainActivity = MainActivity;

		m_nIndex = nIndex;
		m_szName = szName;
		m_szIP = szIP;
		m_szUserName = szUserName;
		m_szUserPassword = szUserPassword;
		m_nHttpPort = nHttpPort;
		m_nRtspPort = nRtspPort;
		m_bRtspByTCP = bRtspByTCP;
		m_szWanIP = sWanIP;

		m_szManufacture = szManufacture;
		m_szModel = szModel;

		m_nRecordingStreamIndex = nRecordingStreamIndex;

		// Raw codes are normalised here, so unrecognised values become UNKNOWN rather than
		// failing.
		m_VideoFormatType = STREAM_VIDEO_TYPE.Parse(szVideoFormat);
		m_VideoMode = VIDEO_MODE.Parse(nVideoMode);
		m_nVideoFramerate = nVideoFramerate;
		m_nVideoWidth = nVideoWidth;
		m_nVideoHeight = nVideoHeight;
		m_nVideoBiterateIndex = nVideoBiterateIndex;
		// Any non-zero value, not only 1, enables audio recording.
		m_bEnableAudioRecording = (nEnableAudioRecording != 0);


		m_Status = CAMERA_STATUS.Parse(nStatus);
		m_nLiveViewStreamIndex = nLiveViewStreamIndex;
		m_StreamingMode = STREAMING_MODE.Parse(nStreamingMode);


		m_AudioFormatType = STREAM_AUDIO_TYPE.Parse(szAudioFormat);
	}


	/**
	 * Builds http, host, port, then cgi-bin and the target. The host is m_szWanIP when non-empty,
	 * otherwise m_szIP, and the HTTP port is the same in both cases. For example, target
	 * view/ss.cgi?channel=2 with port 80 ends in :80/cgi-bin/view/ss.cgi?channel=2.
	 */
	public String GetCgiURL(String szTargetCGI)
	{
		String szReturnCGI = "http://" + m_szIP + ":" + m_nHttpPort + "/cgi-bin/" + szTargetCGI;
		if(m_szWanIP != null && m_szWanIP.length() > 0)
		{
			szReturnCGI = "http://" + m_szWanIP + ":" + m_nHttpPort + "/cgi-bin/" + szTargetCGI;
		}
		return  szReturnCGI;
	}


	/**
	 * Uses the same host choice as GetCgiURL but puts the target directly under the root, without
	 * the cgi-bin segment.
	 */
	public String GetURL(String szTargetURL)
	{
		String szReturnCGI = "http://" + m_szIP + ":" + m_nHttpPort + "/" + szTargetURL;
		if(m_szWanIP != null && m_szWanIP.length() > 0)
		{
			szReturnCGI = "http://" + m_szWanIP + ":" + m_nHttpPort + "/" + szTargetURL;
		}
		return  szReturnCGI;
	}



	/**
	 * Fetches on a new thread so the caller is not blocked. It uses direct mode with 3 tries, 500
	 * ms between tries, a 5000 ms connect timeout and a 30000 ms socket timeout.
	 */
	public void UpdateSnapshotForChannelList(final int nChannelIndex)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				m_Snapshot = GetSnapshot(nChannelIndex, 3, 500, 5000, 30000, false);
				// A null result, whether from a failed request or from the early return in
				// GetSnapshot, is replaced by the bundled failure image and flagged.
				if(m_Snapshot == null)
				{
					m_Snapshot = BitmapFactory.decodeResource(m_MainActivity.getResources(), R.drawable.ss_failed);
					m_bServerRelaySS = true;
				}

				// Runs after m_Snapshot is assigned so the refreshed list shows the new image; the
				// refresh is keyed by m_nIndex.
				m_MainActivity.RefreshChannelList(m_nIndex);
			}
		}.start();
	}


	/**
	 * Returns a bitmap scaled to MainActivity's snapshot size, or null. Relay mode asks the NVR,
	 * with the app login, to capture the channel and then downloads the stored JPEG. Direct mode
	 * talks to the camera with the channel's own credentials. The retry and timeout arguments and
	 * nChannelIndex are used only in direct mode.
	 */
	public Bitmap GetSnapshot(int nChannelIndex, int nRetry, int nRetrySleepMilliSec, int nConnectTimeout, int nSocketTimeout, boolean bRelayMode)
	{
		Bitmap bmSnapshot = null;
		// The capability list is zero-based and m_nIndex is one-based, so channel 1 reads element
		// 0.
		NVRUser.ChannelCapability TargetCapability = m_MainActivity.m_NVRUser.m_ChannelCapabilityList.get(m_nIndex -1);
		// No request is made when live view is not permitted or the camera is not CONNECTED;
		// UNKNOWN status counts as not connected.
		if( (!TargetCapability.m_bLiveView) ||
				(m_Status != CAMERA_STATUS.CONNECTED)
				)
		{
			return bmSnapshot;
		}


		try
		{
			if(bRelayMode)
			{
				String szTargetCGI = "Camera.cgi";
				String szParam = "SnapshotCameraByChannel";
				List<BasicNameValuePair> PostData = new ArrayList<BasicNameValuePair>();
				PostData.add(new BasicNameValuePair(szParam, String.valueOf(m_nIndex)));
				byte[] pResult = HTTPClient.HTTPPost(m_MainActivity.GetURL(szTargetCGI), PostData, m_MainActivity.m_Config.m_szLoginUserName, m_MainActivity.m_Config.m_szLoginUserPassword);
				if (pResult != null)
				{
					String szResult = new String(pResult, "UTF-8");

					// The reply is pipe-separated. For example, SnapshotCameraByChannel|1 passes
					// both checks below, while a reply naming another parameter or carrying a
					// count of 0 yields null.
					String[] szResultListTemp = szResult.split("\\|");
					if (szResultListTemp.length >= 2)
					{
						if (szResultListTemp[0].equals(szParam))
						{
							// A non-numeric second field throws NumberFormatException, which the
							// outer catch turns into a null result.
							int nResult = Integer.valueOf(szResultListTemp[1]);
							if (nResult >= 1)
							{
								// The capture is read back from a fixed per-channel path on the
								// NVR, such as /setup/Snapshot4.jpg for channel 4, through
								// GetNormalURL rather than GetURL.
								String szTargetPath = "/setup/Snapshot" + m_nIndex + ".jpg";
								byte[] pSnapshot = HTTPClient.HTTPGet(m_MainActivity.GetNormalURL(szTargetPath), m_MainActivity.m_Config.m_szLoginUserName, m_MainActivity.m_Config.m_szLoginUserPassword);
								if (pSnapshot != null)
								{
									bmSnapshot = UtilityFunction.ScaleBitmap(UtilityFunction.ByteArray2Image(pSnapshot), m_MainActivity.m_nSnapshotHeightPixel, m_MainActivity.m_nSnapshotWidthPixel);
								}
							}
						}
					}
				}
			}
			else
			{
				// The body of this first request is not inspected; only a non-null response lets
				// the second request fetch snapshot.jpg.
				String szTargetCGI = "view/ss.cgi?channel=" + nChannelIndex;
				byte[] pResult = HTTPClient.HTTPGet(GetCgiURL(szTargetCGI), m_szUserName, m_szUserPassword, nRetry, nRetrySleepMilliSec, nConnectTimeout, nSocketTimeout);
				if (pResult != null)
				{
					String szTargetURL = "snapshot.jpg";
					byte[] pSnapshot = HTTPClient.HTTPGet(GetURL(szTargetURL), m_szUserName, m_szUserPassword, nRetry, nRetrySleepMilliSec, nConnectTimeout, nSocketTimeout);
					if (pSnapshot != null)
					{
						bmSnapshot = UtilityFunction.ScaleBitmap(UtilityFunction.ByteArray2Image(pSnapshot), m_MainActivity.m_nSnapshotHeightPixel, m_MainActivity.m_nSnapshotWidthPixel);
					}
				}
			}
		}
		catch(Exception e){}
		// Any exception in either branch leaves bmSnapshot null.
		return bmSnapshot;
	}


	public boolean IsServerRelaySnapshot() {
		return m_bServerRelaySS;
	}

	public String GetChannel()
	{
		// Pads to two digits: channel 5 gives CH05 and channel 12 gives CH12.
		return m_nIndex > 9 ? "CH" + m_nIndex : "CH0" + m_nIndex;
	}


	public String GetName()
	{
		return m_szName;
	}


	/**
	 * Reports the same host that the URL builders use.
	 */
	public String GetIP()
	{
		String szIP = m_szIP;
		if(m_szWanIP != null && m_szWanIP.length() > 0)
		{
			szIP = m_szWanIP;
		}
		return szIP;
	}


	/**
	 * Produces the same strings as STREAM_VIDEO_TYPE.ToString.
	 */
	public String GetVideoFormat()
	{
		String szType = "";
		switch(m_VideoFormatType)
		{
			case UNKNOWN:
				szType = "";
				break;

			case H264:
				szType = "H264";
				break;

			case MPEG4:
				szType = "MPEG4";
				break;

			case MJPEG:
				szType = "MJPEG";
				break;
		}
		return szType;
	}


	public String GetVideoFramerate()
	{
		return m_nVideoFramerate + " fps";
	}


	public String GetVideoResolution()
	{
		return m_nVideoWidth + "x" + m_nVideoHeight;
	}


	/**
	 * Indices 3 to 9 map to 64Kbps through 3Mbps; any other index, such as 2 or 10, returns an
	 * empty string.
	 */
	public String GetVideoBiterate()
	{
		String szType = "";
		switch(m_nVideoBiterateIndex)
		{
			case 3:
				szType = "64Kbps";
				break;

			case 4:
				szType = "128Kbps";
				break;

			case 5:
				szType = "256Kbps";
				break;

			case 6:
				szType = "512Kbps";
				break;

			case 7:
				szType = "1Mbps";
				break;

			case 8:
				szType = "1.5Mbps";
				break;

			case 9:
				szType = "3Mbps";
				break;
		}
		return szType;
	}


	public String GetRecordingStreamIndex()
	{
		return String.valueOf(m_nRecordingStreamIndex);
	}


	/**
	 * PCM is displayed as G.711 rather than as the enum name.
	 */
	public String GetAudioFormat()
	{
		String szType = "";
		switch(m_AudioFormatType)
		{
			case UNKNOWN:
				szType = "";
				break;

			case PCM:
				szType = "G.711";
				break;

			case AAC:
				szType = "AAC";
				break;
		}
		return szType;
	}


	/**
	 * UNKNOWN and DISCONNECTED share the offline text. Labels come from MainActivity's locale, so
	 * m_MainActivity must be set.
	 */
	public String GetStatus()
	{
		String szType = "";
		switch(m_Status)
		{
			case UNKNOWN:
				szType = m_MainActivity.m_Locale.Channel_Offline;
				break;

			case DISCONNECTED:
				szType = m_MainActivity.m_Locale.Channel_Offline;
				break;

			case CONNECTED:
				szType =  m_MainActivity.m_Locale.Channel_Online;
				break;
		}
		return szType;
	}
}
