/*
 * Presents the current event-search criteria as six fixed title and value rows: selected channels,
 * selected event types, start date, start time, end date and end time. Every value is read from
 * MainActivity's search fields at bind time, so editing those fields and refreshing the list
 * updates the summary. getItem returns null, so callers must work from the position alone.
 */
package com.evlaren.mobile.nvr.ui.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evlaren.mobile.nvr.MainActivity;
import com.evlaren.mobile.nvr.R;
import com.evlaren.mobile.nvr.basic.object.NVREvent;
import com.evlaren.mobile.nvr.basic.object.NVRUser;

import java.text.SimpleDateFormat;

@SuppressLint("SimpleDateFormat")
public class NVREventSearchAdapter extends BaseAdapter
{
	private MainActivity		m_MainActivity;
	private LayoutInflater		m_LayoutInflater;
	
	public static class EventSearchViewHolder
	{
		TextView			m_Title;
		TextView			m_Value;
	}
	
	public NVREventSearchAdapter(MainActivity MainActivity)
	{
		this.m_MainActivity		= MainActivity;
		this.m_LayoutInflater	= LayoutInflater.from(MainActivity);
	}	
	
	@Override
	public int getCount()
	{
		// Fixed row count matching the six cases handled in getView.
		return 6;
	}

	@Override
	public Object getItem( int nPos )
	{
		return null;
	}

	@Override
	public long getItemId( int nPos )
	{
		return nPos;
	}

	@Override
	public View getView( int nPosition, View vConvertView, ViewGroup vgParent )
	{
		EventSearchViewHolder	vHolder;
		if ( vConvertView == null ) {
			vHolder	= new EventSearchViewHolder();

			vConvertView			= m_LayoutInflater.inflate( R.layout.list_item_event_search, null );
			vHolder.m_Title			= (TextView) vConvertView.findViewById( R.id.listItem_event_search_text_Title );
			vHolder.m_Value			= (TextView) vConvertView.findViewById( R.id.listItem_event_search_text_Value );
			vConvertView.setTag( vHolder );
		}
		else {
			vHolder	= (EventSearchViewHolder) vConvertView.getTag();
		}
		
		try {
			switch ( nPosition ) {
	    	case 0:
				vHolder.m_Title.setText( m_MainActivity.m_Locale.Channel_Channel );
				String	szChannelValue	= "";
				// Only channels below the device's capability count and with playback rights are
				// listed, even if the selection array is longer.
				int		nDeviceChannelCount	= m_MainActivity.m_NVRUser.m_ChannelCapabilityList.size();
				for ( int i = 0; i < m_MainActivity.m_bEventSearchChannel.length; i++ ) {
					if ( i < nDeviceChannelCount ) {
						NVRUser.ChannelCapability	TargetCapability	= m_MainActivity.m_NVRUser.m_ChannelCapabilityList.get( i );
						if ( TargetCapability.m_bPlayback && m_MainActivity.m_bEventSearchChannel[i] ) {
							if ( szChannelValue.length() > 0 ) {
								// Builds a comma list of one-based channel numbers: selections at
								// indexes 0 and 2 give 1, 3.
								szChannelValue	= szChannelValue + ", " + ( i + 1 );
							}
							else {
								szChannelValue	= String.valueOf( i + 1 );
							}
						}
					}
				}
				vHolder.m_Value.setText( szChannelValue );
	    		break;

	    	case 1:
	    		vHolder.m_Title.setText( m_MainActivity.m_Locale.Event_Event );
	    		
				String	szEventValue	= "";
				// Joins the display names of every selected event type, in index order, with
				// commas.
				for ( int i = 0; i < m_MainActivity.m_bEventSearchEventType.length; i++ ) {
					if ( m_MainActivity.m_bEventSearchEventType[i] ) {
						if ( szEventValue.length() > 0 ) {
							szEventValue	= szEventValue + ", " + NVREvent.GetTypeString( m_MainActivity, i );
						}
						else {
							szEventValue	= NVREvent.GetTypeString( m_MainActivity, i );
						}
					}
				}
				vHolder.m_Value.setText( szEventValue );
	    		break;

	    	case 2:
	    		vHolder.m_Title.setText( m_MainActivity.m_Locale.Event_StartDate );
	            // A new formatter is made per bind; rows 2 and 4 show only the date part, rows 3
	            // and 5 only the hour and minute of the same two timestamps.
	            SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
	    		vHolder.m_Value.setText( dateFormat2.format( m_MainActivity.m_tEventSearchStartDateTime ) );
	    		break;

	    	case 3:
	    		vHolder.m_Title.setText( m_MainActivity.m_Locale.Event_StartTime );
	            SimpleDateFormat dateFormat3 = new SimpleDateFormat("HH:mm");
	    		vHolder.m_Value.setText( dateFormat3.format( m_MainActivity.m_tEventSearchStartDateTime ) );
	    		break;

	    	case 4:
	    		vHolder.m_Title.setText( m_MainActivity.m_Locale.Event_EndDate );
	            SimpleDateFormat dateFormat4 = new SimpleDateFormat("yyyy-MM-dd");
	    		vHolder.m_Value.setText( dateFormat4.format( m_MainActivity.m_tEventSearchEndDateTime ) );
	    		break;

	    	case 5:
	    		vHolder.m_Title.setText( m_MainActivity.m_Locale.Event_EndTime );
	            SimpleDateFormat dateFormat5 = new SimpleDateFormat("HH:mm");
	    		vHolder.m_Value.setText( dateFormat5.format( m_MainActivity.m_tEventSearchEndDateTime ) );
	    		break;

	    	// Positions outside 0 to 5 are left unbound; getCount never yields them.
	    	default:
	    		break;
			}
        }
        catch ( Exception e ) {
        	// A failure is printed and the row is returned as far as it was bound.
        	e.printStackTrace();
        }
		
		return vConvertView;
	}

}
