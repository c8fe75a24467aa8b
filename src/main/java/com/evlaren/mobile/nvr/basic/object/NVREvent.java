/*
 * Describes one recorded event on a channel: its channel number, time text, type, a seek position
 * and a URL. Integer type codes 0 to 5 are parsed into EVENT_TYPE. GetType maps each constant back
 * to that same index to fetch a localized label from MainActivity's locale through GetTypeString.
 * Codes 1 and 2, and UNKNOWN, display as an empty string.
 */
package com.evlaren.mobile.nvr.basic.object;

import com.evlaren.mobile.nvr.MainActivity;

public class NVREvent
{
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//  ENUM
	public enum EVENT_TYPE
	{
		UNKNOWN,
		MOTION,
		TEMPERING,
		SCHEDULE,
		AUDIO,
		IO,
		MANUAL;

		/**
		 * Codes follow the declaration order after UNKNOWN, so 3 gives AUDIO; values outside 0 to
		 * 5 give UNKNOWN.
		 */
		public static EVENT_TYPE Parse(int nType)
		{
			EVENT_TYPE Result = UNKNOWN;
			switch (nType)
			{
				case 0:
					Result = MOTION;
					break;

				case 1:
					Result = TEMPERING;
					break;

				case 2:
					Result = SCHEDULE;
					break;

				case 3:
					Result = AUDIO;
					break;

				case 4:
					Result = IO;
					break;

				case 5:
					Result = MANUAL;
					break;
			}
			return Result;
		}
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//  ATTRIBUTE
	public MainActivity m_MainActivity = null;

	public int            m_nChannel = 0;
	public String         m_szDateTime = null;
	public EVENT_TYPE     m_Type = EVENT_TYPE.UNKNOWN;
	public long           m_nSeekTime = 0L;
	public String         m_szURL = null;

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//  METHOD
	public static int GetTypeCount()
	{
		// Equals the number of EVENT_TYPE constants besides UNKNOWN, which is the number of codes
		// 0 to 5 that Parse accepts.
		return 6;
	}

	public static int GetTypeAvalibleCount()
	{
		// Four of the six indices in GetTypeString return a locale label: 0, 3, 4 and 5.
		return 4;
	}

	public static String GetTypeString(MainActivity MainActivity, int nTypeIndex)
	{
		String szType = "";
		switch(nTypeIndex)
		{
			case 0:
				szType = MainActivity.m_Locale.Event_Motion;
				break;

			case 1:
				szType = "";
				break;

			case 2:
				szType = "";
				break;

			case 3:
				szType = MainActivity.m_Locale.Event_Audio;
				break;

			case 4:
				szType = MainActivity.m_Locale.Event_IO;
				break;

			case 5:
				// MANUAL events are labelled with the non-stop text.
				szType = MainActivity.m_Locale.Event_NonStop;
				break;
		}
		return szType;
	}

	public NVREvent( MainActivity MainActivity,
					 int nChannel,
					 String szDateTime,
					 int nType,
					 long nSeekTime,
					 String szURL)
	{
		m_MainActivity = MainActivity;

		m_nChannel = nChannel;
		m_szDateTime = szDateTime;
		m_Type = EVENT_TYPE.Parse(nType);
		m_nSeekTime = nSeekTime;
		m_szURL = szURL;
	}

	public String GetChannel()
	{
		// Uses the same two-digit padding as NVRChannel.GetChannel: channel 7 gives CH07.
		return m_nChannel > 9 ? "CH" + m_nChannel : "CH0" + m_nChannel;
	}

	public String GetType()
	{
		String szType = "";
		switch(m_Type)
		{
			case UNKNOWN:
				szType = "";
				break;

			case MOTION:
				szType = GetTypeString(m_MainActivity, 0);
				break;

			case TEMPERING:
				szType = GetTypeString(m_MainActivity, 1);
				break;

			case SCHEDULE:
				szType = GetTypeString(m_MainActivity, 2);
				break;

			case AUDIO:
				szType = GetTypeString(m_MainActivity, 3);
				break;

			case IO:
				szType = GetTypeString(m_MainActivity, 4);
				break;

			case MANUAL:
				szType = GetTypeString(m_MainActivity, 5);
				break;
		}
		return szType;
	}

	public String GetTime()
	{
		return m_szDateTime;
	}
}
