/*
 * Sets up the base that every test here extends: a fresh test NVR server before each test, helpers
 * that start MainActivity and act on its views as a user would, and teardown of both afterwards.
 * StartApp must run before any view helper, because they all read m_Activity. Helpers that act
 * (Click, Press, ClickRow) idle the main looper afterwards so that posted UI work runs before the
 * next assert. Results of network work on other threads are awaited with WaitFor, which polls a
 * condition while idling the looper. LoginToList chains StartApp, TypeLogin and the
 * remember-account dialog.
 */
package com.evlaren.mobile.nvr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.NvrServer;

/**
 * Starts the NVR stand-in and the app for each test, and does what a user does: types, clicks and
 * reads the screen.
 */
public abstract class NvrTestBase
{
	protected NvrServer m_Server;
	protected ActivityController<MainActivity> m_Controller;
	protected MainActivity m_Activity;

	@Before
	public void StartServer() throws Exception
	{
		// Port 0 lets the system pick a free port; Address reads the real port back.
		m_Server = NvrServer.Start( 0, "stubs/nvr_data.txt" );
	}

	@After
	public void StopServer()
	{
		// Tests that never started the app leave m_Controller null. The activity is destroyed
		// before the server stops.
		if( m_Controller != null )
			m_Controller.pause().stop().destroy();
		m_Server.Stop();
	}

	protected MainActivity StartApp()
	{
		m_Controller = Robolectric.buildActivity( MainActivity.class ).setup();
		m_Activity = m_Controller.get();
		return m_Activity;
	}

	protected String Address()
	{
		return "127.0.0.1:" + m_Server.GetPort();
	}

	/** Idles the main looper until bCondition holds, for at most 20 s. */
	protected void WaitFor( BooleanSupplier bCondition )
	{
		long nEnd = System.currentTimeMillis() + 20000;
		while( !bCondition.getAsBoolean() )
		{
			// The condition is checked before the deadline, so a condition that is already true
			// returns at once and never times out.
			assertTrue( "timed out", System.currentTimeMillis() < nEnd );
			// This advances Robolectric's looper clock by 20 ms, running any tasks that are due.
			// The real 20 ms sleep below gives other threads, such as network calls, time to
			// progress.
			shadowOf( Looper.getMainLooper() ).idleFor( java.time.Duration.ofMillis( 20 ) );
			try
			{
				Thread.sleep( 20 );
			}
			catch( InterruptedException e )
			{
			}
		}
		// A last idle runs the UI tasks posted at the moment the condition became true.
		shadowOf( Looper.getMainLooper() ).idle();
	}

	protected void Type( int nViewID, String szText )
	{
		( (TextView) m_Activity.findViewById( nViewID ) ).setText( szText );
	}

	protected void Click( int nViewID )
	{
		// performClick returns false when the view has no click listener, so a click that does
		// nothing fails here.
		assertTrue( m_Activity.findViewById( nViewID ).performClick() );
		shadowOf( Looper.getMainLooper() ).idle();
	}

	protected String Text( int nViewID )
	{
		return ( (TextView) m_Activity.findViewById( nViewID ) ).getText().toString();
	}

	protected boolean IsShowing( int nViewID )
	{
		View vView = m_Activity.findViewById( nViewID );
		// findViewById gives null for ids that are not in the current layout, and isShown is false
		// if the view or any of its ancestors is hidden.
		return vView != null && vView.isShown();
	}

	/** The message of the newest showing alert dialog, or null. */
	protected String DialogMessage()
	{
		Dialog Latest = ShadowDialog.getLatestDialog();
		// A dismissed or non-alert dialog gives null, so waits never match a stale message.
		if( !( Latest instanceof AlertDialog ) || !Latest.isShowing() )
			return null;
		TextView tvMessage = Latest.findViewById( android.R.id.message );
		return tvMessage == null ? null : tvMessage.getText().toString();
	}

	/** Waits for an alert dialog with this message, then presses its button. */
	protected void AnswerDialog( String szMessage, int nButton )
	{
		WaitFor( () -> szMessage.equals( DialogMessage() ) );
		// The newest dialog is the one whose message just matched.
		Press( ShadowDialog.getLatestDialog(), nButton );
	}

	/** Presses a button of a dialog. */
	protected void Press( Dialog TargetDialog, int nButton )
	{
		( (AlertDialog) TargetDialog ).getButton( nButton ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** The row views of a list, laid out as the screen shows them. */
	protected View Row( int nListID, int nPos )
	{
		ListView lvList = m_Activity.findViewById( nListID );
		// populateItems has the list build its row views from the adapter, so that getChildAt can
		// return the row.
		shadowOf( lvList ).populateItems();
		return lvList.getChildAt( nPos );
	}

	protected void ClickRow( int nListID, int nPos )
	{
		ListView lvList = m_Activity.findViewById( nListID );
		shadowOf( lvList ).populateItems();
		// The row position is also passed as the item id.
		lvList.performItemClick( lvList.getChildAt( nPos ), nPos, nPos );
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** Types a login into the login screen and presses Login. */
	protected void TypeLogin( String szAddress, String szUser, String szPassword )
	{
		Type( R.id.login_edit_address, szAddress );
		Type( R.id.login_edit_user, szUser );
		Type( R.id.login_edit_password, szPassword );
		Click( R.id.login_button_done );
	}

	/** Logs in as a new user would, answers the remember-account question and waits for the list. */
	protected void LoginToList( String szUser, String szPassword )
	{
		StartApp();
		TypeLogin( Address(), szUser, szPassword );
		// The remember-account dialog is the one that holds login_save_text_RememberAccount; its
		// positive button is pressed next.
		WaitFor( () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById( R.id.login_save_text_RememberAccount ) != null );
		( (AlertDialog) ShadowDialog.getLatestDialog() ).getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		WaitFor( () -> IsShowing( R.id.listview_ChannelList ) );
	}
}
