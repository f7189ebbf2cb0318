/*
 * Wraps a ListAdapter and adds a header row before each run of consecutive items whose headers
 * compare equal. The GroupSplitter builds headers from items. calculateGroups refills the header
 * ArrayAdapter and groupEnds, which records where each group ends in the combined positions. Every
 * position lookup binary-searches groupEnds to find the group, then serves either that group's
 * header or the wrapped item with the header count subtracted. The observer on the wrapped adapter
 * recomputes groups and forwards notifications, so the wrapped adapter must notify on change for
 * the mapping to stay correct.
 */
package com.dradetor.api.v3.library;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 组列表适配器
 */
public class GroupingAdapter<Header> extends android.widget.BaseAdapter implements SectionIndexer, Filterable {

    private final ListAdapter adapter;
    private final ArrayAdapter<Header> headers_adapter;
    /**
     * Entry i is the combined position of group i's last item, with headers counted. For items
     * A,A,B the rows are header 0, A 1, A 2, header 3, B 4, giving [2,4].
     */
    private final List<Integer> groupEnds;
    private final GroupSplitter<Header> grouping;

    /**
     * extractHeaderFromItem fills a header passed in rather than returning one, and
     * areHeadersEqual decides where one group ends and the next begins.
     */
    public interface GroupSplitter<Header> {
        Header createHeader();
        void extractHeaderFromItem(Object item, Header header);
        boolean areHeadersEqual(Header h1, Header h2);
    }

    /**
     * adapter2 is cleared and refilled on each recalculation, so it holds exactly one header per
     * group, in group order.
     */
    public GroupingAdapter(ListAdapter adapter, ArrayAdapter<Header> adapter2, GroupSplitter<Header> splitter) {
        this.adapter = adapter;
        this.grouping = splitter;
        this.headers_adapter = adapter2;
        this.groupEnds = new ArrayList<>();

        adapter.registerDataSetObserver( new DataSetObserver() {

            public void onChanged() {
                calculateGroups();
                notifyDataSetChanged();
            }

            public void onInvalidated() {
                // Groups are dropped until the next onChanged rebuilds them.
                groupEnds.clear();
                notifyDataSetInvalidated();
            }
        }  );

        calculateGroups();
    }

    public int getCount() {
        // Adds one row per group; for example, three items in two groups give five rows.
        return groupEnds.size() + adapter.getCount();
    }

    public Object getItem(int position) {
        int group_index = getItemGroupIndex( position );
        int group_header_position = getGroupHeaderPosition(group_index);
        // Header rows have no wrapped item, so they return null here and id -1 in getItemId.
        if( position == group_header_position ) return null;
        int item_pos = getAdapterItemPosition(position, group_index);
        return adapter.getItem(item_pos);
    }

    public long getItemId(int position) {
        int group_index = getItemGroupIndex( position );
        int group_header_position = getGroupHeaderPosition(group_index);
        if( position == group_header_position ) return -1;
        int adapter_item_position = getAdapterItemPosition(position, group_index);
        return adapter.getItemId(adapter_item_position);
    }

    public View getView( int position, View convertView, ViewGroup parent ) {
        View view;
        int group_index = getItemGroupIndex( position );
        int group_header_position = getGroupHeaderPosition(group_index);
        if( position == group_header_position ) {
            // headers_adapter is indexed by group, since it holds one header per group in order.
            view = headers_adapter.getView( group_index, convertView, parent );
        } else {
            int adapter_item_position = getAdapterItemPosition( position, group_index );
            view = adapter.getView( adapter_item_position, convertView, parent );
        }
        return view;
    }

    public boolean isEnabled( int position ) {
        int group_index = getItemGroupIndex( position );
        int group_header_position = getGroupHeaderPosition(group_index);
        if( position == group_header_position ) {
            return headers_adapter.isEnabled( group_index );
        } else {
            int adapter_item_position = getAdapterItemPosition( position, group_index );
            return adapter.isEnabled( adapter_item_position );
        }
    }

    /**
     * View types from both adapters are combined. Item types are shifted past the header types
     * (see getItemViewType) so the two sets never collide.
     */
    public int getViewTypeCount() {
        return headers_adapter.getViewTypeCount() + adapter.getViewTypeCount();
    }

