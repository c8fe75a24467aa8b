/*
 * Drives the channel-list screen in Robolectric against the test server held in m_Server. It
 * covers snapshot loading and refresh, the per-channel info screen, the settings panel, the
 * back-key logout prompt and vibration. Each test logs in first through LoginToList and then works
 * on m_Activity's views and fields, with WaitFor used wherever a result arrives later, such as
 * snapshots.
 */
package com.evlaren.mobile.nvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.evlaren.mobile.nvr.basic.ClientConfig;
import com.evlaren.mobile.nvr.basic.object.NVRChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest extends NvrTestBase
{
	/**
	 * True once every channel holds some snapshot bitmap, failed or real, so it marks the end of
	 * loading rather than success; an empty channel list counts as done at once.
	 */
	private boolean AllSnapshotsIn()
	{
		for( NVRChannel Channel : m_Activity.m_NVRChannelList )
			if( Channel.m_Snapshot == null )
				return false;
		return true;
	}

	/**
	 * Tells the fallback image from a real snapshot by the drawable resource the bitmap was
	 * created from, as recorded by Robolectric's shadow.
	 */
	private boolean IsFailedImage( NVRChannel Channel )
	{
		return shadowOf( Channel.m_Snapshot ).getCreatedFromResId() == R.drawable.ss_failed;
	}

	@Test
	public void SnapshotsFallBackToFailedImageAndRelay()
	{
		LoginToList( "guest", "guest123" );
		WaitFor( this::AllSnapshotsIn );

		// Camera 1 answers; 2 has no live-view right, 3 is offline, 4's port does not answer
		assertFalse( IsFailedImage( m_Activity.m_NVRChannelList.get( 0 ) ) );
		assertFalse( m_Activity.m_NVRChannelList.get( 0 ).IsServerRelaySnapshot() );
		for( int i = 1; i <= 3; i++ )
		{
			assertTrue( IsFailedImage( m_Activity.m_NVRChannelList.get( i ) ) );
			// Indexes 1 to 3 fell back to the failed image and are also marked as relay snapshots,
			// while index 0 is neither.
			assertTrue( m_Activity.m_NVRChannelList.get( i ).IsServerRelaySnapshot() );
		}
		View vRow = Row( R.id.listview_ChannelList, 0 );
		assertEquals( View.VISIBLE, vRow.findViewById( R.id.listItem_channel_image_Snapshot ).getVisibility() );
		assertEquals( View.GONE, vRow.findViewById( R.id.listItem_channel_progress ).getVisibility() );

		// Refresh fetches every snapshot again
		int nServed = m_Server.GetSnapshotCount();
		Click( R.id.listview_button_Refresh );
		// Checked before waiting, since the spinner is expected only until the new snapshots land.
		assertEquals( View.VISIBLE, Row( R.id.listview_ChannelList, 0 ).findViewById( R.id.listItem_channel_progress ).getVisibility() );
		WaitFor( this::AllSnapshotsIn );
		// One refresh must raise the server's counter by exactly three, the same as the number of
		// channels marked as relay snapshots.
		assertEquals( nServed + 3, m_Server.GetSnapshotCount() );
	}

	@Test
	public void ChannelInfoShowsTheChannel()
	{
		LoginToList( "admin", "admin123" );
		// Index 1 is the second channel, shown below as Garage; its setup button opens the info
		// screen.
		Row( R.id.listview_ChannelList, 1 ).findViewById( R.id.listItem_channel_button_setup ).performClick();

		assertEquals( "Garage", Text( R.id.channel_info_edit_ChannelName ) );
		assertEquals( "127.0.0.1", Text( R.id.channel_info_edit_IP ) );
		assertEquals( "MJPEG", Text( R.id.channel_info_edit_VideoFormat ) );
		assertEquals( "15 fps", Text( R.id.channel_info_edit_VideoFramerate ) );
		assertEquals( "640x480", Text( R.id.channel_info_edit_VideoResolution ) );
		assertEquals( "512Kbps", Text( R.id.channel_info_edit_VideoBiterate ) );
		assertEquals( "Online", Text( R.id.channel_info_edit_Status ) );
		assertEquals( "Frame Rate", Text( R.id.channel_info_text_VideoFramerate ) );

		Click( R.id.channel_info_button_Done );
		assertTrue( IsShowing( R.id.listview_ChannelList ) );
	}

	@Test
	public void SettingsSaveAndShowTheDevice()
	{
		LoginToList( "admin", "admin123" );
		Click( R.id.listview_button_Setup );

		Click( R.id.listview_config_button_Info );
		String szInfo = DialogMessage();
		// The info dialog must carry the model, firmware and temperature strings from the test
		// server; the message is the assertion text so a failure shows it.
		assertTrue( szInfo, szInfo.contains( "Evlaren Test NVR" ) && szInfo.contains( "v1.2.3.4" ) && szInfo.contains( "CPU 47 C" ) );
		AnswerDialog( szInfo, AlertDialog.BUTTON_POSITIVE );

		( (Spinner) m_Activity.findViewById( R.id.listview_config_spinner_Language ) ).setSelection( 1 );
		( (CheckBox) m_Activity.findViewById( R.id.listview_config_checkbox_AutoLogin ) ).setChecked( true );
		// Saving applies the language at once: spinner entry 1 is stored as zh and the title
		// changes, and reading back through LoadDeviceConfig shows both settings were persisted.
		Click( R.id.listview_config_button_Save );

		assertEquals( "頻道", Text( R.id.listview_text_Title ) );
		ClientConfig Saved = ClientConfig.LoadDeviceConfig( m_Activity );
		assertEquals( "zh", Saved.m_szLanguage );
		assertTrue( Saved.m_bAutoLogin );
	}

	@Test
	public void BackKeyAsksBeforeLogout()
	{
		LoginToList( "admin", "admin123" );
		// Back on the list does not log out directly; it opens a confirmation with the
		// Login_DoLogout message, and the negative answer keeps the session.
		m_Activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
		AnswerDialog( m_Activity.m_Locale.Login_DoLogout, AlertDialog.BUTTON_NEGATIVE );
		assertTrue( IsShowing( R.id.listview_ChannelList ) );

		m_Activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
		// Confirming returns to the login screen and drops the logged-in user.
		AnswerDialog( m_Activity.m_Locale.Login_DoLogout, AlertDialog.BUTTON_POSITIVE );
		assertTrue( IsShowing( R.id.login_button_done ) );
		assertNull( m_Activity.m_NVRUser );
	}

	@Test
	public void VibratesOnlyWhenEnabled()
	{
		LoginToList( "admin", "admin123" );
		Vibrator TargetVibrator = (Vibrator) m_Activity.getSystemService( Context.VIBRATOR_SERVICE );

		m_Activity.m_Config.m_bEnableVibrate = false;
		m_Activity.DoVibrate( 50 );
		assertFalse( shadowOf( TargetVibrator ).isVibrating() );

		m_Activity.m_Config.m_bEnableVibrate = true;
		// With vibration on, tapping a setup button vibrates for 50 ms and opens the info screen;
		// the duration checked comes from this click, as the earlier direct call ran while
		// vibration was off.
		Row( R.id.listview_ChannelList, 0 ).findViewById( R.id.listItem_channel_button_setup ).performClick();
		assertTrue( shadowOf( TargetVibrator ).isVibrating() );
		assertEquals( 50, shadowOf( TargetVibrator ).getMilliseconds() );
		assertNotNull( m_Activity.findViewById( R.id.channel_info_edit_ChannelName ) );
	}
}
