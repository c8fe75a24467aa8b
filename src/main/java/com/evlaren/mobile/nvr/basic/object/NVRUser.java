/*
 * Holds one NVR user's name, group and a list with one capability record per channel, where each
 * record flags which features (live view, playback, PTZ, audio, talk, recording, IO) the user may
 * use on that channel. The list is kept as the same reference the caller passed, so later changes
 * by the caller show through, and its size is the channel count.
 */
package com.evlaren.mobile.nvr.basic.object;

import com.evlaren.mobile.nvr.MainActivity;

import java.util.List;

public class NVRUser
{
	// ============================ Class ==========================//
	public static class ChannelCapability
	{
		public int m_nChannelIndex = -1;
		public boolean m_bLiveView = false;
		public boolean m_bPlayback = false;
		public boolean m_bPTZ = false;
		public boolean m_bAudio = false;
		public boolean m_bTalk = false;
		public boolean m_bRecording = false;
		public boolean m_bIO = false;
		
		public ChannelCapability(int nChannelIndex, boolean bLiveView, boolean bPlayback, boolean bPTZ, boolean bAudio, boolean bTalk,
				boolean bRecording, boolean bIO)
		{
			m_nChannelIndex = nChannelIndex;
			m_bLiveView = bLiveView;
			m_bPlayback = bPlayback;
			m_bPTZ = bPTZ;
			m_bAudio = bAudio;
			m_bTalk = bTalk;
			m_bRecording = bRecording;
			m_bIO = bIO;
		}
	}
	
	public MainActivity							m_MainActivity = null;
	
	public String								m_szUserName;
	public String								m_szUserGroup;
	public List<ChannelCapability>				m_ChannelCapabilityList;
	
	public NVRUser(MainActivity MainActivity, String szUserName, String szUserGroup, List<ChannelCapability> ChannelCapabilityList)
	{
		m_MainActivity = MainActivity;
		m_szUserName = szUserName;
		m_szUserGroup = szUserGroup;
		m_ChannelCapabilityList = ChannelCapabilityList;
	}

	/**
	 * Needs a non-null list from the constructor; it counts entries, so two records with the same
	 * channel index count twice.
	 */
	public int GetChannelCount()
	{
		return m_ChannelCapabilityList.size();
	}
}
