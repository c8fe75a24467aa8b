/*
 * Lists one checkbox per channel the user has capability data for, letting the event search pick
 * channels. Rows are labelled from the matching NVRChannel when one exists, or a padded CH label
 * otherwise, and are enabled only with playback rights. Check states mirror
 * MainActivity.m_bEventSearchChannel, and toggles are forwarded by zero-based channel index to the
 * listener set through SetOnCheckedChangeListener.
 */
package com.evlaren.mobile.nvr.ui.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.evlaren.mobile.nvr.MainActivity;
import com.evlaren.mobile.nvr.R;
import com.evlaren.mobile.nvr.basic.object.NVRChannel;
import com.evlaren.mobile.nvr.basic.object.NVRUser;

public class NVREventSearchChannelAdapter extends BaseAdapter
{
	private MainActivity		m_MainActivity;
	private LayoutInflater		m_LayoutInflater;
	
	public static class EventSearchChannelViewHolder
	{
		CheckBox			m_Check;
	}
	
	public NVREventSearchChannelAdapter(MainActivity MainActivity)
	{
		this.m_MainActivity		= MainActivity;
		this.m_LayoutInflater	= LayoutInflater.from(MainActivity);
	}	
	
	@Override
	public int getCount()
	{
		// The row count follows the capability list, not the channel list, so rows can exist for
		// channels without an NVRChannel.
		return m_MainActivity.m_NVRUser.m_ChannelCapabilityList.size();
	}

	@Override
	public Object getItem( int nPos )
	{
		// Returns the channel whose one-based index equals the position plus one, or null when
		// none matches.
		for ( int i = 0; i < m_MainActivity.m_NVRChannelList.size(); i++ ) {
			NVRChannel	TargetChannel	= m_MainActivity.m_NVRChannelList.get( i );
			if ( nPos == ( TargetChannel.m_nIndex - 1 ) ) {
				return TargetChannel;
			}
		}
		
		return null;
	}

	@Override
	public long getItemId( int nPos )
	{
		return nPos;
	}

	@Override
	public View getView( final int nPos, View vConvertView, ViewGroup vgParent )
	{
		EventSearchChannelViewHolder	vHolder;
		if ( vConvertView == null ) {
			vHolder	= new EventSearchChannelViewHolder();

			vConvertView			= m_LayoutInflater.inflate( R.layout.list_item_event_search_channel, null );
			vHolder.m_Check			= (CheckBox) vConvertView.findViewById( R.id.listItem_event_search_channel_check );
			vHolder.m_Check			. setFocusable( false );
			vHolder.m_Check.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
				{
					// The tag holds the zero-based channel index set during binding.
					int	nChannelIndex	= (Integer) buttonView.getTag();
					if ( m_OnCheckedChangeListener != null ) {
						m_OnCheckedChangeListener.onCheckedChanged( nChannelIndex, buttonView, isChecked );
					}
				}
			} );
			vConvertView.setTag( vHolder );
		}
		else {
			vHolder	= (EventSearchChannelViewHolder) vConvertView.getTag();
		}
		
		NVRChannel	TargetChannel	= null;
		try {
			for ( int i = 0; i < m_MainActivity.m_NVRChannelList.size(); i++ ) {
				NVRChannel	TargetChannelTemp	= m_MainActivity.m_NVRChannelList.get( i );
				if ( nPos == ( TargetChannelTemp.m_nIndex - 1 ) ) {
					TargetChannel	= TargetChannelTemp;
					break;
				}
			}
			
			// Set before setChecked, because changing the checked state fires the listener, which
			// reads this tag.
			vHolder.m_Check.setTag( nPos );
			NVRUser.ChannelCapability	TargetCapability	= m_MainActivity.m_NVRUser.m_ChannelCapabilityList.get( nPos );
			if ( TargetCapability.m_bPlayback ) {
				if ( TargetChannel != null ) {
					vHolder.m_Check.setText( TargetChannel.GetChannel() + " - " + TargetChannel.GetName() );
				}
				else if ( nPos + 1 > 9 ) {
					vHolder.m_Check.setText( "CH" + ( nPos + 1 ) );
				}
				else {
					vHolder.m_Check.setText( "CH0" + ( nPos + 1 ) );
				}
				vHolder.m_Check.setEnabled( true );
				vHolder.m_Check.setTextColor( Color.BLACK );
				// Restores the saved selection so a recycled checkbox does not carry another row's
				// state.
				vHolder.m_Check.setChecked( m_MainActivity.m_bEventSearchChannel[nPos] );
			}
			else {
				if ( TargetChannel != null ) {
					vHolder.m_Check.setText( TargetChannel.GetChannel() + " (" + m_MainActivity.m_Locale.Channel_InsufficientPrivilege + ")" );
				}
				else if ( nPos + 1 > 9 ) {
					vHolder.m_Check.setText( "CH" + ( nPos + 1 ) );
				}
				else {
					vHolder.m_Check.setText( "CH0" + ( nPos + 1 ) );
				}
				vHolder.m_Check.setEnabled( false );
				vHolder.m_Check.setTextColor( Color.DKGRAY );
				// Clears the shared selection for channels without playback rights, so once the
				// row is drawn the selection never keeps a channel the user cannot play back.
				m_MainActivity.m_bEventSearchChannel[nPos]	= false;
				vHolder.m_Check.setChecked( false );
			}
        }
        catch ( Exception e ) {
        	// Errors are printed and the view is returned as bound so far.
        	e.printStackTrace();
        }
		
		return vConvertView;
	}

	private OnCheckedChangeListener	m_OnCheckedChangeListener	= null;
	public interface OnCheckedChangeListener 
	{
		void	onCheckedChanged( int nChannelIndex, CompoundButton buttonView, boolean isChecked );
	}

	public void SetOnCheckedChangeListener( OnCheckedChangeListener ccListener )
	{
		m_OnCheckedChangeListener	= ccListener;
	}
}
