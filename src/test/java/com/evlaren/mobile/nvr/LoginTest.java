/*
 * Checks the login flow against the test NVR server: the channel list a user sees, the dialogs for
 * an empty address, a port where nothing listens and a wrong password, the remembered account that
 * logs in by itself at the next start, recovery from a broken config file, the landscape layout,
 * and the setup page that saves the account and language. Each test starts its own MainActivity
 * through NvrTestBase. A test that restarts the app destroys the first controller before StartApp
 * builds the second one.
 */
package com.evlaren.mobile.nvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evlaren.mobile.nvr.basic.ClientConfig;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends NvrTestBase
{
	/**
	 * Gets the text of one view inside a channel-list row; Row lays out the list first so that the
	 * row view exists.
	 */
	private String RowText( int nPos, int nViewID )
	{
		return ( (TextView) Row( R.id.listview_ChannelList, nPos ).findViewById( nViewID ) ).getText().toString();
	}

	@Test
	public void LoginShowsTheUsersChannels()
	{
		LoginToList( "guest", "guest123" );

		// The guest sees all six channels, including those it has no right for.
		assertEquals( 6, ( (ListView) m_Activity.findViewById( R.id.listview_ChannelList ) ).getCount() );
		assertEquals( "CH01", RowText( 0, R.id.listItem_channel_text_Channnel ) );
		assertEquals( "Front Door", RowText( 0, R.id.listItem_channel_text_Name ) );
		assertEquals( "Online", RowText( 0, R.id.listItem_channel_text_Status ) );
		// A channel without the right shows no name and puts the privilege text in its status
		// column.
		assertEquals( "", RowText( 1, R.id.listItem_channel_text_Name ) );
		assertEquals( "Insufficient privilege", RowText( 1, R.id.listItem_channel_text_Status ) );
		assertEquals( "Offline", RowText( 2, R.id.listItem_channel_text_Status ) );
		// Logging in also fills m_NVRUser and m_NVRDevice from the server's replies.
		assertEquals( "guest", m_Activity.m_NVRUser.m_szUserName );
		assertEquals( "Evlaren Test NVR", m_Activity.m_NVRDevice.m_szServerName );
	}

	@Test
	public void LoginErrorsAreTold()
	{
		StartApp();
		TypeLogin( "", "guest", "guest123" );
		AnswerDialog( m_Activity.m_Locale.Common_NVRAddressEmpty, AlertDialog.BUTTON_POSITIVE );

		// A port where nothing listens
		TypeLogin( "127.0.0.1:" + m_Server.GetCameraPort( 3 ), "guest", "guest123" );
		AnswerDialog( m_Activity.m_Locale.Login_CannotConnectToServer, AlertDialog.BUTTON_POSITIVE );

		// A reachable server with a wrong password gives the authentication dialog, not the
		// connection error.
		TypeLogin( Address(), "guest", "wrong" );
		AnswerDialog( m_Activity.m_Locale.Login_AuthenticationFailed, AlertDialog.BUTTON_POSITIVE );
		// After each error the app stays on the login screen.
		assertTrue( IsShowing( R.id.login_button_done ) );
	}

	@Test
	public void RememberedAccountLogsInAtStart()
	{
		StartApp();
		TypeLogin( Address(), "admin", "admin123" );
		// The remember dialog is found by its auto-login checkbox, which tells it apart from any
		// other dialog.
		WaitFor( () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById( R.id.login_save_checkbox_AutoLogin ) != null );
		AlertDialog Remember = (AlertDialog) ShadowDialog.getLatestDialog();
		( (CheckBox) Remember.findViewById( R.id.login_save_checkbox_AutoLogin ) ).setChecked( true );
		// The positive button saves the account with auto-login turned on.
		Remember.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		WaitFor( () -> IsShowing( R.id.listview_ChannelList ) );
		// Destroying the first activity lets StartApp below build a fresh one, as a restart would;
		// the @After hook then tears down only the second one.
		m_Controller.pause().stop().destroy();

		// The next start fills the login screen from the saved config and logs in by itself
		StartApp();
		assertEquals( Address(), Text( R.id.login_edit_address ) );
		assertEquals( "admin", Text( R.id.login_edit_user ) );
		// No Login click is made here, so reaching the list proves that auto-login worked.
		WaitFor( () -> IsShowing( R.id.listview_ChannelList ) );
		assertEquals( 6, m_Activity.m_NVRChannelList.size() );
	}

	@Test
	public void MalformedConfigIsToldAndReplaced() throws Exception
	{
		// The truncated XML is written before the app starts, so the first config load fails to
		// parse it; mode 0 overwrites any earlier file.
		FileOutputStream fos = RuntimeEnvironment.getApplication().openFileOutput( ClientConfig.DEFAULT_FILENAME, 0 );
		fos.write( "<root><Version>1</Version><ServerAddress>10.1.1.1:80</Serv".getBytes() );
		fos.close();

		StartApp();
		// The message is matched as a literal English string with the file name, not as a locale
		// field.
		WaitFor( () -> ( "Invalid setting value: " + ClientConfig.DEFAULT_FILENAME ).equals( DialogMessage() ) );
		assertTrue( IsShowing( R.id.login_button_done ) );
		// The file now holds the defaults and loads cleanly
		assertEquals( false, ClientConfig.LoadDeviceConfig( m_Activity ).m_bIsConfigFailed );
	}

	@Test
	public void LandscapeUsesTheLandscapeLogin()
	{
		// The qualifier is set before StartApp, so the first layout inflated is the landscape one,
		// where the address field's parent is not login_wrapper_root.
		RuntimeEnvironment.setQualifiers( "land" );
		StartApp();
		assertNotSame( m_Activity.findViewById( R.id.login_wrapper_root ), m_Activity.findViewById( R.id.login_edit_address ).getParent() );

		RuntimeEnvironment.setQualifiers( "port" );
		// The configuration change re-lays out the screen for portrait, which puts the field
		// directly under login_wrapper_root.
		m_Controller.configurationChange();
		assertSame( m_Activity.findViewById( R.id.login_wrapper_root ), m_Activity.findViewById( R.id.login_edit_address ).getParent() );
	}

	@Test
	public void SetupSavesTheAccountAndLanguage()
	{
		StartApp();
		Click( R.id.login_button_config );
		assertEquals( "v1.0.0.3 (" + Version.BUILD_DATE + ")", Text( R.id.login_config_text_version ) );
		Type( R.id.login_config_edit_ServerIP, Address() );
		Type( R.id.login_config_edit_UserName, "guest" );
		Type( R.id.login_config_edit_Password, "guest123" );
		( (Spinner) m_Activity.findViewById( R.id.login_config_spinner_Language ) ).setSelection( 1 );
		// Save returns to the login screen with the new language applied.
		Click( R.id.login_config_button_Save );

		// Back on the login screen, in Traditional Chinese, filled with the saved account
		assertEquals( "登入", Text( R.id.login_button_done ) );
		assertEquals( Address(), Text( R.id.login_edit_address ) );
		ClientConfig Saved = ClientConfig.LoadDeviceConfig( m_Activity );
		// Spinner position 1 is stored as "zh".
		assertEquals( "zh", Saved.m_szLanguage );
		assertEquals( "guest", Saved.m_szUserName );
		// A saved vibrate setting is read back
		Saved.m_bEnableVibrate = false;
		// This save-and-load round trip checks that m_bEnableVibrate is written and read back.
		ClientConfig.SaveDeviceConfig( m_Activity, Saved );
		assertEquals( false, ClientConfig.LoadDeviceConfig( m_Activity ).m_bEnableVibrate );

		// The test ends when the remember-account dialog appears, the same point that LoginToList
		// waits for after a good login, which shows the saved account is accepted.
		Click( R.id.login_button_done );
		WaitFor( () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById( R.id.login_save_text_RememberAccount ) != null );
	}
}
