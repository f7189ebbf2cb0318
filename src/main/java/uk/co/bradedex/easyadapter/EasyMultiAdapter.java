/*
 * Turns a list into ListView rows, and each row is filled by a holder whose class getItemViewType
 * picks. For a new row, getView inflates the holder's InjectLayout layout, builds the holder by
 * reflection and keeps it in the row's tag. A recycled row reuses the holder from that tag. Each
 * fill calls onSetValues and then onSetListeners with the item and its position.
 */
package uk.co.bradedex.easyadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Adapter over a list whose rows use several holder classes. getItemViewType picks the holder:
 * type n is the n-th holder class passed to the constructor.
 */
public abstract class EasyMultiAdapter<T> extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<T> mItems;
    /**
     * Indexed by view type, so getItemViewType must return 0 to length - 1; with two holder
     * classes, for example, the types are 0 and 1.
     */
    private final Class<? extends ItemViewHolder>[] mHolderClasses;

    @SafeVarargs
    public EasyMultiAdapter(Context context, List<T> items, Class<? extends ItemViewHolder>... holderClasses) {
        mInflater = LayoutInflater.from(context);
        mItems = items;
        mHolderClasses = holderClasses;
    }

    @Override
    public abstract int getItemViewType(int position);

    @Override
    public int getViewTypeCount() {
        // One view type per holder class, so the list recycles a row only for another row of the
        // same holder.
        return mHolderClasses.length;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder<T> holder;
        if (convertView == null) {
            Class<? extends ItemViewHolder> cls = mHolderClasses[getItemViewType(position)];
            // Every holder class must carry InjectLayout. With attachToRoot false, adding the row
            // to the list is left to the list itself.
            convertView = mInflater.inflate(cls.getAnnotation(InjectLayout.class).value(), parent, false);
            try {
                // Holders are often package-private nested classes.
                Constructor<? extends ItemViewHolder> constructor = cls.getDeclaredConstructor(View.class);
                constructor.setAccessible(true);
                holder = constructor.newInstance(convertView);
            } catch (Exception e) {
                throw new RuntimeException("Cannot create " + cls.getName(), e);
            }
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder<T>) convertView.getTag();
        }
        T item = getItem(position);
        PositionInfo info = new PositionInfo(position);
        holder.onSetValues(item, info);
        holder.onSetListeners(item, info);
        return convertView;
    }
}
