/*
 * Lists checkboxes for the selectable event types, mapping each list position to an event type
 * index and mirroring MainActivity.m_bEventSearchEventType. Toggles reach the listener set through
 * SetOnCheckedChangeListener with the type index, not the list position.
 */
package com.evlaren.mobile.nvr.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.evlaren.mobile.nvr.MainActivity;
import com.evlaren.mobile.nvr.R;
import com.evlaren.mobile.nvr.basic.object.NVREvent;

public class NVREventSearchEventTypeAdapter extends BaseAdapter
{
	private MainActivity		m_MainActivity;
	private LayoutInflater		m_LayoutInflater;
	
	public static class EventSearchEventTypeViewHolder
	{
		CheckBox			m_Check;
	}
	
	public NVREventSearchEventTypeAdapter(MainActivity MainActivity)
	{
		this.m_MainActivity		= MainActivity;
		this.m_LayoutInflater	= LayoutInflater.from(MainActivity);
	}	
	
	@Override
	public int getCount()
	{
		// The row count comes from NVREvent, while getView maps only positions 0 to 3.
		return NVREvent.GetTypeAvalibleCount();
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
	public View getView( final int nPos, View vConvertView, ViewGroup vgParent )
	{
		EventSearchEventTypeViewHolder	vHolder;
		if ( vConvertView == null ) {
			vHolder	= new EventSearchEventTypeViewHolder();

			vConvertView	= m_LayoutInflater.inflate( R.layout.list_item_event_search_event_type, null );
			vHolder.m_Check	= (CheckBox) vConvertView.findViewById( R.id.listItem_event_search_event_type_check );
			vHolder.m_Check . setFocusable( false );
			vHolder.m_Check.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
				{
					// Reads the type index stored at bind time, so recycled rows report the type
					// they currently show.
					int		nEventTypeIndex	= (Integer) buttonView.getTag();
					if ( m_OnCheckedChangeListener != null ) {
						m_OnCheckedChangeListener.onCheckedChanged( nEventTypeIndex, buttonView, isChecked );
					}
				}
			} );
			vConvertView.setTag( vHolder );
		}
		else {
			vHolder	= (EventSearchEventTypeViewHolder) vConvertView.getTag();
		}
		
		// Map the list position to the event type index
		int		nEventTypeIndex	= 0;
		// Positions 0 to 3 map to types 0, 3, 4 and 5, skipping 1 and 2; any other position keeps
		// type 0.
		if ( nPos == 0 ) {
			nEventTypeIndex	= 0;
		}
		else if ( nPos == 1 ) {
			nEventTypeIndex	= 3;
		}
		else if ( nPos == 2 ) {
			nEventTypeIndex	= 4;
		}
		else if ( nPos == 3 ) {
			nEventTypeIndex	= 5;
		}
		
		try {
			// Tagged before setChecked, since a state change fires the listener, which reads this
			// tag.
			vHolder.m_Check.setTag( nEventTypeIndex );
			vHolder.m_Check.setText( NVREvent.GetTypeString( m_MainActivity, nEventTypeIndex ) );
			// Shows the stored selection for this type so a recycled checkbox drops the state of
			// its previous row.
			vHolder.m_Check.setChecked( m_MainActivity.m_bEventSearchEventType[nEventTypeIndex] );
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
		void	onCheckedChanged( int nIndex, CompoundButton buttonView, boolean isChecked );
	}

	public void SetOnCheckedChangeListener( OnCheckedChangeListener ccListener )
	{
		m_OnCheckedChangeListener	= ccListener;
	}
}
