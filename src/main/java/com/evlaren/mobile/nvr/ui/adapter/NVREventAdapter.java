/*
 * Shows the activity's event list as rows with a position-numbered channel label, camera name,
 * event type and time, plus an optional trailing row that prompts for more results. Counts and
 * items come straight from MainActivity's shared lists, so changes to them show up when the list
 * next asks the adapter.
 */
package com.evlaren.mobile.nvr.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evlaren.mobile.nvr.MainActivity;
import com.evlaren.mobile.nvr.R;
import com.evlaren.mobile.nvr.basic.object.NVRChannel;
import com.evlaren.mobile.nvr.basic.object.NVREvent;

public class NVREventAdapter extends BaseAdapter
{
	private MainActivity		m_MainActivity;
	private LayoutInflater		m_LayoutInflater;
	
	public static class EventViewHolder
	{
		NVREvent			m_Event;
		TextView			m_MoreData;
		TextView			m_Channel;
		TextView			m_Type;
		TextView			m_Time;
	}
	
	public NVREventAdapter(MainActivity MainActivity)
	{
		this.m_MainActivity		= MainActivity;
		this.m_LayoutInflater	= LayoutInflater.from(MainActivity);
	}	
	
	@Override
	public int getCount()
	{
		// An extra "load more" row is shown when more results are available in search mode 1
		if ( m_MainActivity.m_bEventSearchMoreData && m_MainActivity.m_nEventSearchMode == 1 ) {
			return ( m_MainActivity.m_NVREventList.size() + 1 );
		}
		else {
			return m_MainActivity.m_NVREventList.size();
		}
	}

	@Override
	public Object getItem( int nPos )
	{
		return m_MainActivity.m_NVREventList.get( nPos );
	}

	@Override
	public long getItemId( int nPos )
	{
		return nPos;
	}

	@Override
	public View getView( int nPosition, View vConvertView, ViewGroup vgParent )
	{
		EventViewHolder	vHolder;
		if ( vConvertView == null ) {
			vHolder	= new EventViewHolder();

			vConvertView				= m_LayoutInflater.inflate( R.layout.list_item_event, null );
			vHolder.m_MoreData			= (TextView) vConvertView.findViewById( R.id.listItem_event_text_MoreData );
			vHolder.m_Channel			= (TextView) vConvertView.findViewById( R.id.listItem_event_text_Channnel );
			vHolder.m_Type				= (TextView) vConvertView.findViewById( R.id.listItem_event_text_Type );
			vHolder.m_Time				= (TextView) vConvertView.findViewById( R.id.listItem_event_text_Time );
			vConvertView.setTag( vHolder );
		}
		else {
			vHolder	= (EventViewHolder) vConvertView.getTag();
		}
		
		try {
			// A position equal to the list size can only be the extra row that getCount adds, so
			// it is drawn as the load-more prompt.
			if ( nPosition != m_MainActivity.m_NVREventList.size() ) {
				NVREvent	TargetEvent	= m_MainActivity.m_NVREventList.get( nPosition );				

				NVRChannel	TargetCamera	= null;
				// Finds the channel whose one-based index matches the event's channel; if none
				// matches, the label leaves out the camera name.
				for ( int i = 0; i < m_MainActivity.m_NVRChannelList.size(); i++ ) {
					NVRChannel	TargetCameraTemp	= m_MainActivity.m_NVRChannelList.get( i );
					if ( TargetCameraTemp.m_nIndex == TargetEvent.m_nChannel ) {
						TargetCamera	= TargetCameraTemp;
						break;
					}
				}				
				
				// Hidden explicitly because a recycled view may come from the load-more row.
				vHolder.m_MoreData.setVisibility( View.GONE );
				if ( TargetCamera == null ) {
					// Numbering is one-based: position 0 shows as (1).
					vHolder.m_Channel.setText( "(" + (nPosition + 1) + ") " + TargetEvent.GetChannel() );
				}
				else {
					vHolder.m_Channel.setText( "(" + (nPosition + 1) + ") " + TargetEvent.GetChannel() + " - " + TargetCamera.GetName() );
				}
				vHolder.m_Type.setText( TargetEvent.GetType() );
				vHolder.m_Time.setText( TargetEvent.GetTime() );
			}
			else {
				vHolder.m_MoreData.setVisibility( View.VISIBLE );
				vHolder.m_MoreData.setText( m_MainActivity.m_Locale.Event_LoadMore );
				// Clears the event fields so text from a recycled event row does not show under
				// the prompt.
				vHolder.m_Channel.setText( "" );
				vHolder.m_Type.setText( "" );
				vHolder.m_Time.setText( "" );
			}
        }
        catch ( Exception e ) {
        	// Binding errors are printed and the view is still returned.
        	e.printStackTrace();
        }
		
		return vConvertView;
	}

}
