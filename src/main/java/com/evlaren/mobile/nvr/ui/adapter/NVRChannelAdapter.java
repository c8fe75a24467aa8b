/*
 * Binds the activity's shared channel list to list rows, showing each camera's snapshot or a
 * progress spinner, a padded channel label, its name and online state. Row count and items are
 * read live from MainActivity, so the adapter holds no copy of its own. Each row's channel is
 * paired with the user's capability entry at its one-based index minus one, and that entry decides
 * whether name, status and the setup button appear. Taps on the setup button vibrate and are
 * forwarded, with the row position, to the listener set through SetOnButtonsClickListener.
 */
package com.evlaren.mobile.nvr.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlaren.mobile.nvr.MainActivity;
import com.evlaren.mobile.nvr.R;
import com.evlaren.mobile.nvr.basic.object.NVRChannel;
import com.evlaren.mobile.nvr.basic.object.NVRUser;

public class NVRChannelAdapter extends BaseAdapter
{
	private MainActivity		m_MainActivity;
	private LayoutInflater		m_LayoutInflater;
	
	public static class CameraViewHolder
	{
		NVRChannel			m_Camera;

		ProgressBar			m_ProgressBar;
		ImageView			m_Snapshot;
		TextView			m_Channel;
		TextView			m_Name;
		TextView			m_State;
		ImageButton			m_SetupButton;
	}
	
	public NVRChannelAdapter(MainActivity MainActivity)
	{
		this.m_MainActivity		= MainActivity;
		this.m_LayoutInflater	= LayoutInflater.from(MainActivity);
	}	
	
	@Override
	public int getCount()
	{
		return m_MainActivity.m_NVRChannelList.size();
	}

	@Override
	public Object getItem( int nPos )
	{
		return m_MainActivity.m_NVRChannelList.get( nPos );
	}

	@Override
	public long getItemId( int nPos )
	{
		return nPos;
	}

	@Override
	public View getView( final int nPosition, View vConvertView, ViewGroup vgParent )
	{
		CameraViewHolder	vHolder;
		// A fresh row is inflated only when no recycled view is offered; the click listener is
		// attached once here and reads the row position from the button's tag at click time.
		if ( vConvertView == null ) {
			vHolder	= new CameraViewHolder();

			vConvertView			= m_LayoutInflater.inflate( R.layout.list_item_channel, null );
			vHolder.m_ProgressBar	= (ProgressBar) vConvertView.findViewById( R.id.listItem_channel_progress );
			vHolder.m_Snapshot		= (ImageView) vConvertView.findViewById( R.id.listItem_channel_image_Snapshot );
			vHolder.m_Channel		= (TextView) vConvertView.findViewById( R.id.listItem_channel_text_Channnel );
			vHolder.m_Name			= (TextView) vConvertView.findViewById( R.id.listItem_channel_text_Name );
			vHolder.m_State			= (TextView) vConvertView.findViewById( R.id.listItem_channel_text_Status );
			vConvertView.setTag( vHolder );
			
			vHolder.m_SetupButton	= (ImageButton) vConvertView.findViewById( R.id.listItem_channel_button_setup );
			// Keeps the button from taking focus so taps on the rest of the row still reach the
			// list.
			vHolder.m_SetupButton.setFocusable( false );
			vHolder.m_SetupButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View vView )
				{
					m_MainActivity.DoVibrate( 50 );

					// The tag is rewritten on every bind, so a recycled row reports its current
					// position, not the one it was inflated for.
					Integer nPosition = (Integer) vView.getTag();

					if ( m_OnButtonClickListener != null ) {
						m_OnButtonClickListener.OnClick( nPosition, vView );
					}
				}
			} );
		}
		else {
			vHolder	= (CameraViewHolder) vConvertView.getTag();
		}
		
		try {
			NVRChannel					TargetCamera		= m_MainActivity.m_NVRChannelList.get( nPosition );
			// Channel indexes are one-based while the capability list is zero-based, so channel 3
			// reads capability entry 2.
			NVRUser.ChannelCapability	TargetCapability	= m_MainActivity.m_NVRUser.m_ChannelCapabilityList.get( TargetCamera.m_nIndex - 1 );
			
			vHolder.m_Camera	= TargetCamera;
						
			if ( TargetCamera.m_Snapshot != null ) {
				vHolder.m_Snapshot	 . setVisibility( View.VISIBLE );
				vHolder.m_ProgressBar.setVisibility( View.GONE );
			
				vHolder.m_Snapshot.setImageBitmap( TargetCamera.m_Snapshot );
			}
			else {
				vHolder.m_ProgressBar.setVisibility( View.VISIBLE );
				vHolder.m_Snapshot	 . setVisibility( View.GONE );
			}
			
			// Pads single-digit indexes: index 7 gives CH07, index 12 gives CH12.
			String	szCameraChannel	= "CH";
			if ( TargetCamera.m_nIndex > 9 )
				szCameraChannel	+= TargetCamera.m_nIndex;
			else
				szCameraChannel	+= "0" + TargetCamera.m_nIndex;
	    	vHolder.m_Channel.setText( szCameraChannel );
			// Without live-view rights the name is blanked and the setup button hidden, replacing
			// values a recycled row may still show.
			if ( TargetCapability.m_bLiveView ) {
		    	vHolder.m_Name.setText( TargetCamera.GetName() );
   		    	
		    	String	szCameraStatus;
		    	if ( TargetCamera.m_Status == NVRChannel.CAMERA_STATUS.CONNECTED ) {
		    		szCameraStatus	= m_MainActivity.m_Locale.Channel_Online;
		    	}
		    	else {
		    		szCameraStatus	= m_MainActivity.m_Locale.Channel_Offline;
		    	}
		    	vHolder.m_State.setText( szCameraStatus );
		    	vHolder.m_SetupButton.setTag( nPosition );
		    	vHolder.m_SetupButton.setVisibility( View.VISIBLE );
			}
			else {
		    	vHolder.m_Name.setText( "" );				
		    	vHolder.m_State.setText( m_MainActivity.m_Locale.Channel_InsufficientPrivilege );
		    	vHolder.m_SetupButton.setTag( nPosition );
		    	vHolder.m_SetupButton.setVisibility( View.GONE );
			}
        }
        catch ( Exception e ) {
        	// Any binding error is printed and the view is returned as far as it was bound.
        	e.printStackTrace();
        }
		
		return vConvertView;
	}

	private OnButtonsClickListener	m_OnButtonClickListener	= null;
	public interface OnButtonsClickListener
	{
		void	OnClick( int nPos, View vView );
	}

	public void SetOnButtonsClickListener( OnButtonsClickListener bcListener )
	{
		m_OnButtonClickListener	= bcListener;
	}
}