    public int getItemViewType( int position ) {
        int headers_view_count = headers_adapter.getViewTypeCount();
        int group_index = getItemGroupIndex( position );
        int group_header_position = getGroupHeaderPosition(group_index);
        if( position == group_header_position ) {
            return headers_adapter.getItemViewType( group_index );
        } else {
            int adapter_item_position = getAdapterItemPosition( position, group_index );
            return headers_view_count + adapter.getItemViewType( adapter_item_position );
        }
    }

    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled() && headers_adapter.areAllItemsEnabled();
    }

    public void registerDataSetObserver( DataSetObserver observer ) {
        // Outside observers attach to this adapter and are notified after the groups are rebuilt.
        super.registerDataSetObserver( observer );
    }

    public void unregisterDataSetObserver( DataSetObserver observer ) {
        if(observer!=null){
            super.unregisterDataSetObserver( observer );
        }
    }

    public boolean hasStableIds() {
        return false;
    }

    public  boolean isEmpty() {
        // Empty only when no groups exist, which after calculateGroups means the wrapped adapter
        // had no items.
        return groupEnds.isEmpty();
    }

    public int getPositionForSection( int section ) {
        // A section starts at its header, one past the previous group's end; with [2,4], section 1
        // starts at 3.
        return section == 0 ? 0 : groupEnds.get( section - 1 ) + 1;
    }

    public int getSectionForPosition( int position ) {
        return getItemGroupIndex( position );
    }

    public Object[] getSections() {
        Object[] sections = new Object[ headers_adapter.getCount() ];
        for( int i = 0; i < sections.length; i++ ) {
            sections[ i ] = headers_adapter.getItem( i );
        }
        return sections;
    }

    public Filter getFilter() {
        if( adapter instanceof Filterable ) {
            return ((Filterable) adapter).getFilter();
        } else {
            throw new UnsupportedOperationException( "Underlying adapter doesn't implement Filterable." );
        }
    }

    public boolean isGroupHeader( int position ) {
        int group_index = getItemGroupIndex( position );
        int group_header_position = getGroupHeaderPosition(group_index);
        return( position == group_header_position );
    }

    public int positionToAdapterPosition( int position ) {
        int group_index = getItemGroupIndex( position );
        int group_header_position = getGroupHeaderPosition(group_index);
        return (position == group_header_position) ? -1 : getAdapterItemPosition(position, group_index);
    }

    public int adapterPositionToPosition(int position) {
        int groups_count = groupEnds.size();
        for(int i=0; i<groups_count;i++){
            // Subtracts the i+1 headers up to group i to get the wrapped index of the group's last
            // item. With [2,4], wrapped position 2 reaches i=1 (end 2) and maps to 1+1+2 = 4.
            int underlying_group_end=groupEnds.get(i)-(i+1);
            if(position<=underlying_group_end){
                return i+1+position;
            }
        }
        throw new IllegalArgumentException( String.format(
                "Position %d is not valid for adapter with %d items.", position, adapter.getCount() ));
    }

    protected int getAdapterItemPosition(int position, int group_index) {
        // Subtracts the headers up to and including this group; combined 4 in group 1 maps to 4-2
        // = 2.
        return position - ( group_index + 1 );
    }

    protected void calculateGroups() {
        groupEnds.clear();
        headers_adapter.clear();
        int itemsCount = adapter.getCount();
        Header previousHeader;
        if( itemsCount > 0 ) {
            previousHeader = grouping.createHeader();
            Header h = grouping.createHeader();
            // The first item's header seeds previousHeader, and each later item is compared with
            // it.
            Object previousItem = adapter.getItem( 0 );
            grouping.extractHeaderFromItem(previousItem, previousHeader);
            for( int i = 1; i < itemsCount; i++ ) {
                Object item = adapter.getItem( i );
                grouping.extractHeaderFromItem(item, h);
                if( !grouping.areHeadersEqual(previousHeader,h)){
                    // The previous group's last item is wrapped i-1, shifted by groupEnds.size()+1
                    // headers, which gives i + groupEnds.size(). In the A,A,B example, i=2 gives
                    // 2.
                    groupEnds.add(i + groupEnds.size());
                    headers_adapter.add(previousHeader);
                    // h is now stored as a group header, so a new object is created so the next
                    // extraction does not overwrite it.
                    previousHeader = h;
                    h = grouping.createHeader();
                }
            }
            // Closes the last group: wrapped itemsCount-1 plus groupEnds.size()+1 headers. In the
            // example, 3 + 1 gives 4.
            groupEnds.add(itemsCount + groupEnds.size());
            headers_adapter.add(previousHeader);
        }
    }

    protected int getItemGroupIndex(int position) throws AssertionError {
        // An exact hit means the position is a group's last item. Otherwise the insertion point is
        // the first group ending after the position. With [2,4], position 3 gives -2, which
        // becomes 1. Position 5 gives insertion point 2, equal to the size, so it throws.
        int group_index = Collections.binarySearch( groupEnds, position );
        if( group_index < 0 ) {
            group_index = -( group_index + 1 );
            if( group_index == groupEnds.size() ) {
                throw new AssertionError( "Invalid element position requested" );
            }
        }
        return group_index;
    }

    protected int getGroupHeaderPosition(int item_index) {
        // The header sits one past the previous group's end, and at 0 for the first group.
        return item_index == 0 ? 0 : groupEnds.get( item_index - 1 ) + 1;
    }
}
