/*
 * Runs a viewer for a network video recorder. It logs in over HTTP cgi calls, then keeps the
 * account, user rights, device, channels and events in public fields that the adapters and players
 * read back. Screens are swapped with setContentView, and m_nCurrentLayout records which screen is
 * up; the back key, rotation and late callbacks all check it. RequestServer turns every reply into
 * a table of pipe-separated fields whose first row must echo the command. Each network call runs
 * between ShowProgressDialog and CloseProgressDialog. Live players are stopped through
 * ReleaseLivePlayers before the app leaves a live screen.
 */
package com.evlaren.mobile.nvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evlaren.mobile.nvr.basic.ClientConfig;
import com.evlaren.mobile.nvr.basic.LocaleParser;
import com.evlaren.mobile.nvr.basic.object.NVRChannel;
import com.evlaren.mobile.nvr.basic.object.NVRDevice;
import com.evlaren.mobile.nvr.basic.object.NVREvent;
import com.evlaren.mobile.nvr.basic.object.NVRUser;
import com.evlaren.mobile.nvr.media.LivePlayer;
import com.evlaren.mobile.nvr.media.RemotePlayer;
import com.evlaren.mobile.nvr.ui.SpinnerBean;
import com.evlaren.mobile.nvr.ui.adapter.NVRChannelAdapter;
import com.evlaren.mobile.nvr.ui.adapter.NVREventAdapter;
import com.evlaren.mobile.nvr.ui.adapter.NVREventSearchAdapter;
import com.evlaren.mobile.nvr.ui.adapter.NVREventSearchChannelAdapter;
import com.evlaren.mobile.nvr.ui.adapter.NVREventSearchEventTypeAdapter;
import com.evlaren.mobile.nvr.utility.HTTPClient;
import com.evlaren.mobile.nvr.utility.UtilityFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * The one activity of the viewer. It holds the state that the other classes read and switches
 * screens with setContentView. Network calls run on threads and hand their results back through
 * runOnUiThread.
 */
public class MainActivity extends Activity
{
	//------------------------------------------------------------------------------------------//
	//	Static Parameter																		//
	//------------------------------------------------------------------------------------------//
	private static final String LOG_TAG = "NVR";
	
	// Names shown in the language spinners, in LocaleParser.LANGUAGE index order
	private static final String[] LANGUAGE_NAME = { "English", "繁體中文" };
	
	// Event count asked of GetLatestEvent
	public static final int LATEST_EVENT_COUNT = 50;
	
	// Channels on one page of the quad view
	public static final int QUAD_CHANNEL_COUNT = 4;
	
	// Login results
	private static final int LOGIN_SUCCEEDED = 0;
	/**
	 * Also returned when a request after the login itself gives no reply or a reply that cannot be
	 * parsed, not only when the first request fails.
	 */
	private static final int LOGIN_CANNOT_CONNECT = 1;
	/**
	 * Returned only when the Login reply arrives but its second field is absent or is not "1".
	 */
	private static final int LOGIN_AUTHENTICATION_FAILED = 2;
	
	//------------------------------------------------------------------------------------------//
	//	Parameter																				//
	//------------------------------------------------------------------------------------------//
	public ClientConfig m_Config;
	/**
	 * Holds the screen strings as fields; SaveLanguage reloads them in place, so screens built
	 * after a language change read the new text.
	 */
	public LocaleParser m_Locale;
	
	/**
	 * Set only after the user, channel and device replies have all been parsed; AskLogout sets it
	 * back to null.
	 */
	public NVRUser m_NVRUser;
	/**
	 * Built from the GetDeviceInfo reply; ShowDeviceInfo reads it and expects it to be set.
	 */
	public NVRDevice m_NVRDevice;
	/**
	 * Replaced as a whole at login and at logout. Row positions in the channel list and in the
	 * quad view index straight into it.
	 */
	public List<NVRChannel> m_NVRChannelList = new ArrayList<NVRChannel>();
	/**
	 * Shared by latest-event and search mode: LoadLatestEvents and a new search clear it, and a
	 * later search page appends to it.
	 */
	public List<NVREvent> m_NVREventList = new ArrayList<NVREvent>();
	
	/**
	 * Only one dialog at a time; ShowProgressDialog closes the previous one before it stores a new
	 * one.
	 */
	public ProgressDialog m_ProgressDialog;
	
	/**
	 * Both are set once in onCreate from the screen width, so they do not follow later rotations.
	 */
	public int m_nSnapshotWidthPixel;
	public int m_nSnapshotHeightPixel;
	
	// Event list: 0 latest events, 1 search results
	public int m_nEventSearchMode = 0;
	/**
	 * Set from the third field of a search reply's first row; it is always false in latest-event
	 * mode.
	 */
	public boolean m_bEventSearchMoreData = false;
	/**
	 * One flag per channel capability row. Index i stands for channel number i + 1 in SearchEvent.
	 * The array stays empty until a login succeeds.
	 */
	public boolean[] m_bEventSearchChannel = new boolean[0];
	/**
	 * Indexed by event type number, which SearchEvent sends as is.
	 */
	public boolean[] m_bEventSearchEventType = new boolean[NVREvent.GetTypeCount()];
	/**
	 * LoginToServer sets the start to midnight of the login day and the end to the login time; the
	 * pickers then change them.
	 */
	public Date m_tEventSearchStartDateTime;
	public Date m_tEventSearchEndDateTime;
	
	// Screen state
	public int m_nCurrentLayout = 0;
	/**
	 * Chooses which of the two lists on the list screen is visible.
	 */
	public boolean m_bShowEventList = false;
	/**
	 * Zero-based page; channel index = page times QUAD_CHANNEL_COUNT plus slot.
	 */
	public int m_nQuadPage = 0;
	public NVRChannelAdapter m_ChannelAdapter;
	public NVREventAdapter m_EventAdapter;
	public NVREventSearchAdapter m_EventSearchAdapter;
	/**
	 * Only players started for the current live screen. ReleaseLivePlayers and onDestroy empty it.
	 */
	public List<LivePlayer> m_LivePlayerList = new ArrayList<LivePlayer>();
	public RemotePlayer m_RemotePlayer;
	
	// Event download
	public String m_szDownloadTempFile;
	/**
	 * The cancel button sets it on the UI thread. The download thread reads it through
	 * UpdateEventDownloadProgress and again after the download ends.
	 */
	private boolean m_bDownloadCancel = false;
	/**
	 * Non-null only while a download dialog is open, so late progress updates have no bar to
	 * touch.
	 */
	private ProgressBar m_pbDownload;
	
	//------------------------------------------------------------------------------------------//
	//	onCreate																				//
	//------------------------------------------------------------------------------------------//
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// Snapshot size of the channel list
		DisplayMetrics Metrics = getResources().getDisplayMetrics();
		// Snapshots take a third of the width at 4:3. Example: 1080 px wide gives 360 by 270. The
		// max keeps each side at least one pixel when the width is tiny.
		m_nSnapshotWidthPixel = Math.max( Metrics.widthPixels / 3, 1 );
		m_nSnapshotHeightPixel = Math.max( m_nSnapshotWidthPixel * 3 / 4, 1 );
		
		// Setting and Language
		m_Config = ClientConfig.LoadDeviceConfig( this );
		// The language saved in the config picks the strings before any screen is built.
		m_Locale = new LocaleParser( this, m_Config.m_szLanguage );
		
		// The login screen is shown first, so the config error or the auto-login progress dialog
		// appears over it.
		ShowLoginLayout();
		
