package uk.co.bradedex.easyadapter;

import android.content.Context;

import java.util.List;

/**
 * Adapter over a list whose rows all use one holder class.
 */
public class EasyAdapter<T> extends EasyMultiAdapter<T> {

    public EasyAdapter(Context context, Class<? extends ItemViewHolder<T>> holderClass, List<T> items) {
        super(context, items, holderClass);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
