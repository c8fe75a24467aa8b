/*
 * Starts MainActivity under Robolectric with native graphics, draws the window's decor view into a
 * bitmap saved as target/StartApp.png, and prints every shown TextView, buttons and edit fields
 * included, with its text and hint. Unlike the other tests it starts no NVR server and asserts
 * nothing, so it fails only if startup throws or the file cannot be written; the target folder
 * must already exist.
 */
package com.evlaren.mobile.nvr;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the host would: creates MainActivity, lets it run, saves a screenshot to
 * target/StartApp.png and prints the texts on the screen. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void Start() throws Exception
	{
		MainActivity Activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		shadowOf( Looper.getMainLooper() ).idle();

		View vRoot = Activity.getWindow().getDecorView();
		// The decor view must already be laid out, because createBitmap throws for a zero width or
		// height.
		Bitmap bmScreen = Bitmap.createBitmap( vRoot.getWidth(), vRoot.getHeight(), Bitmap.Config.ARGB_8888 );
		vRoot.draw( new Canvas( bmScreen ) );
		try( FileOutputStream fos = new FileOutputStream( "target/StartApp.png" ) )
		{
			bmScreen.compress( Bitmap.CompressFormat.PNG, 100, fos );
		}
		PrintTexts( vRoot );
	}

	private static void PrintTexts( View vView )
	{
		// A hidden view is skipped together with its whole subtree.
		if( !vView.isShown() )
			return;
		if( vView instanceof TextView )
			System.out.println( vView.getClass().getSimpleName() + ": " + ( (TextView) vView ).getText() + " " + ( (TextView) vView ).getHint() );
		// The ViewGroup test is part of the loop condition, so for leaf views the loop runs zero
		// times.
		for( int i = 0; vView instanceof ViewGroup && i < ( (ViewGroup) vView ).getChildCount(); i++ )
			PrintTexts( ( (ViewGroup) vView ).getChildAt( i ) );
	}
}
