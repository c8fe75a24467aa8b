package com.evlaren.mobile.nvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.evlaren.mobile.nvr.basic.ClientConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends NvrTestBase
{
	@Test
	public void LoginShowsTheUsersChannels()
	{
		LoginToList( "guest", "guest123" );

		assertEquals( 4, ( (ListView) m_Activity.findViewById( R.id.listview_ChannelList ) ).getCount() );
		assertEquals( "CH01", ( (android.widget.TextView) Row( R.id.listview_ChannelList, 0 ).findViewById( R.id.listItem_channel_text_Channnel ) ).getText().toString() );
		assertEquals( "Front Door", ( (android.widget.TextView) Row( R.id.listview_ChannelList, 0 ).findViewById( R.id.listItem_channel_text_Name ) ).getText().toString() );
		assertEquals( m_Activity.m_Locale.Channel_Online, ( (android.widget.TextView) Row( R.id.listview_ChannelList, 0 ).findViewById( R.id.listItem_channel_text_Status ) ).getText().toString() );
		assertEquals( m_Activity.m_Locale.Channel_InsufficientPrivilege, ( (android.widget.TextView) Row( R.id.listview_ChannelList, 1 ).findViewById( R.id.listItem_channel_text_Status ) ).getText().toString() );
		assertEquals( m_Activity.m_Locale.Channel_Offline, ( (android.widget.TextView) Row( R.id.listview_ChannelList, 2 ).findViewById( R.id.listItem_channel_text_Status ) ).getText().toString() );
	}

	@Test
	public void WrongPasswordIsRefused()
	{
		StartApp();
		TypeLogin( Address(), "guest", "wrong" );
		WaitFor( () -> m_Activity.m_Locale.Login_AuthenticationFailed.equals( DialogMessage() ) );
		assertTrue( IsShowing( R.id.login_button_done ) );
	}
}
