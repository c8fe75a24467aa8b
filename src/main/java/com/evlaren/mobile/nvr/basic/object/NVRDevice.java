/*
 * Holds device-level information about an NVR: identity strings plus three string arrays for
 * system time, operating time and temperature. It does no parsing or validation. The constructor
 * assigns each argument to the matching public field and keeps the arrays as the same references
 * the caller passed, so later changes to them show through.
 */
package com.evlaren.mobile.nvr.basic.object;

import com.evlaren.mobile.nvr.MainActivity;

public class NVRDevice
{
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//  ATTRIBUTE
	public MainActivity m_MainActivity = null;

	public String m_szServerName = null;
	public String m_szSN = null;
	public String m_szModel = null;
	public String m_szPhyicalMemSize = null;
	public String m_szFirmware = null;
	public String[] m_szSystemTimeList = null;
    public String[] m_szOperatingTimeList = null;
	public String[] m_szTemperatureList = null;


	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//  METHOD
	public NVRDevice( MainActivity MainActivity,
					  String szServerName,
					  String szSN,
					  String szModel,
					  String szPhyicalMemSize,
					  String szFirmware,
					  String[] szSystemTimeList,
                      String[] szOperatingTimeList,
					  String[] szTemperatureList )
	{
		m_MainActivity = MainActivity;

		m_szServerName = szServerName;
		m_szSN = szSN;
		m_szModel = szModel;
		m_szPhyicalMemSize = szPhyicalMemSize;
		m_szFirmware = szFirmware;
		m_szSystemTimeList = szSystemTimeList;
        m_szOperatingTimeList = szOperatingTimeList;
		m_szTemperatureList = szTemperatureList;
	}
}
