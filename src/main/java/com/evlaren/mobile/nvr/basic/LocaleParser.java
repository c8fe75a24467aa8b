/*
 * Loads the UI text for one supported language from an XML file in the app's assets into public
 * string fields. The LANGUAGE enum maps between an index, a code string and a constant, and it
 * falls back to English for anything unknown, so the stored language code is always one that names
 * an asset file. Each constructor sets that code and calls Load, which pull-parses "<code>.xml"
 * and copies the text of every element whose name matches a field. SetLocaleLanguage only changes
 * the code; Load must be called afterwards for the fields to change.
 */
package com.evlaren.mobile.nvr.basic;

import android.app.Activity;
import android.content.res.AssetManager;

import com.evlaren.mobile.nvr.MainActivity;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LocaleParser 
{
	//------------------------------------------------------------------------------------------//
	//	Static																					//
	//------------------------------------------------------------------------------------------//
	// Language
	public enum LANGUAGE
	{
		ENGLISH ( 0 ),
		TRADITIONAL_CHINESE ( 1 ),
		/**
		 * LAN_MAX is not a language. Its index is the count that ParseString2Index loops up to.
		 * Adding a language needs a new constant below it, LAN_MAX's index raised, and a case in
		 * both switch methods.
		 */
		LAN_MAX ( 2 ),;
		
		/**
		 * Position of the language; the switch methods below key on it and never on ordinal().
		 */
		private final int m_nIndex;

		LANGUAGE( int nIndex )
		{
			m_nIndex = nIndex;
		}

		public String GetString()
		{
			// Goes through the index switch, so LAN_MAX also yields "en" via the default case.
			return ParseIndex2String( this.m_nIndex );
		}
		
		public int GetIndex()
		{
			return m_nIndex;
		}
		
		/**
		 * Any unlisted index, including LAN_MAX's 2 and negatives, falls back to ENGLISH.
		 */
		public static LANGUAGE ParseIndex2Language( int nIndex )
		{
			LANGUAGE RetLanguage;
			
			switch( nIndex )
			{
			case 0: RetLanguage = ENGLISH; break;
			case 1: RetLanguage = TRADITIONAL_CHINESE; break;
			default: RetLanguage = ENGLISH; break;
			}
			
			return RetLanguage;
		}
		
		/**
		 * The code strings also serve as asset file names in Load, so index 1 means the file
		 * "zh.xml" is read.
		 */
		public static String ParseIndex2String( int nIndex )
		{
			String szRetLanguage;
			
			switch( nIndex )
			{
			case 0: szRetLanguage = "en"; break;
			case 1: szRetLanguage = "zh"; break;
			default: szRetLanguage = "en"; break;
			}
			
			return szRetLanguage;
		}
		
		/**
		 * Compares against the code of each index below LAN_MAX and returns the first match. For
		 * example, "zh" gives 1, while "fr" or "ZH" give 0 because equals is case-sensitive.
		 * szLanguage must not be null, since equals is called on it.
		 */
		public static int ParseString2Index( String szLanguage )
		{
			int i = 0;
			
			for( i = 0 ; i < LAN_MAX.GetIndex() ; i++ )
			{
				if( szLanguage.equals( ParseIndex2String( i ) ) )
				{
					return i;
				}
			}
			
			return ENGLISH.GetIndex();
		}
		
		/**
		 * Composes the two lookups, so unknown codes end as ENGLISH.
		 */
		public static LANGUAGE ParseString2Language( String szLanguage )
		{
			return ParseIndex2Language( ParseString2Index( szLanguage ) );
		}
	}
	
	//------------------------------------------------------------------------------------------//
	//	Common																					//
	//------------------------------------------------------------------------------------------//
	public String Common_Required = "";
	public String Common_Cancel = "";
	public String Common_Done = "";
	public String Common_Notification = "";
	public String Common_NVRAddressEmpty = "";
	public String Common_OK = "";
	public String Common_Back = "";
	public String Common_PullDownRefresh = "";
	public String Common_ReleaseRefresh = "";
	public String Common_Loading = "";
	public String Common_AllRequired = "";
	public String Common_Processing = "";
	public String Common_Downloading = "";
	public String Common_InvalidFieldValue = "";
	
	//------------------------------------------------------------------------------------------//
	//	Login																					//
	//------------------------------------------------------------------------------------------//
	public String Login_ServerAddress = "";
	public String Login_UserName = "";
	public String Login_Password = "";
	public String Login_Login = "";
	public String Login_Language = "";
	public String Login_AutoLogin = "";
	public String Login_Setup = "";
	public String Login_Logout = "";
	public String Login_About = "";
	public String Login_AuthenticationFailed = "";
	public String Login_CannotConnectToServer = "";
	public String Login_RememberAccount = "";
	public String Login_DoLogout = "";
	
	//------------------------------------------------------------------------------------------//
	//	Channel																					//
	//------------------------------------------------------------------------------------------//
	public String Channel_Channel = "";
	public String Channel_Online = "";
	public String Channel_Offline = "";
	public String Channel_InsufficientPrivilege = "";
	public String Channel_Information = "";
	public String Channel_SnapshotFailed = "";
	public String Channel_SnapshotSucceeded = "";
	public String Channel_SaveFileIn = "";
	
	//------------------------------------------------------------------------------------------//
	//	CameraInfo																				//
	//------------------------------------------------------------------------------------------//
	public String CameraInfo_Name = "";
	public String CameraInfo_IP = "";
	public String CameraInfo_Format = "";
	public String CameraInfo_FrameRate = "";
	public String CameraInfo_Resolution = "";
	public String CameraInfo_BitRate = "";
	public String CameraInfo_RecordingStream = "";
	public String CameraInfo_Status = "";
	public String CameraInfo_Lowest = "";
	public String CameraInfo_Lower = "";
	public String CameraInfo_Low = "";
	public String CameraInfo_Medium = "";
	public String CameraInfo_High = "";
	public String CameraInfo_Higher = "";
	public String CameraInfo_Highest = "";
	
	//------------------------------------------------------------------------------------------//
	//	Event																					//
	//------------------------------------------------------------------------------------------//
	public String Event_Event = "";
	public String Event_Latest_Events = "";
	public String Event_Event_Result = "";
	public String Event_SearchEvent = "";
	
	public String Event_StartDate = "";
	public String Event_StartTime = "";
	public String Event_EndDate = "";
	public String Event_EndTime = "";
	
	public String Event_SelectChannels = "";
	public String Event_SelectEvents = "";
	
	public String Event_DateSelect = "";
	public String Event_TimeSelect = "";	
	public String Event_NonStop = "";
	public String Event_Motion = "";
	public String Event_Audio = "";
	public String Event_IO = "";
	public String Event_LoadMore = "";
	
	public String Event_EventView = "";
	public String Event_Playback = "";
	public String Event_Download = "";
	
	public String Event_NoData = "";
	public String Event_Download_Succeeded = "";
	public String Event_Download_Failed = "";
	public String Event_Playback_Failed = "";
	public String Event_Format_NG = "";
	
	
	// Context and Language
	Activity m_Context;
	/**
	 * Always one of the codes from ParseIndex2String, because every setter passes through the
	 * index round trip.
	 */
	private String m_szLocaleLanguage;
	
	public LocaleParser( Activity context )
	{
		// Assign Context
		m_Context =context;
		
		// Assign Language
		m_szLocaleLanguage = LANGUAGE.ENGLISH.GetString();
		
		// Load XML		
		Load();
	}
	
	public LocaleParser( Activity context, String szLanguage )
	{
		// Assign Context
		m_Context =context;
		
		// Assign Language
		m_szLocaleLanguage = LANGUAGE.ParseIndex2String( LANGUAGE.ParseString2Index( szLanguage ) );
		
		// Load XML
		Load();
	}
	
	/**
	 * Returns a parser positioned at the start of the asset stream. Decoding is set to UTF-8 here,
	 * so the file must be stored in that encoding.
	 */
	private XmlPullParser OpenLanguageXML( String FileName ) throws Exception
	{
		// Open language file from assets
		AssetManager am = m_Context.getAssets();
		// AssetManager.open throws IOException when the file is not in assets, which Load catches.
		InputStream DefaultInData = am.open( FileName ); 
		
		// Create pull parser on the file
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); 
		XmlPullParser xpParser = factory.newPullParser(); 
		xpParser.setInput( DefaultInData, "utf-8" );
		
		return xpParser;
	} 
	
	public void SetLocaleLanguage( String szLanguage )
	{
		// Only the code changes here; the text fields keep the old language until Load runs again.
		m_szLocaleLanguage = LANGUAGE.ParseIndex2String( LANGUAGE.ParseString2Index( szLanguage ) );
	}
	
	public String GetLocaleLanguage()
	{
		return m_szLocaleLanguage;
	}
	
	public void Load()
	{
		// Get Language String
		String szLanguageFilename = LANGUAGE.ParseString2Language( m_szLocaleLanguage ).GetString() + ".xml";
		
		try
		{
	    	// Open XML
			XmlPullParser xpParser = OpenLanguageXML( szLanguageFilename );
	
			// The first next() moves past the start of the document to the first real event.
			int eventType = xpParser.next();
	        // True between the start tag of a non-root element and the next end tag; only text
	        // seen in that window is stored.
	        boolean IsReadTag = false;
	        
	        String strTag = null;
	        
	        while ( eventType != XmlPullParser.END_DOCUMENT ) 
	        {
	        	switch ( eventType ) 
	            {
	                case XmlPullParser.START_TAG:
	                	strTag = xpParser.getName();
	                    // The root element does not set the flag, so whitespace between its
	                    // children is not stored under the name "root".
	                    if ( ! strTag.equals( "root" ) )
	                    	IsReadTag = true;
	                    break;
	
	                case XmlPullParser.TEXT:
	                    // After a closing tag the flag is false, so the whitespace that follows a
	                    // child element is skipped and does not overwrite the value just read.
	                    if( IsReadTag )
	                    {
	                    	String strNode = xpParser.getText();
	                    	
	                    	// The first matching name wins; names with no field are logged through
	                    	// MainActivity.DumpMsg and otherwise ignored. An element with no text
	                    	// produces no TEXT event, so its field stays unchanged.
	                    	if( strTag.equals( "Common_Required" )					) Common_Required = strNode;
	                    	else if( strTag.equals( "Common_Cancel" )				) Common_Cancel = strNode;
	                    	else if( strTag.equals( "Common_Done" )					) Common_Done = strNode;
	                    	else if( strTag.equals( "Common_Notification" )			) Common_Notification = strNode;
	                    	else if( strTag.equals( "Common_NVRAddressEmpty" )		) Common_NVRAddressEmpty = strNode;
	                    	else if( strTag.equals( "Common_OK" )					) Common_OK = strNode;
	                    	else if( strTag.equals( "Common_Back" )					) Common_Back = strNode;
	                    	else if( strTag.equals( "Common_PullDownRefresh" )		) Common_PullDownRefresh = strNode;
	                    	else if( strTag.equals( "Common_ReleaseRefresh" )		) Common_ReleaseRefresh = strNode;
	                    	else if( strTag.equals( "Common_Loading" )				) Common_Loading = strNode;
	                    	else if( strTag.equals( "Common_AllRequired" )			) Common_AllRequired = strNode;
	                    	else if( strTag.equals( "Common_Processing" )			) Common_Processing = strNode;
	                    	else if( strTag.equals( "Common_Downloading" )			) Common_Downloading = strNode;
	                    	else if( strTag.equals( "Common_InvalidFieldValue" )	) Common_InvalidFieldValue = strNode;
	                    	else if( strTag.equals( "Login_ServerAddress" )			) Login_ServerAddress = strNode;
	                    	else if( strTag.equals( "Login_UserName" )				) Login_UserName = strNode;
	                    	else if( strTag.equals( "Login_Password" )				) Login_Password = strNode;
	                    	else if( strTag.equals( "Login_Login" )					) Login_Login = strNode;
	                    	else if( strTag.equals( "Login_Language" )				) Login_Language = strNode;
	                    	else if( strTag.equals( "Login_AutoLogin" )				) Login_AutoLogin = strNode;
	                    	else if( strTag.equals( "Login_Setup" )					) Login_Setup = strNode;
	                    	else if( strTag.equals( "Login_Logout" )				) Login_Logout = strNode;
	                    	else if( strTag.equals( "Login_About" )					) Login_About = strNode;
	                    	else if( strTag.equals( "Login_AuthenticationFailed" )	) Login_AuthenticationFailed = strNode;
	                    	else if( strTag.equals( "Login_CannotConnectToServer" ) ) Login_CannotConnectToServer = strNode;
	                    	else if( strTag.equals( "Login_RememberAccount" )		) Login_RememberAccount = strNode;
	                    	else if( strTag.equals( "Login_DoLogout" )				) Login_DoLogout = strNode;
	                    	
	                    	else if( strTag.equals( "Channel_Channel" )					) Channel_Channel = strNode;
	                    	else if( strTag.equals( "Channel_Online" )					) Channel_Online = strNode;
	                    	else if( strTag.equals( "Channel_Offline" )					) Channel_Offline = strNode;
	                    	else if( strTag.equals( "Channel_InsufficientPrivilege" )	) Channel_InsufficientPrivilege = strNode;
	                    	else if( strTag.equals( "Channel_Information" )				) Channel_Information = strNode;
	                    	else if( strTag.equals( "Channel_SnapshotFailed" )			) Channel_SnapshotFailed = strNode;
	                    	else if( strTag.equals( "Channel_SnapshotSucceeded" )		) Channel_SnapshotSucceeded = strNode;
	                    	else if( strTag.equals( "Channel_SaveFileIn" )				) Channel_SaveFileIn = strNode;
	                    	
	                    	else if( strTag.equals( "Login_DoLogout" )					) Login_DoLogout = strNode;
	                    	
	                    	
	                    	else if( strTag.equals( "CameraInfo_Name" )					) CameraInfo_Name = strNode;
	                    	else if( strTag.equals( "CameraInfo_IP" )					) CameraInfo_IP = strNode;
	                    	else if( strTag.equals( "CameraInfo_Format" )				) CameraInfo_Format = strNode;
	                    	else if( strTag.equals( "CameraInfo_FrameRate" )			) CameraInfo_FrameRate = strNode;
	                    	else if( strTag.equals( "CameraInfo_Resolution" )			) CameraInfo_Resolution = strNode;
	                    	else if( strTag.equals( "CameraInfo_BitRate" )				) CameraInfo_BitRate = strNode;
	                    	else if( strTag.equals( "CameraInfo_RecordingStream" )		) CameraInfo_RecordingStream = strNode;
	                    	else if( strTag.equals( "CameraInfo_Status" )				) CameraInfo_Status = strNode;
	                    	else if( strTag.equals( "CameraInfo_Lowest" )				) CameraInfo_Lowest = strNode;
	                    	else if( strTag.equals( "CameraInfo_Lower" )				) CameraInfo_Lower = strNode;
	                    	else if( strTag.equals( "CameraInfo_Low" )					) CameraInfo_Low = strNode;
	                    	else if( strTag.equals( "CameraInfo_Medium" )				) CameraInfo_Medium = strNode;
	                    	else if( strTag.equals( "CameraInfo_High" )					) CameraInfo_High = strNode;
	                    	else if( strTag.equals( "CameraInfo_Higher" )				) CameraInfo_Higher = strNode;
	                    	else if( strTag.equals( "CameraInfo_Highest" )				) CameraInfo_Highest = strNode;
	                    	
	                    	else if( strTag.equals( "Event_Event" )						) Event_Event = strNode;
	                    	else if( strTag.equals( "Event_Latest_Events" )				) Event_Latest_Events = strNode;
	                    	else if( strTag.equals( "Event_Event_Result" )				) Event_Event_Result = strNode;
	                    	else if( strTag.equals( "Event_SearchEvent" )				) Event_SearchEvent = strNode;
	                    	
	                    	else if( strTag.equals( "Event_StartDate" )					) Event_StartDate = strNode;
	                    	else if( strTag.equals( "Event_StartTime" )					) Event_StartTime = strNode;
	                    	else if( strTag.equals( "Event_EndDate" )					) Event_EndDate = strNode;
	                    	else if( strTag.equals( "Event_EndTime" )					) Event_EndTime = strNode;
	                    	
	                    	else if( strTag.equals( "Event_SelectChannels" )			) Event_SelectChannels = strNode;
	                    	else if( strTag.equals( "Event_SelectEvents" )				) Event_SelectEvents = strNode;
	                    	
	                    	else if( strTag.equals( "Event_DateSelect" )				) Event_DateSelect = strNode;
	                    	else if( strTag.equals( "Event_TimeSelect" )				) Event_TimeSelect = strNode;
	                    	else if( strTag.equals( "Event_NonStop" )					) Event_NonStop = strNode;
	                    	else if( strTag.equals( "Event_Motion" )					) Event_Motion = strNode;
	                    	else if( strTag.equals( "Event_Audio" )						) Event_Audio = strNode;
	                    	else if( strTag.equals( "Event_IO" )						) Event_IO = strNode;
	                    	else if( strTag.equals( "Event_LoadMore" )					) Event_LoadMore = strNode;
	                    	
	                    	else if( strTag.equals( "Event_EventView" )					) Event_EventView = strNode;
	                    	else if( strTag.equals( "Event_Playback" )					) Event_Playback = strNode;
	                    	else if( strTag.equals( "Event_Download" )					) Event_Download = strNode;
	                    	
	                    	else if( strTag.equals( "Event_NoData" )					) Event_NoData = strNode;
	                    	else if( strTag.equals( "Event_Download_Succeeded" )		) Event_Download_Succeeded = strNode;
	                    	else if( strTag.equals( "Event_Download_Failed" )			) Event_Download_Failed = strNode;
	                    	else if( strTag.equals( "Event_Playback_Failed" )			) Event_Playback_Failed = strNode;
	                    	else if( strTag.equals( "Event_Format_NG" )					) Event_Format_NG = strNode;
	                    	
	                    	
	                    	else MainActivity.DumpMsg( "Parser String Table, Loss Match = " + strTag );
	                    }
	                    break;
	                // Clearing the flag here is what limits each value to the text directly inside
	                // its own element.
	                case XmlPullParser.END_TAG:
	                    IsReadTag = false;
	                    break;
	            }
	        	eventType = xpParser.next();
	        }
		} 
		catch ( Exception e ) 
		{  
			// A parse error stops the loop. Fields set before it keep their new text and the rest
			// keep their old text, so a reload can leave a mix of two languages.
			e.printStackTrace();  
		} 
	}
}
