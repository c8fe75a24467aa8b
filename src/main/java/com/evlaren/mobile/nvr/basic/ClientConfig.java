/*
 * Holds the app's login and preference settings, keeps them in an XML file in the app's private
 * storage, and builds the external-storage folder paths the app uses. LoadDeviceConfig is the only
 * way to get an instance. It runs the private constructor, which creates the temp and download
 * folders, sets device defaults, then reads the file with DOM and copies in each tag in a fixed
 * order. If the file is absent, defaults are written. If it is unreadable or lacks any expected
 * tag, it is deleted, rewritten and the failure flag is set. SaveDeviceConfig writes the same
 * seven tags the loader expects, so the two methods must change together.
 */
package com.evlaren.mobile.nvr.basic;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import com.evlaren.mobile.nvr.MainActivity;
import com.evlaren.mobile.nvr.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class ClientConfig 
{
	//------------------------------------------------------------------------------------------//
	//	Static Parameter																		//
	//------------------------------------------------------------------------------------------//
	// Folder Name
	public static final String DEFAULT_APP_FILEFOLDER = "Remote NVR";
	public static final String DEFAULT_TEMP_FILEFOLDER = "Temp";
	public static final String DEFAULT_DOWNLOAD_FILEFOLDER = "Download";
	public static final String SETTING_FILEFOLDER = "Setting";
	
	// File Name
	public static final String DEFAULT_FILENAME = "config.xml";		
	
	// File format
	public static final String SNAPSHOT_FORMAT = ".jpg";
	
	
	//------------------------------------------------------------------------------------------//
	//	XML TAG																					//
	//------------------------------------------------------------------------------------------//
	private static final String CONFIG_ROOT = "root";
	/**
	 * Tag names are shared by SaveDeviceConfig and LoadDeviceConfig. Renaming one makes every
	 * existing file fail the load check, so it gets replaced with defaults.
	 */
	private static final String CONFIG_VERSION = "Version";
	private static final String CONFIG_SERVER_ADDRESS = "ServerAddress"; 
	private static final String CONFIG_USER_NAME = "UserName";
	private static final String CONFIG_USER_PASSWORD = "UserPassword";
	private static final String CONFIG_AUTO_LOGIN = "AutoLogin";
	private static final String CONFIG_ENABLE_VIBRATE = "EnableVibrate";
	private static final String CONFIG_LANGUAGE = "Language";
	
	//------------------------------------------------------------------------------------------//
	//	Parameter																				//
	//------------------------------------------------------------------------------------------//
	public String m_szServerAddress;
	public String m_szUserName;				
	public String m_szUserPassword;			
	
	/**
	 * Copies of the server, user and password taken at the end of LoadDeviceConfig.
	 * SaveDeviceConfig never writes them, so they exist only in memory.
	 */
	public String m_szLoginServerAddress;
	public String m_szLoginUserName;
	public String m_szLoginUserPassword;
	public String m_szLanguage;
	
	public boolean m_bAutoLogin;
	public boolean m_bEnableVibrate;
	/**
	 * Set true by LoadDeviceConfig only when a file existed but could not be read in full and was
	 * replaced.
	 */
	public boolean m_bIsConfigFailed;
	
	/**
	 * Packed app version written to the Version tag. The loader only checks that this tag is
	 * present and never compares its value.
	 */
	public int m_nVersion;
	
	//------------------------------------------------------------------------------------------//
	//	Constructor																				//
	//------------------------------------------------------------------------------------------//
	private ClientConfig ( MainActivity MainApp )
	{
		// Server Setting
		m_szServerAddress = "";			// Server Address
		m_szUserName = "";				// User Name
		m_szUserPassword = "";			// User Password

		m_szLoginServerAddress = "";
		m_szLoginUserName = "";
		m_szLoginUserPassword = "";
		
		// Select Language
		m_szLanguage = "";
		
		// Login Control
		m_bAutoLogin = false;
		m_bEnableVibrate = true;
		m_bIsConfigFailed = false;
		
		// Assign Version to Setting
		m_nVersion = Version.VERSION_01 * 1000000 + Version.VERSION_02 * 10000 + Version.VERSION_03 * 100 + Version.VERSION_04;
				
		// Check Resource Exist
		// Create Temp Folder
		File HomeFolder = new File(GetAppTempPath()); 
		// mkdirs also creates the missing app root folder above Temp, so no separate root check is
		// needed.
		if( HomeFolder.exists() == false )
			HomeFolder.mkdirs();
		
		// Create Download Folder
		HomeFolder = new File(GetAppDownloadPath()); 
		if( HomeFolder.exists() == false )
			HomeFolder.mkdirs();
	}
	
	//------------------------------------------------------------------------------------------//
	//	GetStoragePath																			//
	//------------------------------------------------------------------------------------------//
	public static String GetStoragePath()
	{
		// Get Default File Path
		return Environment.getExternalStorageDirectory().getPath();		
	}
	
	//------------------------------------------------------------------------------------------//
	//	GetAppRootPath																			//
	//------------------------------------------------------------------------------------------//
	public static String GetAppRootPath()
	{
		// Paths are built by string appending to the external storage root, giving for example
		// <storage>/Remote NVR/Temp.
		return GetStoragePath() + "/" + DEFAULT_APP_FILEFOLDER; 
	}
	
	//------------------------------------------------------------------------------------------//
	//	GetAppTempPath																			//
	//------------------------------------------------------------------------------------------//
	public static String GetAppTempPath()
	{
		return GetAppRootPath() + "/" + DEFAULT_TEMP_FILEFOLDER;
	}
	
	//------------------------------------------------------------------------------------------//
	//	GetAppDownloadPath																		//
	//------------------------------------------------------------------------------------------//
	public static String GetAppDownloadPath()
	{
		return GetAppRootPath() + "/" + DEFAULT_DOWNLOAD_FILEFOLDER;
	}
	
	//------------------------------------------------------------------------------------------//
	//	LoadDeviceConfig																		//
	//------------------------------------------------------------------------------------------//
	public static ClientConfig LoadDeviceConfig( MainActivity MainApp )
	{
		// The constructor already fills defaults and creates the folders. The fields are set again
		// here so the file values below start from a known state.
		ClientConfig ReturnConfig = new ClientConfig( MainApp );
		
		// Server Setting
		ReturnConfig.m_szServerAddress = ""; 
		ReturnConfig.m_szUserName = ""; 
		ReturnConfig.m_szUserPassword = "";		
		
		// Get Default Language
		ReturnConfig.m_szLanguage = MainApp.getResources().getConfiguration().locale.getLanguage();
		
		ReturnConfig.m_bAutoLogin = false;
		ReturnConfig.m_bEnableVibrate = true;
		ReturnConfig.m_bIsConfigFailed = false;
		
		// Starts true and is cleared only in the innermost branch, after all seven tags were
		// found.
		boolean IsFormatError = true;
		boolean IsSettingExist = false;
		
		FileInputStream fis = null;
		try
		{         
			// openFileInput throws when the file does not exist, which skips the next line and
			// leaves IsSettingExist false so defaults get saved below.
			fis = MainApp.openFileInput(DEFAULT_FILENAME);  
			 
			IsSettingExist = true;
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
	        DocumentBuilder builder = factory.newDocumentBuilder();  
	        Document document = builder.parse(fis);  
	        Element root = document.getDocumentElement();  
	        
	                        // Version 
							NodeList Nodes = root.getElementsByTagName( CONFIG_VERSION );
							// Each tag is looked for only if the one before it was found, in the
							// order Version, ServerAddress, UserName, UserPassword, AutoLogin,
							// EnableVibrate, Language. Fields read before a missing tag keep their
							// file values. For example, a file without Language keeps its address,
							// user, password and flags, but takes the device language, and that
							// mix is what gets resaved.
							if( Nodes.getLength() > 0 )
							{
								//-------------------------------------------------------------------------------//
								// ServerAddress
								//-------------------------------------------------------------------------------//
								Nodes = root.getElementsByTagName( CONFIG_SERVER_ADDRESS );
								if( Nodes.getLength() > 0 )
								{
									Element Node = (Element)Nodes.item(0);
									ReturnConfig.m_szServerAddress = Node.getTextContent();
								
									//-------------------------------------------------------------------------------//
									// User Name
									//-------------------------------------------------------------------------------//
									Nodes = root.getElementsByTagName( CONFIG_USER_NAME );
									if( Nodes.getLength() > 0 )
									{
										Node = (Element)Nodes.item(0);
										ReturnConfig.m_szUserName = Node.getTextContent();
									
										//-------------------------------------------------------------------------------//
										// User Password
										//-------------------------------------------------------------------------------//
										Nodes = root.getElementsByTagName( CONFIG_USER_PASSWORD );
										if( Nodes.getLength() > 0 )
										{
											Node = (Element)Nodes.item(0);
											ReturnConfig.m_szUserPassword = Node.getTextContent();
										
											//-------------------------------------------------------------------------------//
											// Auto Login
											//-------------------------------------------------------------------------------//
											Nodes = root.getElementsByTagName( CONFIG_AUTO_LOGIN );
											if( Nodes.getLength() > 0 )
											{
												Node = (Element)Nodes.item(0);
												// Boolean.valueOf yields true only for "true" in any
												// letter case. Any other text gives false rather
												// than an error.
												ReturnConfig.m_bAutoLogin = Boolean.valueOf(Node.getTextContent());
												
												//-------------------------------------------------------------------------------//
												// Enable Vibrate
												//-------------------------------------------------------------------------------//
												Nodes = root.getElementsByTagName( CONFIG_ENABLE_VIBRATE );
												if( Nodes.getLength() > 0 )
												{
													Node = (Element)Nodes.item(0);
													ReturnConfig.m_bEnableVibrate = Boolean.valueOf(Node.getTextContent());
													
													//-------------------------------------------------------------------------------//
													// Language
													//-------------------------------------------------------------------------------//
													Nodes = root.getElementsByTagName( CONFIG_LANGUAGE );
													if( Nodes.getLength() > 0 )
													{
														Node = (Element)Nodes.item(0);
														ReturnConfig.m_szLanguage = Node.getTextContent();
														IsFormatError = false;
													}
												}
											}
										}
									}						
								}
							}
			
		}
		catch(Exception e)
		{
			// A parse failure lands here with IsSettingExist already true and IsFormatError still
			// true, which sends it to the delete-and-resave branch.
			e.printStackTrace();
		}
		finally
		{
			// Closed on every path, a malformed file included.
			try
			{
				if( fis != null )
					fis.close();
			}
			catch(Exception e)
			{
			}
		}
		
		// Three outcomes. No file: save defaults. Bad or incomplete file: delete, save what was
		// gathered, and flag the failure. Full file: nothing is written.
		if( !IsSettingExist )
		{
			// Save Default Setting
			SaveDeviceConfig( MainApp, ReturnConfig );
		}
		else if( IsFormatError )
		{
			// Delete Error File
			MainApp.deleteFile( ClientConfig.DEFAULT_FILENAME );
			
			// Save Default Setting
			SaveDeviceConfig( MainApp, ReturnConfig );
			
			// Show Config is Failed.
			ReturnConfig.m_bIsConfigFailed = true;
		}
		
		//-------------------------------------------------------------------------------//
		// Save as Login's Config
		//-------------------------------------------------------------------------------//
		ReturnConfig.m_szLoginServerAddress = ReturnConfig.m_szServerAddress;
		ReturnConfig.m_szLoginUserName = ReturnConfig.m_szUserName;
		ReturnConfig.m_szLoginUserPassword = ReturnConfig.m_szUserPassword;
		
		return ReturnConfig;
	}
	
	//------------------------------------------------------------------------------------------//
	//	SaveDeviceConfig																		//
	//------------------------------------------------------------------------------------------//
	@SuppressWarnings("deprecation")
	public static void SaveDeviceConfig( MainActivity MainApp, ClientConfig Config )
	{
		// The whole document is built in a StringWriter first, so a serializer error happens
		// before the file is opened and leaves the existing file untouched.
		try
		{
			// Create xml
			XmlSerializer serializer = Xml.newSerializer();  
			StringWriter writer = new StringWriter();  
			serializer.setOutput(writer); 
			serializer.startDocument("UTF-8", true);
			
			// Root
			serializer.startTag("", CONFIG_ROOT);
			{
				// Version
				serializer.startTag("", CONFIG_VERSION);
				// Tag order matches the order LoadDeviceConfig checks, though the DOM lookup by
				// name does not depend on order.
				serializer.text( Integer.toString( Config.m_nVersion ) );
				serializer.endTag("", CONFIG_VERSION);
				
				// ServerAddress
				serializer.startTag("", CONFIG_SERVER_ADDRESS);
				serializer.text( Config.m_szServerAddress );
				serializer.endTag("", CONFIG_SERVER_ADDRESS);
				
				// User Name
				serializer.startTag("", CONFIG_USER_NAME);
				serializer.text( Config.m_szUserName );
				serializer.endTag("", CONFIG_USER_NAME);
				
				// User Password
				serializer.startTag("", CONFIG_USER_PASSWORD);
				serializer.text( Config.m_szUserPassword );
				serializer.endTag("", CONFIG_USER_PASSWORD);
				
				// Auto Login
				serializer.startTag("", CONFIG_AUTO_LOGIN);
				serializer.text( Boolean.toString( Config.m_bAutoLogin ) );
				serializer.endTag("", CONFIG_AUTO_LOGIN);
				
				// Enable Vibrate
				serializer.startTag("", CONFIG_ENABLE_VIBRATE);
				serializer.text( Boolean.toString( Config.m_bEnableVibrate ) );
				serializer.endTag("", CONFIG_ENABLE_VIBRATE);
				
				// Language
				serializer.startTag("", CONFIG_LANGUAGE);
				serializer.text( Config.m_szLanguage );
				serializer.endTag("", CONFIG_LANGUAGE);
			}
			serializer.endTag("", CONFIG_ROOT);
			serializer.endDocument();
			
			// File
			FileOutputStream fos = MainApp.openFileOutput( ClientConfig.DEFAULT_FILENAME, Context.MODE_PRIVATE );
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.write( writer.toString() );
			osw.close();
			fos.close();	
		}
		catch (Exception e) 
		{  
			// Failures are only printed; the caller gets no signal, and LoadDeviceConfig continues
			// with its in-memory values either way.
			e.printStackTrace();
		}  
	}
}
