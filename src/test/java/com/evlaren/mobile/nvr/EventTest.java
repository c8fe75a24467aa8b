/*
 * Exercises the event side of the client in Robolectric: the latest-events list, the search screen
 * with channel, type, date and time filters and paging, playback through the shadowed MediaPlayer,
 * and clip download. Tests log in, open an event list, then pick an event through a dialog whose
 * item index chooses the action. Media behaviour is set on ShadowMediaPlayer before the player
 * exists, because the playback screen opens the clip only when its surface is created, which the
 * tests trigger by hand on m_RemotePlayer. Downloads are checked against the bytes m_Server holds.
 */
package com.evlaren.mobile.nvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlaren.mobile.nvr.basic.object.NVREvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class EventTest extends NvrTestBase
{
	private void ShowLatestEvents( String szUser, String szPassword )
	{
		LoginToList( szUser, szPassword );
		Click( R.id.listview_button_EventSwitcher );
		// The list is ready only once it is visible and the progress dialog has been cleared,
		// since loading runs in the background.
		WaitFor( () -> IsShowing( R.id.listview_EventList ) && m_Activity.m_ProgressDialog == null );
	}

	private String EventRowText( int nPos, int nViewID )
	{
		return ( (TextView) Row( R.id.listview_EventList, nPos ).findViewById( nViewID ) ).getText().toString();
	}

	/** Clicks an event and picks an action: 0 playback, 1 download. */
	private NVREvent ChooseEventAction( int nPos, int nAction )
	{
		ClickRow( R.id.listview_EventList, nPos );
		// Idling the main looper runs the work the item click posts before the event is returned.
		shadowOf( (AlertDialog) ShadowDialog.getLatestDialog() ).clickOnItem( nAction );
		shadowOf( Looper.getMainLooper() ).idle();
		return m_Activity.m_NVREventList.get( nPos );
	}

	/**
	 * Depth-first search of a view tree for the first ListView, or null if none; the instanceof
	 * test in the loop condition ends the loop at once for views that are not groups.
	 */
	private static ListView FindList( View vView )
	{
		if( vView instanceof ListView )
			return (ListView) vView;
		for( int i = 0; vView instanceof ViewGroup && i < ( (ViewGroup) vView ).getChildCount(); i++ )
		{
			ListView lvFound = FindList( ( (ViewGroup) vView ).getChildAt( i ) );
			if( lvFound != null )
				return lvFound;
		}
		return null;
	}

	/** Opens a row of the search screen's list and clicks the check boxes of these dialog rows. */
	private void ToggleInSearchDialog( int nSearchRow, int nCheckID, int... nRows )
	{
		ClickRow( R.id.event_search_list, nSearchRow );
		AlertDialog SearchDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView lvDialog = FindList( SearchDialog.getWindow().getDecorView() );
		// Robolectric does not lay out the dialog's list, so without populateItems getChildAt
		// would return null for the rows clicked next.
		shadowOf( lvDialog ).populateItems();
		for( int nRow : nRows )
			lvDialog.getChildAt( nRow ).findViewById( nCheckID ).performClick();
		// Each click above toggled a row's check box and left the others as they were; confirming
		// applies the choice and idling runs the posted update of the search row.
		SearchDialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** Picks a date in the picker of a row of the search screen. */
	private void SetDate( int nSearchRow, int nYear, int nMonth, int nDay )
	{
		ClickRow( R.id.event_search_list, nSearchRow );
		DatePickerDialog Picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Picker months are zero-based, so month 11 gives December, shown as 2026-12-01.
		Picker.updateDate( nYear, nMonth, nDay );
		Press( Picker, Dialog.BUTTON_POSITIVE );
	}

	private void SetTime( int nSearchRow, int nHour, int nMinute )
	{
		ClickRow( R.id.event_search_list, nSearchRow );
		TimePickerDialog Picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		Picker.updateTime( nHour, nMinute );
		Press( Picker, Dialog.BUTTON_POSITIVE );
	}

	@Test
	public void LatestEventsListAndSwitchBack()
	{
		ShowLatestEvents( "admin", "admin123" );
		assertEquals( "Latest Events", Text( R.id.listview_text_Title ) );
		assertEquals( 30, ( (ListView) m_Activity.findViewById( R.id.listview_EventList ) ).getCount() );
		assertEquals( "(1) CH04 - Lobby", EventRowText( 0, R.id.listItem_event_text_Channnel ) );
		assertEquals( "Motion", EventRowText( 0, R.id.listItem_event_text_Type ) );
		assertEquals( "2026-12-04 22:30:00", EventRowText( 0, R.id.listItem_event_text_Time ) );

		Click( R.id.listview_button_ChannelSwitcher );
		assertTrue( IsShowing( R.id.listview_ChannelList ) );
		assertFalse( IsShowing( R.id.listview_EventList ) );
	}

	@Test
	public void SearchWithChosenChannelsTypesAndTimesThenLoadMore()
	{
		LoginToList( "guest", "guest123" );
		Click( R.id.listview_button_Search );

		// Channels 1, 3, 5 and 6 may be played back; leave 1 and 3
		ToggleInSearchDialog( 0, R.id.listItem_event_search_channel_check, 4, 5 );
		// Types Motion, Audio, I/O and Non-stop; leave Motion and Audio
		ToggleInSearchDialog( 1, R.id.listItem_event_search_event_type_check, 2, 3 );
		// Rows 2 to 5 of the search list are start date, start time, end date and end time, each
		// opened as a picker.
		SetDate( 2, 2026, 11, 1 );
		SetTime( 3, 0, 0 );
		SetDate( 4, 2026, 11, 4 );
		SetTime( 5, 23, 59 );
		shadowOf( Looper.getMainLooper() ).idle();

		assertEquals( "1, 3", ( (TextView) Row( R.id.event_search_list, 0 ).findViewById( R.id.listItem_event_search_text_Value ) ).getText().toString() );
		assertEquals( "Motion, Audio", ( (TextView) Row( R.id.event_search_list, 1 ).findViewById( R.id.listItem_event_search_text_Value ) ).getText().toString() );
		assertEquals( "2026-12-01", ( (TextView) Row( R.id.event_search_list, 2 ).findViewById( R.id.listItem_event_search_text_Value ) ).getText().toString() );
		assertEquals( "23:59", ( (TextView) Row( R.id.event_search_list, 5 ).findViewById( R.id.listItem_event_search_text_Value ) ).getText().toString() );

		// 11 events match: a page of 10 and the load-more row, then the last one
		Click( R.id.event_search_button_Search );
		WaitFor( () -> IsShowing( R.id.listview_EventList ) && m_Activity.m_ProgressDialog == null );
		assertEquals( "Search Results", Text( R.id.listview_text_Title ) );
		// Ten events plus the load-more row make 11 entries, and every loaded event must match the
		// chosen channels and types.
		assertEquals( 11, ( (ListView) m_Activity.findViewById( R.id.listview_EventList ) ).getCount() );
		assertEquals( "Load more...", EventRowText( 10, R.id.listItem_event_text_MoreData ) );
		for( NVREvent Event : m_Activity.m_NVREventList )
			assertTrue( ( Event.m_nChannel == 1 || Event.m_nChannel == 3 ) && ( Event.GetType().equals( "Motion" ) || Event.GetType().equals( "Audio" ) ) );

		ClickRow( R.id.listview_EventList, 10 );
		// After loading more there are 11 real events and still 11 rows, so the load-more row is
		// gone and row 10 is the extra event.
		WaitFor( () -> m_Activity.m_NVREventList.size() == 11 && m_Activity.m_ProgressDialog == null );
		assertEquals( 11, ( (ListView) m_Activity.findViewById( R.id.listview_EventList ) ).getCount() );
		assertEquals( "2026-12-01 08:00:00", EventRowText( 10, R.id.listItem_event_text_Time ) );

		// No type left: nothing to show
		Click( R.id.listview_button_Search );
		// Rows 0 and 1 are Motion and Audio, the only types still chosen, so the filter ends up
		// empty and the search gives the no-data message instead of a list.
		ToggleInSearchDialog( 1, R.id.listItem_event_search_event_type_check, 0, 1 );
		Click( R.id.event_search_button_Search );
		WaitFor( () -> m_Activity.m_Locale.Event_NoData.equals( DialogMessage() ) );
	}

	@Test
	public void PlaybackPlaysPausesAndGoesBack()
	{
		ShowLatestEvents( "admin", "admin123" );
		String szURL = m_Activity.GetNormalURL( m_Activity.m_NVREventList.get( 0 ).m_szURL );
		// The host's part: the media player knows the clip
		ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( szURL ), new ShadowMediaPlayer.MediaInfo( 60000, 0 ) );
		List<ShadowMediaPlayer> Players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener( ( Player, Shadow ) -> Players.add( Shadow ) );

		ChooseEventAction( 0, 0 );
		SurfaceView svVideo = m_Activity.findViewById( R.id.playback_surface_Video );
		// No real surface exists, so the surface callback is called by hand; playback starts from
		// here.
		m_Activity.m_RemotePlayer.surfaceCreated( svVideo.getHolder() );
		// The surface goes and comes back, as when the app leaves the screen and returns
		WaitFor( () -> m_Activity.m_RemotePlayer.IsPlaying() );
		m_Activity.m_RemotePlayer.surfaceDestroyed( svVideo.getHolder() );
		m_Activity.m_RemotePlayer.surfaceCreated( svVideo.getHolder() );
		WaitFor( () -> m_Activity.m_RemotePlayer.IsPlaying() );
		// Destroying the surface ends the first player and recreating it builds a new one, so two
		// exist and the first is in END, the state after release.
		assertEquals( 2, Players.size() );
		assertEquals( ShadowMediaPlayer.State.END, Players.get( 0 ).getState() );
		// It plays from the event's seek time, 5 s into the clip
		SeekBar sbSeek = m_Activity.findViewById( R.id.playback_seekBar );
		WaitFor( () -> m_Activity.m_RemotePlayer.IsPlaying() && sbSeek.getProgress() > 0 );
		// Progress must lie from 5000 up to but not including 10000 ms, around the event's 5 s
		// seek point, and the maximum equals the 60000 ms duration given to MediaInfo.
		assertTrue( String.valueOf( sbSeek.getProgress() ), sbSeek.getProgress() >= 5000 && sbSeek.getProgress() < 10000 );
		assertEquals( 60000, sbSeek.getMax() );

		// The play button toggles: the first press pauses, the second resumes.
		Click( R.id.playback_Play );
		assertFalse( m_Activity.m_RemotePlayer.IsPlaying() );
		Click( R.id.playback_Play );
		assertTrue( m_Activity.m_RemotePlayer.IsPlaying() );

		Click( R.id.playback_Back );
		assertNull( m_Activity.m_RemotePlayer );
		assertTrue( IsShowing( R.id.listview_EventList ) );
	}

	@Test
	public void PlaybackErrorIsTold()
	{
		ShowLatestEvents( "admin", "admin123" );
		// A clip that the player can't open
		ShadowMediaPlayer.addException( DataSource.toDataSource( m_Activity.GetNormalURL( m_Activity.m_NVREventList.get( 1 ).m_szURL ) ), new IOException( "unsupported" ) );
		ChooseEventAction( 1, 0 );
		m_Activity.m_RemotePlayer.surfaceCreated( ( (SurfaceView) m_Activity.findViewById( R.id.playback_surface_Video ) ).getHolder() );
		AnswerDialog( m_Activity.m_Locale.Event_Playback_Failed, AlertDialog.BUTTON_POSITIVE );
		Click( R.id.playback_Back );

		ShadowMediaPlayer.MediaInfo Info = new ShadowMediaPlayer.MediaInfo( 60000, 0 );
		// This clip opens, but an error with code 1 is scheduled at 6000 ms of play, just after
		// the 5 s seek point, so the failure message must arrive during playback.
		Info.scheduleErrorAtOffset( 6000, 1, 0 );
		ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( m_Activity.GetNormalURL( m_Activity.m_NVREventList.get( 0 ).m_szURL ) ), Info );

		ChooseEventAction( 0, 0 );
		SurfaceView svVideo = m_Activity.findViewById( R.id.playback_surface_Video );
		m_Activity.m_RemotePlayer.surfaceCreated( svVideo.getHolder() );
		WaitFor( () -> m_Activity.m_Locale.Event_Playback_Failed.equals( DialogMessage() ) );
	}

	@Test
	public void DownloadSavesTheClip() throws Exception
	{
		ShowLatestEvents( "admin", "admin123" );
		NVREvent Event = ChooseEventAction( 2, 1 );
		WaitFor( () -> DialogMessage() != null && DialogMessage().startsWith( m_Activity.m_Locale.Event_Download_Succeeded ) );

		// The saved name is the URL's last segment with its leading slash, appended to the
		// download folder; a URL ending in /a.mp4 gives the folder plus /a.mp4.
		String szPath = com.evlaren.mobile.nvr.basic.ClientConfig.GetAppDownloadPath() + Event.m_szURL.substring( Event.m_szURL.lastIndexOf( '/' ) );
		assertTrue( DialogMessage().endsWith( szPath ) );
		// The saved file must match, byte for byte, what the server holds for that URL.
		assertTrue( java.util.Arrays.equals( m_Server.GetClipBytes( Event.m_szURL ), Files.readAllBytes( Paths.get( szPath ) ) ) );
	}

	@Test
	public void DownloadFailureIsTold()
	{
		ShowLatestEvents( "admin", "admin123" );
		// Stopping the server before choosing download makes the transfer fail, which must be
		// reported with Event_Download_Failed.
		m_Server.Stop();
		ChooseEventAction( 0, 1 );
		WaitFor( () -> m_Activity.m_Locale.Event_Download_Failed.equals( DialogMessage() ) );
	}
}
