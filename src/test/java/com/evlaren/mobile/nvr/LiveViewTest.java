/*
 * Drives the live-view screens against the test NVR server through the NvrTestBase helpers: the
 * full-screen player with its snapshot button and saved JPEG, the right check that keeps a guest
 * out of a channel, and the quad view that pages six channels over two pages. Each test first logs
 * in to the channel list. Frames and dialogs arrive from background work, so the tests wait on the
 * server's snapshot count or on activity state. Each test that enters live view ends by checking
 * that going back to the list empties m_LivePlayerList.
 */
package com.evlaren.mobile.nvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.NvrServer;

/**
 * Native graphics mode makes bitmaps hold real pixels, which the colour check on the saved JPEG
 * depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest extends NvrTestBase
{
	@Test
	public void LiveViewPlaysAndSavesSnapshot() throws Exception
	{
		// Camera 4's port does not answer, so after the list's snapshot it goes through the relay
		LoginToList( "admin", "admin123" );
		// Index 3 is the fourth row, CH04. The click below waits for this flag, so it does not
		// open the player before the list's own snapshot attempt has finished.
		WaitFor( () -> m_Activity.m_NVRChannelList.get( 3 ).IsServerRelaySnapshot() );
		ClickRow( R.id.listview_ChannelList, 3 );
		assertEquals( "CH04 Lobby", Text( R.id.liveview_fullscreen_textView_Title ) );

		// The player fetches frames through the NVR
		int nServed = m_Server.GetSnapshotCount();
		// More than two new snapshots show that the player keeps pulling frames, not just one
		// first frame.
		WaitFor( () -> m_Server.GetSnapshotCount() > nServed + 2 );

		Click( R.id.liveview_fullscreen_button_Snapshot );
		WaitFor( () -> DialogMessage() != null && DialogMessage().startsWith( m_Activity.m_Locale.Channel_SnapshotSucceeded ) );
		String szMessage = DialogMessage();
		// The path is everything after the first Channel_SaveFileIn text, trimmed; if that text
		// were missing, indexOf would give -1 and the cut would start just before where the label
		// would end, so the assert below would fail.
		String szPath = szMessage.substring( szMessage.indexOf( m_Activity.m_Locale.Channel_SaveFileIn ) + m_Activity.m_Locale.Channel_SaveFileIn.length() ).trim();
		// The path itself is the failure message, so a wrong location shows up in the report.
		assertTrue( szPath, szPath.startsWith( com.evlaren.mobile.nvr.basic.ClientConfig.GetAppRootPath() ) && szPath.endsWith( ".jpg" ) );

		// A JPEG in the channel's colour
		BufferedImage Image = ImageIO.read( new File( szPath ) );
		// The top-right corner pixel is used because the frame's background colour shows there;
		// channel 4 expects 0xD0B020.
		int nExpected = NvrServer.GetChannelColor( 4 ), nPixel = Image.getRGB( Image.getWidth() - 2, 2 );
		// Shifts 0, 8 and 16 pick blue, green and red, and each must be within 23 of the expected
		// value to allow for JPEG loss; for example, an expected red of 0xD0 (208) and a read
		// value of 200 differ by 8 and pass.
		for( int nShift = 0; nShift <= 16; nShift += 8 )
			assertTrue( Math.abs( ( ( nExpected >> nShift ) & 0xFF ) - ( ( nPixel >> nShift ) & 0xFF ) ) < 24 );
		AnswerDialog( szMessage, AlertDialog.BUTTON_POSITIVE );

		Click( R.id.liveview_fullscreen_button_Return );
		WaitFor( () -> IsShowing( R.id.listview_ChannelList ) );
		// Returning to the list must release every live player.
		assertTrue( m_Activity.m_LivePlayerList.isEmpty() );
	}

	@Test
	public void LiveViewNeedsTheRight()
	{
		LoginToList( "guest", "guest123" );
		// Row 1 is CH02, for which the guest has no live-view right (its status reads
		// "Insufficient privilege" in LoginTest).
		ClickRow( R.id.listview_ChannelList, 1 );
		WaitFor( () -> m_Activity.m_Locale.Channel_InsufficientPrivilege.equals( DialogMessage() ) );
		// After the refusal, the app stays on the channel list instead of opening the player.
		assertTrue( IsShowing( R.id.listview_ChannelList ) );
	}

	@Test
	public void QuadViewPagesThroughTheChannels()
	{
		LoginToList( "guest", "guest123" );
		Click( R.id.listview_button_QuadView );
		// Six channels give two pages.
		assertEquals( "1/2", Text( R.id.liveview_quadview_textView_Page ) );
		assertEquals( "CH01 Front Door", Text( R.id.liveview_quadview_textView_Title_1 ) );
		// A channel without the right shows the privilege text in place of its name.
		assertEquals( "CH02 Insufficient privilege", Text( R.id.liveview_quadview_textView_Title_2 ) );
		// Only two of the four channels on page 1 get a player: CH02 lacks the right and CH03 is
		// offline.
		WaitFor( () -> m_Activity.m_LivePlayerList.size() == 2 );

		Click( R.id.liveview_fullscreen_button_next );
		WaitFor( () -> "2/2".equals( Text( R.id.liveview_quadview_textView_Page ) ) );
		assertEquals( "CH05 Parking", Text( R.id.liveview_quadview_textView_Title_1 ) );
		assertEquals( "CH06 Warehouse", Text( R.id.liveview_quadview_textView_Title_2 ) );
		// The last page has only two channels, so the third slot's title stays blank.
		assertEquals( "", Text( R.id.liveview_quadview_textView_Title_3 ) );
		int nServed = m_Server.GetSnapshotCount();
		// The page change must swap in two new players, and those must fetch new frames.
		WaitFor( () -> m_Activity.m_LivePlayerList.size() == 2 && m_Server.GetSnapshotCount() > nServed + 2 );

		Click( R.id.liveview_fullscreen_button_previous );
		WaitFor( () -> "1/2".equals( Text( R.id.liveview_quadview_textView_Page ) ) );

		Click( R.id.liveview_fullscreen_button_back );
		WaitFor( () -> IsShowing( R.id.listview_ChannelList ) );
		// Leaving the quad view must release every player.
		assertTrue( m_Activity.m_LivePlayerList.isEmpty() );
	}
}