		// A config file that failed to load is reported, and in that case auto login is skipped.
		if( m_Config.m_bIsConfigFailed )
			ShowMessage( m_Locale.Common_InvalidFieldValue + ": " + ClientConfig.DEFAULT_FILENAME );
		else if( m_Config.m_bAutoLogin )
			DoLogin( true );
	}
	
	@Override
	protected void onDestroy()
	{
		// StartRelease only begins each stop; unlike ReleaseLivePlayers, nothing waits here for
		// the players to finish.
		for( LivePlayer Player : m_LivePlayerList )
			Player.StartRelease();
		m_LivePlayerList.clear();
		if( m_RemotePlayer != null )
			m_RemotePlayer.Release();
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged( Configuration NewConfig )
	{
		super.onConfigurationChanged( NewConfig );
		
		// Only the login screen has a landscape layout. What was typed stays.
		if( m_nCurrentLayout == R.layout.layout_login )
		{
			// ShowLoginLayout refills the fields from m_Config's login account, so the typed text
			// is copied there first to survive the rebuild.
			ReadLoginFields();
			ShowLoginLayout();
		}
	}
	
	//------------------------------------------------------------------------------------------//
	//	onKeyDown																				//
	//------------------------------------------------------------------------------------------//
	@Override
	public boolean onKeyDown( int nKeyCode, KeyEvent Event )
	{
		// Each screen's back key leads to its parent screen; the key is consumed in every listed
		// case.
		if( nKeyCode == KeyEvent.KEYCODE_BACK )
		{
			switch( m_nCurrentLayout )
			{
			// Unsaved edits on the setup screen are dropped.
			case R.layout.layout_login_config:
				ShowLoginLayout();
				return true;
				
			case R.layout.layout_listview:
				// The list screen is the root after login, so back asks before it ends the
				// session.
				AskLogout();
				return true;
				
			case R.layout.layout_channel_info:
			case R.layout.layout_listview_config:
			case R.layout.layout_event_search:
				ShowListLayout();
				return true;
				
			// Live screens must stop their players before they leave, so back runs the same
			// listener as their return buttons; that listener ignores its view, so null is passed.
			case R.layout.layout_liveview_fullscreen:
			case R.layout.layout_liveview_quadview:
				m_CloseLiveViewClick.onClick( null );
				return true;
				
			case R.layout.layout_playback:
				ClosePlayback();
				return true;
			}
		}
		// Other keys, and the login screen which is not listed, get the default handling.
		return super.onKeyDown( nKeyCode, Event );
	}
	
	//------------------------------------------------------------------------------------------//
	//	DumpMsg																					//
	//------------------------------------------------------------------------------------------//
	public static void DumpMsg( String szMsg )
	{
		// Static, so any class can log under the "NVR" tag without an activity.
		Log.d( LOG_TAG, szMsg );
	}
	
	//------------------------------------------------------------------------------------------//
	//	URL																						//
	//------------------------------------------------------------------------------------------//
	public String GetURL( String szTargetCGI )
	{
		return "http://" + m_Config.m_szLoginServerAddress + "/cgi-bin/" + szTargetCGI;
	}
	
	public String GetNormalURL( String szTargetPath )
	{
		// The path is appended straight after the address, so it must begin with "/"; event URLs
		// are passed through here.
		return "http://" + m_Config.m_szLoginServerAddress + szTargetPath;
	}
	
	//------------------------------------------------------------------------------------------//
	//	Common UI																				//
	//------------------------------------------------------------------------------------------//
	public void DoVibrate( int nMilliSec )
	{
		// Does nothing when vibration is turned off in the config.
		if( !m_Config.m_bEnableVibrate )
			return;
		
		Vibrator TargetVibrator = (Vibrator) getSystemService( Context.VIBRATOR_SERVICE );
		if( TargetVibrator != null )
			TargetVibrator.vibrate( nMilliSec );
	}
	
	public void ShowMessage( String szMessage )
	{
		// Builds an AlertDialog, so it must run on the UI thread.
		new AlertDialog.Builder( this )
			.setTitle( m_Locale.Common_Notification )
			.setMessage( szMessage )
			.setPositiveButton( m_Locale.Common_OK, null )
			.show();
	}
	
	public void ShowProgressDialog()
	{
		// On the UI thread, runOnUiThread runs its task at once, so the old dialog is dismissed
		// and cleared before the new one is stored.
		CloseProgressDialog();
		// Indeterminate and not cancelable; only CloseProgressDialog takes it away.
		m_ProgressDialog = ProgressDialog.show( this, m_Locale.Common_Notification, m_Locale.Common_Processing, true, false );
	}
	
	/**
	 * May be called from any thread; the dialog is closed on the UI thread.
	 */
	public void CloseProgressDialog()
	{
		runOnUiThread( new Runnable()
		{
			public void run()
			{
				if( m_ProgressDialog != null && m_ProgressDialog.isShowing() )
					m_ProgressDialog.dismiss();
				// Cleared even when the dialog had already gone, so a later ShowProgressDialog
				// starts clean.
				m_ProgressDialog = null;
			}
		} );
	}
	
	/**
	 * The cast works for labels, buttons, check boxes and edit fields alike, since all of them
	 * extend TextView.
	 */
	private void SetText( int nViewID, String szText )
	{
		( (TextView) findViewById( nViewID ) ).setText( szText );
	}
	
	private void SetOnClick( int nViewID, View.OnClickListener Listener )
	{
		findViewById( nViewID ).setOnClickListener( Listener );
	}
	
	private void SetupLanguageSpinner( Spinner spLanguage )
	{
		List<SpinnerBean<LocaleParser.LANGUAGE>> LanguageList = new ArrayList<SpinnerBean<LocaleParser.LANGUAGE>>();
		// One entry for each language below LAN_MAX. Display names come from LANGUAGE_NAME at the
		// same index, so that array must grow with the enum.
		for( int i = 0; i < LocaleParser.LANGUAGE.LAN_MAX.GetIndex(); i++ )
			LanguageList.add( new SpinnerBean<LocaleParser.LANGUAGE>( LANGUAGE_NAME[i], LocaleParser.LANGUAGE.ParseIndex2Language( i ) ) );
		
		ArrayAdapter<SpinnerBean<LocaleParser.LANGUAGE>> LanguageAdapter = new ArrayAdapter<SpinnerBean<LocaleParser.LANGUAGE>>( this, android.R.layout.simple_spinner_item, LanguageList );
		LanguageAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		spLanguage.setAdapter( LanguageAdapter );
		// The current choice is found from the saved language string, so the spinner opens on it.
		spLanguage.setSelection( LocaleParser.LANGUAGE.ParseString2Index( m_Config.m_szLanguage ) );
	}
	
	@SuppressWarnings("unchecked")
	private void SaveLanguage( Spinner spLanguage )
	{
		// The selected bean carries the enum value; its string form is what the config stores.
		SpinnerBean<LocaleParser.LANGUAGE> Selected = (SpinnerBean<LocaleParser.LANGUAGE>) spLanguage.getSelectedItem();
		m_Config.m_szLanguage = Selected.getValue().GetString();
		// Writes the whole config, so any field changed just before this call is saved with it.
		ClientConfig.SaveDeviceConfig( this, m_Config );
		
		// Reload the screens' text in the chosen language
		m_Locale.SetLocaleLanguage( m_Config.m_szLanguage );
		// Reloading after the save lets the next screen built pick up the new strings.
		m_Locale.Load();
	}
	
	//------------------------------------------------------------------------------------------//
	//	RequestServer																			//
	//------------------------------------------------------------------------------------------//
	/**
	 * Posts szParams (name, value, name, value ...) to the cgi with the login account. Returns the
	 * reply's lines split into their fields, or null when there is no reply or its first line does
	 * not start with the first parameter's name.
	 */
	private String[][] RequestServer( String szTargetCGI, String... szParams )
	{
		// Pairs are read two at a time; an odd last parameter has no value and is dropped.
		// Example: ("Login", "") posts Login with an empty value.
		List<BasicNameValuePair> PostData = new ArrayList<BasicNameValuePair>();
		for( int i = 0; i + 1 < szParams.length; i += 2 )
			PostData.add( new BasicNameValuePair( szParams[i], szParams[i + 1] ) );
		
		// Authenticates with the login account rather than the saved one; null means no reply at
		// all.
		byte[] pResult = HTTPClient.HTTPPost( GetURL( szTargetCGI ), PostData, m_Config.m_szLoginUserName, m_Config.m_szLoginUserPassword );
		if( pResult == null )
			return null;
		
		try
		{
			// The reply is decoded as UTF-8 and split into lines at each newline.
			String[] szLines = new String( pResult, "UTF-8" ).split( "\n" );
			String[][] szFields = new String[szLines.length][];
			for( int i = 0; i < szLines.length; i++ )
				szFields[i] = szLines[i].trim().split( "\\|", -1 );
			
			// The reply's first field must echo the command name; splitting an empty reply still
			// yields one empty field, so this index always exists.
			if( szFields[0][0].equals( szParams[0] ) )
				return szFields;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		// A mismatched first field and a decoding failure both end here as null, the same as no
		// reply.
		return null;
	}
	
	//------------------------------------------------------------------------------------------//
	//	Login Layout																			//
	//------------------------------------------------------------------------------------------//
	public void ShowLoginLayout()
	{
		boolean bLandscape = ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE );
		setContentView( bLandscape ? R.layout.layout_login_land : R.layout.layout_login );
		// Recorded as layout_login in either orientation, which is what onConfigurationChanged and
		// onKeyDown test.
		m_nCurrentLayout = R.layout.layout_login;
		
		SetText( R.id.login_text_server_address, m_Locale.Login_ServerAddress );
		// Shows the login account, which can differ from the saved account until the login
		// succeeds and the user chooses to remember it.
		SetText( R.id.login_edit_address, m_Config.m_szLoginServerAddress );
		SetText( R.id.login_edit_user, m_Config.m_szLoginUserName );
		SetText( R.id.login_edit_password, m_Config.m_szLoginUserPassword );
		( (EditText) findViewById( R.id.login_edit_user ) ).setHint( m_Locale.Login_UserName );
		( (EditText) findViewById( R.id.login_edit_password ) ).setHint( m_Locale.Login_Password );
		SetText( R.id.login_button_done, m_Locale.Login_Login );
		SetText( R.id.login_button_config, m_Locale.Login_Setup );
		
		SetOnClick( R.id.login_button_done, new View.OnClickListener()
		{
			public void onClick( View vView )
			{
				// DoLogin reads m_Config, so the typed text must be stored there first.
				ReadLoginFields();
				DoLogin( false );
			}
		} );
		SetOnClick( R.id.login_button_config, new View.OnClickListener()
		{
			public void onClick( View vView )
			{
				// Kept so that backing out of setup returns to the login screen with the same
				// text.
				ReadLoginFields();
				ShowLoginConfigLayout();
			}
		} );
	}
	
	private void ReadLoginFields()
	{
		// Only the address is trimmed; the user name and password are taken exactly as typed.
		m_Config.m_szLoginServerAddress = ( (EditText) findViewById( R.id.login_edit_address ) ).getText().toString().trim();
		m_Config.m_szLoginUserName = ( (EditText) findViewById( R.id.login_edit_user ) ).getText().toString();
		m_Config.m_szLoginUserPassword = ( (EditText) findViewById( R.id.login_edit_password ) ).getText().toString();
	}
	
	//------------------------------------------------------------------------------------------//
	//	Login Config Layout																		//
	//------------------------------------------------------------------------------------------//
	public void ShowLoginConfigLayout()
	{
		setContentView( R.layout.layout_login_config );
		m_nCurrentLayout = R.layout.layout_login_config;
		
		SetText( R.id.login_config_text_Title, m_Locale.Login_Setup );
		SetText( R.id.login_config_text_ServerIP, m_Locale.Login_ServerAddress );
		// The setup screen edits the saved account, not the login account shown on the login
		// screen.
		SetText( R.id.login_config_edit_ServerIP, m_Config.m_szServerAddress );
		SetText( R.id.login_config_text_User, m_Locale.Login_UserName );
		SetText( R.id.login_config_edit_UserName, m_Config.m_szUserName );
		SetText( R.id.login_config_text_Password, m_Locale.Login_Password );
		SetText( R.id.login_config_edit_Password, m_Config.m_szUserPassword );
		SetText( R.id.login_config_text_Language, m_Locale.Login_Language );
		SetText( R.id.login_config_checkbox_AutoLogin, m_Locale.Login_AutoLogin );
		// Built from the Version constants.
		SetText( R.id.login_config_text_version, "v" + Version.VERSION_01 + "." + Version.VERSION_02 + "." + Version.VERSION_03 + "." + Version.VERSION_04 + " (" + Version.BUILD_DATE + ")" );
		SetText( R.id.login_config_button_Save, m_Locale.Common_Done );
		
		final CheckBox cbAutoLogin = (CheckBox) findViewById( R.id.login_config_checkbox_AutoLogin );
		cbAutoLogin.setChecked( m_Config.m_bAutoLogin );
		final Spinner spLanguage = (Spinner) findViewById( R.id.login_config_spinner_Language );
		SetupLanguageSpinner( spLanguage );
		
		SetOnClick( R.id.login_config_button_Save, new View.OnClickListener()
		{
			public void onClick( View vView )
			{
				// The address is trimmed here as on the login screen; the name and password are
				// not.
				m_Config.m_szServerAddress = ( (EditText) findViewById( R.id.login_config_edit_ServerIP ) ).getText().toString().trim();
				m_Config.m_szUserName = ( (EditText) findViewById( R.id.login_config_edit_UserName ) ).getText().toString();
				m_Config.m_szUserPassword = ( (EditText) findViewById( R.id.login_config_edit_Password ) ).getText().toString();
				m_Config.m_bAutoLogin = cbAutoLogin.isChecked();
				
				// The saved account also becomes the login account, so the login screen shows what
				// was just saved.
				m_Config.m_szLoginServerAddress = m_Config.m_szServerAddress;
				m_Config.m_szLoginUserName = m_Config.m_szUserName;
				m_Config.m_szLoginUserPassword = m_Config.m_szUserPassword;
				
				// SaveLanguage writes the config, which stores these fields as well, and it must
				// run before ShowLoginLayout so the rebuilt screen uses the new language.
				SaveLanguage( spLanguage );
				ShowLoginLayout();
			}
		} );
	}
	
	//------------------------------------------------------------------------------------------//
	//	Login																					//
	//------------------------------------------------------------------------------------------//
	/**
	 * Logs in with the m_szLogin* account of m_Config. An automatic login does not ask to remember
	 * the account, which is already the saved one.
	 */
	public void DoLogin( final boolean bAutoLogin )
	{
		// An empty address stops before any thread or dialog starts.
		if( m_Config.m_szLoginServerAddress.length() == 0 )
		{
			ShowMessage( m_Locale.Common_NVRAddressEmpty );
			return;
		}
		
		ShowProgressDialog();
		// Logging in takes several blocking requests, so they run off the UI thread.
		new Thread()
		{
			@Override
			public void run()
			{
				final int nResult = LoginToServer();
				
				// The dialogs and screen changes must run on the UI thread.
				runOnUiThread( new Runnable()
				{
					public void run()
					{
						CloseProgressDialog();
						// Both failure messages leave the user on the login screen; success goes
						// straight to the list for automatic login and asks first for a manual
						// one.
						if( nResult == LOGIN_CANNOT_CONNECT )
							ShowMessage( m_Locale.Login_CannotConnectToServer );
						else if( nResult == LOGIN_AUTHENTICATION_FAILED )
							ShowMessage( m_Locale.Login_AuthenticationFailed );
						else if( bAutoLogin )
							FinishLogin();
						else
							AskRememberAccount();
					}
				} );
			}
		}.start();
	}
	
	/**
	 * Runs on a thread: the login, then the user's rights, the channels and the device.
	 */
	private int LoginToServer()
	{
		// The login request posts Login with an empty value; its reply carries the result in the
		// second field.
		String[][] szReply = RequestServer( "User.cgi", "Login", "" );
		if( szReply == null )
			return LOGIN_CANNOT_CONNECT;
		// A reply shorter than two fields, or one whose second field is not "1", counts as
		// rejected credentials.
		if( szReply[0].length < 2 || !szReply[0][1].equals( "1" ) )
			return LOGIN_AUTHENTICATION_FAILED;
		
		// From here on, a null reply throws when it is indexed and a non-number field throws when
		// it is parsed; all of these become LOGIN_CANNOT_CONNECT.
		try
		{
			// User and the rights of each channel
			szReply = RequestServer( "User.cgi", "GetUserInfo", "" );
			List<NVRUser.ChannelCapability> CapabilityList = new ArrayList<NVRUser.ChannelCapability>();
			// Rows from the second line on each give a channel number and seven flags, where "1"
			// is true. Rows with fewer than eight fields are skipped.
			for( int i = 1; i < szReply.length; i++ )
			{
				String[] szField = szReply[i];
				if( szField.length < 8 )
					continue;
				CapabilityList.add( new NVRUser.ChannelCapability( Integer.parseInt( szField[0] ),
						szField[1].equals( "1" ), szField[2].equals( "1" ), szField[3].equals( "1" ), szField[4].equals( "1" ),
						szField[5].equals( "1" ), szField[6].equals( "1" ), szField[7].equals( "1" ) ) );
			}
			// The first row carries two user fields after the command name.
			NVRUser User = new NVRUser( this, szReply[0][1], szReply[0][2], CapabilityList );
			
			// Channels
			szReply = RequestServer( "Camera.cgi", "GetChannelList", "" );
			List<NVRChannel> ChannelList = new ArrayList<NVRChannel>();
			// Each channel row needs 23 fields; shorter rows are skipped, and a bad number in a
			// longer row aborts the whole login.
			for( int i = 1; i < szReply.length; i++ )
			{
				String[] f = szReply[i];
				if( f.length < 23 )
					continue;
				ChannelList.add( new NVRChannel( this, Integer.parseInt( f[0] ), f[1], f[2], f[3], f[4],
						Integer.parseInt( f[5] ), Integer.parseInt( f[6] ), f[7].equals( "1" ), f[8], f[9], f[10],
						Integer.parseInt( f[11] ), f[12], Integer.parseInt( f[13] ), Integer.parseInt( f[14] ),
						Integer.parseInt( f[15] ), Integer.parseInt( f[16] ), Integer.parseInt( f[17] ),
						Integer.parseInt( f[18] ), Integer.parseInt( f[19] ), Integer.parseInt( f[20] ),
						Integer.parseInt( f[21] ), f[22] ) );
			}
			
			// Device
			szReply = RequestServer( "System.cgi", "GetDeviceInfo", "" );
			// These start as empty arrays, so a label absent from the reply shows as empty text in
			// ShowDeviceInfo.
			String[] szSystemTime = new String[0], szOperatingTime = new String[0], szTemperature = new String[0];
			for( int i = 1; i < szReply.length; i++ )
			{
				// Drops the label and keeps its values. Example: "Temperature|41|39" gives ["41",
				// "39"].
				String[] szList = Arrays.copyOfRange( szReply[i], 1, szReply[i].length );
				if( szReply[i][0].equals( "SystemTime" ) )
					szSystemTime = szList;
				else if( szReply[i][0].equals( "OperatingTime" ) )
					szOperatingTime = szList;
				else if( szReply[i][0].equals( "Temperature" ) )
					szTemperature = szList;
			}
			// Fields 1 to 5 of the first row describe the device.
			String[] d = szReply[0];
			m_NVRDevice = new NVRDevice( this, d[1], d[2], d[3], d[4], d[5], szSystemTime, szOperatingTime, szTemperature );
			
			// The user and channels are stored only after every reply has parsed, so a failure
			// leaves the previous values in place.
			m_NVRUser = User;
			m_NVRChannelList = ChannelList;
		}
		catch( Exception e )
		{
			// A missing or malformed reply
			e.printStackTrace();
			return LOGIN_CANNOT_CONNECT;
		}
		
		// Event search starts with every channel that may be played back, and every type offered
		m_bEventSearchChannel = new boolean[m_NVRUser.GetChannelCount()];
		for( int i = 0; i < m_bEventSearchChannel.length; i++ )
			m_bEventSearchChannel[i] = m_NVRUser.m_ChannelCapabilityList.get( i ).m_bPlayback;
		// A type with an empty display string starts unchecked.
		m_bEventSearchEventType = new boolean[NVREvent.GetTypeCount()];
		for( int i = 0; i < m_bEventSearchEventType.length; i++ )
			m_bEventSearchEventType[i] = ( NVREvent.GetTypeString( this, i ).length() > 0 );
		
		// Example: a login at 14:37 gives a range from 00:00 today to 14:37. Seconds are not
		// reset, but the search format drops them anyway.
		Calendar Now = Calendar.getInstance();
		m_tEventSearchEndDateTime = Now.getTime();
		Now.set( Calendar.HOUR_OF_DAY, 0 );
		Now.set( Calendar.MINUTE, 0 );
		m_tEventSearchStartDateTime = Now.getTime();
		
		// Runs on the login thread, before the reply is handed to the UI thread.
		m_NVREventList.clear();
		m_nEventSearchMode = 0;
		m_bEventSearchMoreData = false;
		m_bShowEventList = false;
		return LOGIN_SUCCEEDED;
	}
	
	private void AskRememberAccount()
	{
		View vContent = LayoutInflater.from( this ).inflate( R.layout.dialog_login_save, null );
		( (TextView) vContent.findViewById( R.id.login_save_text_RememberAccount ) ).setText( m_Locale.Login_RememberAccount );
		final CheckBox cbAutoLogin = (CheckBox) vContent.findViewById( R.id.login_save_checkbox_AutoLogin );
		cbAutoLogin.setText( m_Locale.Login_AutoLogin );
		cbAutoLogin.setChecked( m_Config.m_bAutoLogin );
		
		// The dialog cannot be cancelled, so one of its two buttons always runs FinishLogin.
		new AlertDialog.Builder( this )
			.setTitle( m_Locale.Common_Notification )
			.setView( vContent )
			.setCancelable( false )
			.setPositiveButton( m_Locale.Common_OK, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface Dialog, int nWhich )
				{
					// OK makes the login account the saved one and takes the auto-login choice;
					// Cancel leaves the saved account as it was.
					m_Config.m_szServerAddress = m_Config.m_szLoginServerAddress;
					m_Config.m_szUserName = m_Config.m_szLoginUserName;
					m_Config.m_szUserPassword = m_Config.m_szLoginUserPassword;
					m_Config.m_bAutoLogin = cbAutoLogin.isChecked();
					FinishLogin();
				}
			} )
			.setNegativeButton( m_Locale.Common_Cancel, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface Dialog, int nWhich )
				{
					FinishLogin();
				}
			} )
			.show();
	}
	
	private void FinishLogin()
	{
		// Saves the config on every successful login, so the login account is written whichever
		// button was pressed.
		ClientConfig.SaveDeviceConfig( this, m_Config );
		ShowListLayout();
		// Needs the channel adapter that ShowListLayout has just created.
		UpdateSnapshots();
	}
	
	private void AskLogout()
	{
		new AlertDialog.Builder( this )
			.setTitle( m_Locale.Login_Logout )
			.setMessage( m_Locale.Login_DoLogout )
			.setPositiveButton( m_Locale.Common_OK, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface Dialog, int nWhich )
				{
					// Ends the session; m_Config keeps the login account, so the login screen
					// offers the same account again.
					m_NVRUser = null;
					m_NVRDevice = null;
					m_NVRChannelList = new ArrayList<NVRChannel>();
					m_NVREventList.clear();
					m_ChannelAdapter = null;
					m_EventAdapter = null;
					ShowLoginLayout();
				}
			} )
			.setNegativeButton( m_Locale.Common_Cancel, null )
			.show();
	}
	
	//------------------------------------------------------------------------------------------//
	//	List Layout																				//
	//------------------------------------------------------------------------------------------//
	/**
	 * The main list: the channels, or the events when m_bShowEventList is set.
	 */
	public void ShowListLayout()
	{
		setContentView( R.layout.layout_listview );
		m_nCurrentLayout = R.layout.layout_listview;
		
		SetText( R.id.listview_button_ChannelSwitcher, m_Locale.Channel_Channel );
		SetText( R.id.listview_button_EventSwitcher, m_Locale.Event_Event );
		SetText( R.id.listview_button_Setup, m_Locale.Login_Setup );
		
		// The adapter is rebuilt each time the screen is shown; it reads its rows from the
		// activity's fields.
		m_ChannelAdapter = new NVRChannelAdapter( this );
		m_ChannelAdapter.SetOnButtonsClickListener( new NVRChannelAdapter.OnButtonsClickListener()
		{
			public void OnClick( int nPos, View vView )
			{
				// The row position indexes m_NVRChannelList directly, so the adapter's rows must
				// keep the list's order.
				ShowChannelInfoLayout( m_NVRChannelList.get( nPos ) );
			}
		} );
		ListView lvChannel = (ListView) findViewById( R.id.listview_ChannelList );
		lvChannel.setAdapter( m_ChannelAdapter );
		lvChannel.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			public void onItemClick( AdapterView<?> Parent, View vView, int nPos, long nID )
			{
				ShowLiveViewLayout( m_NVRChannelList.get( nPos ) );
			}
		} );
		
		m_EventAdapter = new NVREventAdapter( this );
		ListView lvEvent = (ListView) findViewById( R.id.listview_EventList );
		lvEvent.setAdapter( m_EventAdapter );
		// A tap on the load-more row asks for the next page, using the current event count as the
		// offset; any other row offers playback or download.
		lvEvent.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			public void onItemClick( AdapterView<?> Parent, View vView, int nPos, long nID )
			{
				// The row after the events is the load-more row
				if( nPos == m_NVREventList.size() )
					SearchEvent( m_NVREventList.size() );
				else
					AskEventAction( m_NVREventList.get( nPos ) );
			}
		} );
		
		SetOnClick( R.id.listview_button_ChannelSwitcher, new View.OnClickListener()
		{
			public void onClick( View vView )
			{
				// Only changes which list is visible; the events are not reloaded.
				m_bShowEventList = false;
				UpdateListMode();
			}
		} );
		SetOnClick( R.id.listview_button_EventSwitcher, new View.OnClickListener()
		{
			public void onClick( View vView )
			{
				// Always loads the latest events, replacing any search result.
				LoadLatestEvents();
			}
		} );
		SetOnClick( R.id.listview_button_Refresh, new View.OnClickListener()
		{
			public void onClick( View vView )
			{
				// Reloads the latest events only while they are on screen; with the channels or
				// search results showing, it refreshes the snapshots instead.
				if( m_bShowEventList && m_nEventSearchMode == 0 )
					LoadLatestEvents();
				else
					UpdateSnapshots();
			}
		} );
		SetOnClick( R.id.listview_button_QuadView, new View.OnClickListener()
		{
			public void onClick( View vView )
			{
				ShowQuadViewLayout( 0 );
			}
		} );
		SetOnClick( R.id.listview_button_Search, new View.OnClickListener()
		{
			public void onClick( View vView )
			{
				ShowEventSearchLayout();
			}
		} );
		SetOnClick( R.id.listview_button_Setup, new View.OnClickListener()
		{
			public void onClick( View vView )
			{
				ShowListConfigLayout();
			}
		} );
		
		UpdateListMode();
	}
	
	private void UpdateListMode()
	{
		// Both lists stay in the layout, and only one is visible at a time.
		findViewById( R.id.listview_ChannelList ).setVisibility( m_bShowEventList ? View.GONE : View.VISIBLE );
		findViewById( R.id.listview_EventList ).setVisibility( m_bShowEventList ? View.VISIBLE : View.GONE );
		if( !m_bShowEventList )
			SetText( R.id.listview_text_Title, m_Locale.Channel_Channel );
		else
			SetText( R.id.listview_text_Title, m_nEventSearchMode == 0 ? m_Locale.Event_Latest_Events : m_Locale.Event_Event_Result );
		// Both adapters must exist, so this runs only after ShowListLayout has created them.
		m_ChannelAdapter.notifyDataSetChanged();
		m_EventAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Called by each channel's snapshot thread when its snapshot is there.
	 */
	public void RefreshChannelList( int nIndex )
	{
		// The whole list is redrawn for any channel; after logout the adapter is null and a late
		// snapshot changes nothing.
		runOnUiThread( new Runnable()
		{
			public void run()
			{
				if( m_ChannelAdapter != null )
					m_ChannelAdapter.notifyDataSetChanged();
			}
		} );
	}
	
	private void UpdateSnapshots()
	{
		for( NVRChannel TargetChannel : m_NVRChannelList )
		{
			// Clearing the old image first leaves the row without a snapshot until that channel's
			// thread delivers a new one.
			TargetChannel.m_Snapshot = null;
			TargetChannel.UpdateSnapshotForChannelList( 1 );
		}
		m_ChannelAdapter.notifyDataSetChanged();
	}
	
	//------------------------------------------------------------------------------------------//
	//	Channel Info Layout																		//
	//------------------------------------------------------------------------------------------//
	public void ShowChannelInfoLayout( NVRChannel TargetChannel )
	{
		setContentView( R.layout.layout_channel_info );
		m_nCurrentLayout = R.layout.layout_channel_info;
		
		// The title joins the channel label to the heading; the fields below are shown read-only
		// from the channel.
		SetText( R.id.channel_info_text_Title, m_Locale.Channel_Information + " - " + TargetChannel.GetChannel() );
		SetText( R.id.channel_info_text_ChannelName, m_Locale.CameraInfo_Name );
		SetText( R.id.channel_info_edit_ChannelName, TargetChannel.GetName() );
		SetText( R.id.channel_info_text_IP, m_Locale.CameraInfo_IP );
		SetText( R.id.channel_info_edit_IP, TargetChannel.GetIP() );
		SetText( R.id.channel_info_text_VideoFormat, m_Locale.CameraInfo_Format );
		SetText( R.id.channel_info_edit_VideoFormat, TargetChannel.GetVideoFormat() );
		SetText( R.id.channel_info_text_VideoFramerate, m_Locale.CameraInfo_FrameRate );
		SetText( R.id.channel_info_edit_VideoFramerate, TargetChannel.GetVideoFramerate() );
		SetText( R.id.channel_info_text_VideoResolution, m_Locale.CameraInfo_Resolution );
		SetText( R.id.channel_info_edit_VideoResolution, TargetChannel.GetVideoResolution() );
		SetText( R.id.channel_info_text_VideoBiterate, m_Locale.CameraInfo_BitRate );
		SetText( R.id.channel_info_edit_VideoBiterate, TargetChannel.GetVideoBiterate() );
		SetText( R.id.channel_info_text_RecordingStreamIndex, m_Locale.CameraInfo_RecordingStream );
		SetText( R.id.channel_info_edit_RecordingStreamIndex, TargetChannel.GetRecordingStreamIndex() );
		SetText( R.id.channel_info_text_Status, m_Locale.CameraInfo_Status );
		SetText( R.id.channel_info_edit_Status, TargetChannel.GetStatus() );
		SetText( R.id.channel_info_button_Done, m_Locale.Common_Done );
		
		SetOnClick( R.id.channel_info_button_Done, new View.OnClickListener()
		{
			public void onClick( View vView )
			{
				ShowListLayout();
			}
		} );
	}
	
	//------------------------------------------------------------------------------------------//
	//	List Config Layout																		//
	//------------------------------------------------------------------------------------------//
	public void ShowListConfigLayout()
	{
		setContentView( R.layout.layout_listview_config );
		m_nCurrentLayout = R.layout.layout_listview_config;
		
		SetText( R.id.listview_config_text_Title, m_Locale.Login_Setup );
		SetText( R.id.listview_config_text_Language, m_Locale.Login_Language );
		SetText( R.id.listview_config_checkbox_AutoLogin, m_Locale.Login_AutoLogin );
		SetText( R.id.listview_config_button_Info, m_Locale.Login_About );
		SetText( R.id.listview_config_button_Save, m_Locale.Common_Done );
		
		final CheckBox cbAutoLogin = (CheckBox) findViewById( R.id.listview_config_checkbox_AutoLogin );
		cbAutoLogin.setChecked( m_Config.m_bAutoLogin );
		final Spinner spLanguage = (Spinner) findViewById( R.id.listview_config_spinner_Language );
		SetupLanguageSpinner( spLanguage );
		
		SetOnClick( R.id.listview_config_button_Info, new View.OnClickListener()
		{
			public void onClick( View vView )
			{
				ShowDeviceInfo();
			}
		} );
		SetOnClick( R.id.listview_config_button_Save, new View.OnClickListener()
		{
			public void onClick( View vView )
			{
				// Only auto login and language are edited here; the account fields stay as they
				// were.
				m_Config.m_bAutoLogin = cbAutoLogin.isChecked();
				// SaveLanguage saves the config, which includes the auto-login flag just set.
				SaveLanguage( spLanguage );
				ShowListLayout();
			}
		} );
	}
	
	private void ShowDeviceInfo()
	{
		// Set at login, so this is only reached from the screens after it.
		NVRDevice Device = m_NVRDevice;
		// The firmware text is trimmed and parsed as a long before UtilityFunction formats it;
		// text that is not a number throws here.
		String szInfo = m_Locale.CameraInfo_Name + ": " + Device.m_szServerName
				+ "\nSN: " + Device.m_szSN
				+ "\nModel: " + Device.m_szModel
				+ "\nMemory: " + Device.m_szPhyicalMemSize
				+ "\nFirmware: " + UtilityFunction.ParseVersionString( Long.parseLong( Device.m_szFirmware.trim() ) )
				+ "\nSystem Time: " + String.join( ", ", Device.m_szSystemTimeList )
				+ "\nOperating Time: " + String.join( ", ", Device.m_szOperatingTimeList )
				+ "\nTemperature: " + String.join( ", ", Device.m_szTemperatureList );
		new AlertDialog.Builder( this )
			.setTitle( m_Locale.Login_About )
			.setMessage( szInfo )
			.setPositiveButton( m_Locale.Common_OK, null )
			.show();
	}
	
	//------------------------------------------------------------------------------------------//
	//	Live View																				//
	//------------------------------------------------------------------------------------------//
	private boolean HasLiveViewRight( NVRChannel TargetChannel )
	{
		// Channel numbers start at 1 and the capability list at 0. Example: channel 3 reads entry
		// 2. This relies on capability rows being in channel order.
		return m_NVRUser.m_ChannelCapabilityList.get( TargetChannel.m_nIndex - 1 ).m_bLiveView;
	}
	
	/**
	 * The player reads its view's size once, so it is made after the layout pass. The progress
	 * bar goes when the surface is there to draw on.
	 */
	private void StartLivePlayer( final NVRChannel TargetChannel, final SurfaceView svView, final ProgressBar pbProgress )
	{
		// The screen is captured now, so a post that runs after the user has left this screen
		// starts no player.
		final int nLayout = m_nCurrentLayout;
		svView.getHolder().addCallback( new SurfaceHolder.Callback()
		{
			public void surfaceCreated( SurfaceHolder Holder )
			{
				// Hides the spinner as soon as there is a surface to draw on, before any video
				// arrives.
				pbProgress.setVisibility( View.GONE );
			}
			
			public void surfaceChanged( SurfaceHolder Holder, int nFormat, int nWidth, int nHeight )
			{
			}
			
			public void surfaceDestroyed( SurfaceHolder Holder )
			{
			}
		} );
		// The post runs after the pending layout pass, when the view has its size.
		svView.post( new Runnable()
		{
			public void run()
			{
				if( m_nCurrentLayout != nLayout )
					return;
				LivePlayer Player = new LivePlayer( MainActivity.this, TargetChannel, svView );
				// Kept in the list so that ReleaseLivePlayers can stop it.
				m_LivePlayerList.add( Player );
				Player.Start();
			}
		} );
	}
	
	/**
	 * Asks every live player to stop, waits on a thread until all have, then runs NextStep on the
	 * UI thread.
	 */
	public void ReleaseLivePlayers( final Runnable NextStep )
	{
		// The list is copied and cleared at once, so players started by the next screen are not
		// waited on.
		final List<LivePlayer> ReleaseList = new ArrayList<LivePlayer>( m_LivePlayerList );
		m_LivePlayerList.clear();
		// Every player starts stopping before the wait begins, so they stop in parallel.
		for( LivePlayer Player : ReleaseList )
			Player.StartRelease();
		
		ShowProgressDialog();
		new Thread()
		{
			@Override
			public void run()
			{
				for( LivePlayer Player : ReleaseList )
				{
					// Polls every 20 ms with no time limit; an interrupt is ignored and the loop
					// keeps waiting.
					while( !Player.IsReleaseFinish() )
					{
						try
						{
							Thread.sleep( 20 );
						}
						catch( Exception e )
						{
						}
					}
				}
				
				runOnUiThread( new Runnable()
				{
					public void run()
					{
						// The next screen is built only after all players have finished.
						CloseProgressDialog();
						NextStep.run();
					}
				} );
			}
		}.start();
	}
	
	// Releases the live players, then goes back to the list
	private final View.OnClickListener m_CloseLiveViewClick = new View.OnClickListener()
	{
		// The view is not used, which is why onKeyDown can pass null.
		public void onClick( View vView )
		{
			ReleaseLivePlayers( new Runnable()
			{
				public void run()
				{
					ShowListLayout();
				}
			} );
		}
	};
	
	public void ShowLiveViewLayout( final NVRChannel TargetChannel )
	{
		// Without the right, the user stays on the list screen.
		if( !HasLiveViewRight( TargetChannel ) )
		{
			ShowMessage( m_Locale.Channel_InsufficientPrivilege );
			return;
		}
		
		setContentView( R.layout.layout_liveview_fullscreen );
		m_nCurrentLayout = R.layout.layout_liveview_fullscreen;
		
		SetText( R.id.liveview_fullscreen_textView_Title, TargetChannel.GetChannel() + " " + TargetChannel.GetName() );
		// The title and player use the channel chosen on the list.
		StartLivePlayer( TargetChannel, (SurfaceView) findViewById( R.id.liveview_fullscreen_surface_Video ), (ProgressBar) findViewById( R.id.liveview_fullscreen_progressbar ) );
		
		SetOnClick( R.id.liveview_fullscreen_button_Snapshot, new View.OnClickListener()
		{
			public void onClick( View vView )
			{
				SaveSnapshot( TargetChannel );
			}
		} );
		SetOnClick( R.id.liveview_fullscreen_button_Return, m_CloseLiveViewClick );
	}
	
	/**
	 * Fetches the channel's current image on a thread and saves it in the app folder.
	 */
	private void SaveSnapshot( final NVRChannel TargetChannel )
	{
		ShowProgressDialog();
		new Thread()
		{
			@Override
			public void run()
			{
				String szMessage = m_Locale.Channel_SnapshotFailed;
				// The arguments are passed through unchanged; null means no image was obtained.
				Bitmap bmSnapshot = TargetChannel.GetSnapshot( 1, 3, 500, 5000, 30000, TargetChannel.IsServerRelaySnapshot() );
				if( bmSnapshot != null )
				{
					// The file name is the channel label, an underscore, the time in
					// yyyyMMdd_HHmmss form, then SNAPSHOT_FORMAT.
					String szTime = new SimpleDateFormat( "yyyyMMdd_HHmmss" ).format( new Date() );
					String szPath = ClientConfig.GetAppRootPath() + "/" + TargetChannel.GetChannel() + "_" + szTime + ClientConfig.SNAPSHOT_FORMAT;
					try
					{
						FileOutputStream fosSnapshot = new FileOutputStream( szPath );
						// Always JPEG at quality 90, whatever extension SNAPSHOT_FORMAT gives.
						boolean bSaved = bmSnapshot.compress( Bitmap.CompressFormat.JPEG, 90, fosSnapshot );
						fosSnapshot.close();
						// If compress returns false or an exception is thrown, the failure message
						// stays.
						if( bSaved )
							szMessage = m_Locale.Channel_SnapshotSucceeded + "\n" + m_Locale.Channel_SaveFileIn + " " + szPath;
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
				
				final String szResult = szMessage;
				runOnUiThread( new Runnable()
				{
					public void run()
					{
						CloseProgressDialog();
						ShowMessage( szResult );
					}
				} );
			}
		}.start();
	}
	
	//------------------------------------------------------------------------------------------//
	//	Quad View																				//
	//------------------------------------------------------------------------------------------//
	private static final int[] QUAD_SURFACE_ID = { R.id.liveview_quadview_surface_Video1, R.id.liveview_quadview_surface_Video2, R.id.liveview_quadview_surface_Video3, R.id.liveview_quadview_surface_Video4 };
	/**
	 * The three arrays are indexed by quad slot 0 to 3, so they must hold four matching ids in the
	 * same order.
	 */
	private static final int[] QUAD_TITLE_ID = { R.id.liveview_quadview_textView_Title_1, R.id.liveview_quadview_textView_Title_2, R.id.liveview_quadview_textView_Title_3, R.id.liveview_quadview_textView_Title_4 };
	private static final int[] QUAD_PROGRESS_ID = { R.id.liveview_quadview_progressbar_1, R.id.liveview_quadview_progressbar_2, R.id.liveview_quadview_progressbar_3, R.id.liveview_quadview_progressbar_4 };
	
	public int GetQuadPageCount()
	{
		// Rounds up. Example: 9 channels give (9 + 3) / 4 = 3 pages. With no channels the max
		// still gives one page.
		return Math.max( 1, ( m_NVRChannelList.size() + QUAD_CHANNEL_COUNT - 1 ) / QUAD_CHANNEL_COUNT );
	}
	
	public void ShowQuadViewLayout( int nPage )
	{
		setContentView( R.layout.layout_liveview_quadview );
		m_nCurrentLayout = R.layout.layout_liveview_quadview;
		m_nQuadPage = nPage;
		
		for( int i = 0; i < QUAD_CHANNEL_COUNT; i++ )
		{
			// Example: page 1, slot 2 shows channel index 6.
			int nChannel = nPage * QUAD_CHANNEL_COUNT + i;
			ProgressBar pbProgress = (ProgressBar) findViewById( QUAD_PROGRESS_ID[i] );
			// Slots past the last channel are blanked and start no player.
			if( nChannel >= m_NVRChannelList.size() )
			{
				SetText( QUAD_TITLE_ID[i], "" );
				pbProgress.setVisibility( View.GONE );
				continue;
			}
			
			NVRChannel TargetChannel = m_NVRChannelList.get( nChannel );
			if( HasLiveViewRight( TargetChannel ) )
			{
				SetText( QUAD_TITLE_ID[i], TargetChannel.GetChannel() + " " + TargetChannel.GetName() );
				StartLivePlayer( TargetChannel, (SurfaceView) findViewById( QUAD_SURFACE_ID[i] ), pbProgress );
			}
			else
			{
				// A channel without the right keeps its slot but shows the message instead of
				// video.
				SetText( QUAD_TITLE_ID[i], TargetChannel.GetChannel() + " " + m_Locale.Channel_InsufficientPrivilege );
				pbProgress.setVisibility( View.GONE );
			}
		}
		// The page label is one-based. Example: the second of three pages shows "2/3".
		SetText( R.id.liveview_quadview_textView_Page, ( nPage + 1 ) + "/" + GetQuadPageCount() );
		SetText( R.id.liveview_fullscreen_button_back, m_Locale.Common_Back );
		
		SetOnClick( R.id.liveview_fullscreen_button_previous, new View.OnClickListener()
		{
			public void onClick( View vView )
			{
				ChangeQuadPage( m_nQuadPage - 1 );
			}
		} );
		SetOnClick( R.id.liveview_fullscreen_button_next, new View.OnClickListener()
		{
			public void onClick( View vView )
			{
				ChangeQuadPage( m_nQuadPage + 1 );
			}
		} );
		SetOnClick( R.id.liveview_fullscreen_button_back, m_CloseLiveViewClick );
	}
	
	private void ChangeQuadPage( final int nPage )
	{
		// Out-of-range pages are ignored, so previous on the first page and next on the last do
		// nothing.
		if( nPage < 0 || nPage >= GetQuadPageCount() )
			return;
		
		// The current players must stop before the new page starts its own.
		ReleaseLivePlayers( new Runnable()
		{
			public void run()
			{
				ShowQuadViewLayout( nPage );
			}
		} );
	}
	
	//------------------------------------------------------------------------------------------//
	//	Events																					//
	//------------------------------------------------------------------------------------------//
	/**
	 * Adds the event lines of a reply, from its second line on, to m_NVREventList.
	 */
	private void AddEvents( String[][] szReply )
	{
		for( int i = 1; i < szReply.length; i++ )
		{
			String[] f = szReply[i];
			// Rows need five fields: an int, a string, an int, a long and a string. Shorter rows
			// are skipped, and a non-number field throws out of this method.
			if( f.length < 5 )
				continue;
			m_NVREventList.add( new NVREvent( this, Integer.parseInt( f[0] ), f[1], Integer.parseInt( f[2] ), Long.parseLong( f[3] ), f[4] ) );
		}
	}
	
	/**
	 * Shows the event list after a load; tells when there is no event or no answer.
	 */
	private void ShowEventResult( boolean bSucceeded )
	{
		CloseProgressDialog();
		// The list screen is rebuilt only when the load started on another screen, such as the
		// search screen.
		if( m_nCurrentLayout != R.layout.layout_listview )
			ShowListLayout();
		// Switches the screen to the event list whatever was showing before.
		m_bShowEventList = true;
		UpdateListMode();
		
		if( !bSucceeded )
			ShowMessage( m_Locale.Login_CannotConnectToServer );
		else if( m_NVREventList.size() == 0 )
			ShowMessage( m_Locale.Event_NoData );
	}
	
	public void LoadLatestEvents()
	{
		ShowProgressDialog();
		new Thread()
		{
			@Override
			public void run()
			{
				// Posts GetLatestEvent with the count 50; the reply's first field must echo
				// GetLatestEvent.
				final String[][] szReply = RequestServer( "Event.cgi", "GetLatestEvent", String.valueOf( LATEST_EVENT_COUNT ) );
				runOnUiThread( new Runnable()
				{
					public void run()
					{
						// The shared state changes only on the UI thread, after the reply has
						// arrived.
						m_nEventSearchMode = 0;
						m_bEventSearchMoreData = false;
						m_NVREventList.clear();
						if( szReply != null )
							AddEvents( szReply );
						ShowEventResult( szReply != null );
					}
				} );
			}
		}.start();
	}
	
	/**
	 * Searches with the chosen channels, types and times. Offset 0 starts a new result; a larger
	 * one fetches the next page and appends it.
	 */
	public void SearchEvent( final int nOffset )
	{
		// Example: channel flags [true, false, true] give "1,3", because channels are sent
		// one-based.
		String szChannel = "";
		for( int i = 0; i < m_bEventSearchChannel.length; i++ )
			if( m_bEventSearchChannel[i] )
				szChannel += ( szChannel.length() > 0 ? "," : "" ) + ( i + 1 );
		String szEventType = "";
		// Event types are sent zero-based. Example: [true, true, false, true] gives "0,1,3".
		for( int i = 0; i < m_bEventSearchEventType.length; i++ )
			if( m_bEventSearchEventType[i] )
				szEventType += ( szEventType.length() > 0 ? "," : "" ) + i;
		SimpleDateFormat TimeFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm" );
		// The parameters are built on the UI thread before the thread starts, so edits made during
		// the request do not change it. The first pair carries the command and the offset, so the
		// reply must echo "SearchEvent".
		final String[] szParams = { "SearchEvent", String.valueOf( nOffset ), "Channel", szChannel, "EventType", szEventType,
				"StartTime", TimeFormat.format( m_tEventSearchStartDateTime ), "EndTime", TimeFormat.format( m_tEventSearchEndDateTime ) };
		
		ShowProgressDialog();
		new Thread()
		{
			@Override
			public void run()
			{
				final String[][] szReply = RequestServer( "Event.cgi", szParams );
				runOnUiThread( new Runnable()
				{
					public void run()
					{
						m_nEventSearchMode = 1;
						// Offset 0 replaces the list; any other offset appends the next page to
						// the current result.
						if( nOffset == 0 )
							m_NVREventList.clear();
						// More data is reported only when the first row has a third field equal to
						// "1"; no reply means no more data.
						m_bEventSearchMoreData = ( szReply != null && szReply[0].length > 2 && szReply[0][2].equals( "1" ) );
						if( szReply != null )
							AddEvents( szReply );
						ShowEventResult( szReply != null );
					}
				} );
			}
		}.start();
	}
	
	private void AskEventAction( final NVREvent TargetEvent )
	{
		String[] szActions = { m_Locale.Event_Playback, m_Locale.Event_Download };
		new AlertDialog.Builder( this )
			.setTitle( TargetEvent.GetChannel() + " " + TargetEvent.GetType() + " " + TargetEvent.GetTime() )
			.setItems( szActions, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface Dialog, int nWhich )
				{
					// Item 0 is playback and item 1 is download, matching szActions.
					if( nWhich == 0 )
						ShowPlaybackLayout( TargetEvent );
					else
						DownloadEvent( TargetEvent );
				}
			} )
			.setNegativeButton( m_Locale.Common_Cancel, null )
			.show();
	}
	
	//------------------------------------------------------------------------------------------//
	//	Event Search Layout																		//
	//------------------------------------------------------------------------------------------//
	public void ShowEventSearchLayout()
	{
		setContentView( R.layout.layout_event_search );
		m_nCurrentLayout = R.layout.layout_event_search;
		
		SetText( R.id.event_search_button_Search, m_Locale.Event_SearchEvent );
		// The adapter shows six rows, and their order must match the cases below.
		m_EventSearchAdapter = new NVREventSearchAdapter( this );
		ListView lvSearch = (ListView) findViewById( R.id.event_search_list );
		lvSearch.setAdapter( m_EventSearchAdapter );
		lvSearch.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			public void onItemClick( AdapterView<?> Parent, View vView, int nPos, long nID )
			{
				// Rows 0 and 1 pick channels and types; rows 2 to 5 pick the start date, start
				// time, end date and end time.
				switch( nPos )
				{
				case 0:	ShowSearchChannelDialog(); break;
				case 1:	ShowSearchEventTypeDialog(); break;
				case 2:	ShowSearchDateDialog( true ); break;
				case 3:	ShowSearchTimeDialog( true ); break;
				case 4:	ShowSearchDateDialog( false ); break;
				case 5:	ShowSearchTimeDialog( false ); break;
				}
			}
		} );
		
		SetOnClick( R.id.event_search_button_Search, new View.OnClickListener()
		{
			public void onClick( View vView )
			{
				// A search from this screen always starts a new result at offset 0.
				SearchEvent( 0 );
			}
		} );
	}
	
	private void ShowSearchListDialog( String szTitle, android.widget.ListAdapter Adapter )
	{
		ListView lvDialog = (ListView) LayoutInflater.from( this ).inflate( R.layout.dialog_event_search, null );
		lvDialog.setAdapter( Adapter );
		new AlertDialog.Builder( this )
			.setTitle( szTitle )
			.setView( lvDialog )
			.setPositiveButton( m_Locale.Common_OK, null )
			.setOnDismissListener( new DialogInterface.OnDismissListener()
			{
				public void onDismiss( DialogInterface Dialog )
				{
					// The check boxes write the flag arrays directly, so the search screen's
					// summary is refreshed when the dialog closes.
					m_EventSearchAdapter.notifyDataSetChanged();
				}
			} )
			.show();
	}
	
	private void ShowSearchChannelDialog()
	{
		NVREventSearchChannelAdapter Adapter = new NVREventSearchChannelAdapter( this );
		Adapter.SetOnCheckedChangeListener( new NVREventSearchChannelAdapter.OnCheckedChangeListener()
		{
			public void onCheckedChanged( int nChannelIndex, CompoundButton buttonView, boolean isChecked )
			{
				// The index is zero-based into m_bEventSearchChannel.
				m_bEventSearchChannel[nChannelIndex] = isChecked;
			}
		} );
		ShowSearchListDialog( m_Locale.Event_SelectChannels, Adapter );
	}
	
	private void ShowSearchEventTypeDialog()
	{
		NVREventSearchEventTypeAdapter Adapter = new NVREventSearchEventTypeAdapter( this );
		Adapter.SetOnCheckedChangeListener( new NVREventSearchEventTypeAdapter.OnCheckedChangeListener()
		{
			public void onCheckedChanged( int nIndex, CompoundButton buttonView, boolean isChecked )
			{
				m_bEventSearchEventType[nIndex] = isChecked;
			}
		} );
		ShowSearchListDialog( m_Locale.Event_SelectEvents, Adapter );
	}
	
	private Calendar GetSearchCalendar( boolean bStart )
	{
		// A new Calendar is made each time, so picker edits do not touch the stored Date until
		// SetSearchCalendar runs.
		Calendar TargetCalendar = Calendar.getInstance();
		TargetCalendar.setTime( bStart ? m_tEventSearchStartDateTime : m_tEventSearchEndDateTime );
		return TargetCalendar;
	}
	
	private void SetSearchCalendar( boolean bStart, Calendar TargetCalendar )
	{
		// Start and end are stored independently; nothing here checks that the start comes before
		// the end.
		if( bStart )
			m_tEventSearchStartDateTime = TargetCalendar.getTime();
		else
			m_tEventSearchEndDateTime = TargetCalendar.getTime();
		m_EventSearchAdapter.notifyDataSetChanged();
	}
	
	private void ShowSearchDateDialog( final boolean bStart )
	{
		final Calendar TargetCalendar = GetSearchCalendar( bStart );
		DatePickerDialog Dialog = new DatePickerDialog( this, new DatePickerDialog.OnDateSetListener()
		{
			public void onDateSet( DatePicker View, int nYear, int nMonth, int nDay )
			{
				// The month is zero-based in both DatePicker and Calendar; the stored time of day
				// is kept.
				TargetCalendar.set( nYear, nMonth, nDay );
				SetSearchCalendar( bStart, TargetCalendar );
			}
		}, TargetCalendar.get( Calendar.YEAR ), TargetCalendar.get( Calendar.MONTH ), TargetCalendar.get( Calendar.DAY_OF_MONTH ) );
		Dialog.setTitle( m_Locale.Event_DateSelect );
		Dialog.show();
	}
	
	private void ShowSearchTimeDialog( final boolean bStart )
	{
		final Calendar TargetCalendar = GetSearchCalendar( bStart );
		TimePickerDialog Dialog = new TimePickerDialog( this, new TimePickerDialog.OnTimeSetListener()
		{
			public void onTimeSet( TimePicker View, int nHour, int nMinute )
			{
				// The date and seconds are kept; only the hour and minute change.
				TargetCalendar.set( Calendar.HOUR_OF_DAY, nHour );
				TargetCalendar.set( Calendar.MINUTE, nMinute );
				SetSearchCalendar( bStart, TargetCalendar );
			}
		}, TargetCalendar.get( Calendar.HOUR_OF_DAY ), TargetCalendar.get( Calendar.MINUTE ), true );
		Dialog.setTitle( m_Locale.Event_TimeSelect );
		Dialog.show();
	}
	
	//------------------------------------------------------------------------------------------//
	//	Playback Layout																			//
	//------------------------------------------------------------------------------------------//
	public void ShowPlaybackLayout( NVREvent TargetEvent )
	{
		setContentView( R.layout.layout_playback );
		m_nCurrentLayout = R.layout.layout_playback;
		
		DisplayMetrics Metrics = getResources().getDisplayMetrics();
		// The screen size and the event's seek time go to the player; the event URL is a path on
		// the recorder.
		m_RemotePlayer = new RemotePlayer( this, Metrics.widthPixels, Metrics.heightPixels,
				(SurfaceView) findViewById( R.id.playback_surface_Video ),
				(SeekBar) findViewById( R.id.playback_seekBar ),
				(TextView) findViewById( R.id.playback_text_playtime ),
				(TextView) findViewById( R.id.playback_text_playtime2 ),
				GetNormalURL( TargetEvent.m_szURL ), TargetEvent.m_nSeekTime );
		m_RemotePlayer.AddRemotePlayerListener( new RemotePlayer.IRemotePlayerListener()
		{
			public void OnPlayerReady()
			{
			}
			
			// The error codes are not shown; every error gives the same message.
			public void OnPlayerError( int nErrorCode1, int nErrorCode2 )
			{
				ShowMessage( m_Locale.Event_Playback_Failed );
			}
		} );
		
		SetText( R.id.playback_Back, m_Locale.Common_Back );
		SetOnClick( R.id.playback_Play, new View.OnClickListener()
		{
			public void onClick( View vView )
			{
				// The one play button toggles between pause and play.
				if( m_RemotePlayer.IsPlaying() )
					m_RemotePlayer.Pause();
				else
					m_RemotePlayer.Play();
			}
		} );
		SetOnClick( R.id.playback_Back, new View.OnClickListener()
		{
			public void onClick( View vView )
			{
				ClosePlayback();
			}
		} );
	}
	
	private void ClosePlayback()
	{
		// Releases the player and clears the field, so onDestroy does not release it again.
		if( m_RemotePlayer != null )
			m_RemotePlayer.Release();
		m_RemotePlayer = null;
		ShowListLayout();
	}
	
	//------------------------------------------------------------------------------------------//
	//	Event Download																			//
	//------------------------------------------------------------------------------------------//
	/**
	 * Each call names a new file in the app's Temp folder; the download writes there.
	 */
	public String GenTempFilePathName()
	{
		// Named from the current time in milliseconds; storing the path in the field is how
		// DownloadEvent finds the file afterwards.
		m_szDownloadTempFile = ClientConfig.GetAppTempPath() + "/" + System.currentTimeMillis() + ".tmp";
		return m_szDownloadTempFile;
	}
	
	/**
	 * Called by the download thread after each part; returns true when the user cancelled.
	 */
	public boolean UpdateEventDownloadProgress( final long nDownloaded, final long nTotal )
	{
		runOnUiThread( new Runnable()
		{
			public void run()
			{
				// Example: 3 MB of 12 MB gives 25. A zero total skips the update and avoids
				// dividing by zero; a closed dialog has no bar to update.
				if( m_pbDownload != null && nTotal > 0 )
					m_pbDownload.setProgress( (int) ( nDownloaded * 100 / nTotal ) );
			}
		} );
		// Returned at once on the caller's thread, before the bar is updated.
		return m_bDownloadCancel;
	}
	
	public void DownloadEvent( final NVREvent TargetEvent )
	{
		View vContent = LayoutInflater.from( this ).inflate( R.layout.dialog_event_download, null );
		( (TextView) vContent.findViewById( R.id.event_download_textView_title ) ).setText( m_Locale.Common_Downloading + "\n" + TargetEvent.GetChannel() + " " + TargetEvent.GetType() + " " + TargetEvent.GetTime() );
		m_pbDownload = (ProgressBar) vContent.findViewById( R.id.event_download_progressBar );
		// Progress is shown in percent, so the maximum is 100.
		m_pbDownload.setMax( 100 );
		m_pbDownload.setProgress( 0 );
		Button btCancel = (Button) vContent.findViewById( R.id.event_download_button_cancel );
		btCancel.setText( m_Locale.Common_Cancel );
		btCancel.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View vView )
			{
				m_bDownloadCancel = true;
			}
		} );
		
		// The dialog cannot be cancelled, so only the end of the download closes it; the cancel
		// button only sets the flag.
		final AlertDialog DownloadDialog = new AlertDialog.Builder( this )
			.setTitle( m_Locale.Event_Download )
			.setView( vContent )
			.setCancelable( false )
			.show();
		
		// Both are reset before the thread starts, so a previous download's cancel or file has no
		// effect.
		m_bDownloadCancel = false;
		m_szDownloadTempFile = null;
		new Thread()
		{
			@Override
			public void run()
			{
				// Blocks until the download ends.
				boolean bSucceeded = HTTPClient.HTTPGetDownload( MainActivity.this, GetNormalURL( TargetEvent.m_szURL ), m_Config.m_szLoginUserName, m_Config.m_szLoginUserPassword );
				String szMessage = m_Locale.Event_Download_Failed;
				if( m_szDownloadTempFile != null )
				{
					File fTemp = new File( m_szDownloadTempFile );
					// The file takes the last path part of the event URL and goes in the download
					// folder.
					File fTarget = new File( ClientConfig.GetAppDownloadPath(), new File( TargetEvent.m_szURL ).getName() );
					// In order: the download must have succeeded and not been cancelled, an older
					// file of that name must be removed, and the rename must work; only then is
					// success reported.
					if( bSucceeded && !m_bDownloadCancel && ( !fTarget.exists() || fTarget.delete() ) && fTemp.renameTo( fTarget ) )
						szMessage = m_Locale.Event_Download_Succeeded + "\n" + m_Locale.Channel_SaveFileIn + " " + fTarget.getPath();
					// Always deleted; after a successful rename nothing remains at the temp path.
					fTemp.delete();
				}
				
				final String szResult = szMessage;
				runOnUiThread( new Runnable()
				{
					public void run()
					{
						DownloadDialog.dismiss();
						// Dropped once the dialog closes, so later progress updates skip the bar.
						m_pbDownload = null;
						ShowMessage( szResult );
					}
				} );
			}
		}.start();
	}
}
