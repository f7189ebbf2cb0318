/*
 * Keeps exactly one RadioButton checked among all the buttons found anywhere under a root view,
 * even across nested layouts. The constructor walks the tree once, registers the buttons by id and
 * attaches one shared listener to them. When any button reports a change, the previously checked
 * button is unchecked and the new id is stored and reported. A flag blocks that listener while the
 * helper changes buttons itself, so its own setChecked calls are not handled as new choices.
 */
package com.nordebex.wallpaper.controls;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public class RadioHelper {
	/**
	 * True while the helper itself toggles buttons. The shared listener ignores changes while this
	 * is set.
	 */
	private boolean mProtectFromCheckedChange = false;
    private OnCheckedChangedListener mOnCheckedChangeListener;
    /**
     * -1 means nothing is checked. check(-1) and clearCheck both set this state.
     */
    private int mCheckedId = -1;
    private CompoundButton.OnCheckedChangeListener mOnCheckedListener;
    private SparseArray<RadioButton> buttons;
    private ViewGroup root;
    
    public RadioHelper(Activity parent, int viewID) {
    	root = (ViewGroup)parent.findViewById(viewID);
    	init();
    }
    
	public RadioHelper(ViewGroup view) {    
		root = view;
		init();
	}
	
	private void init() {
		buttons = new SparseArray<RadioButton>();
		mOnCheckedListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mProtectFromCheckedChange) {
                    mProtectFromCheckedChange = true;
                    // Unchecking the old button re-enters this listener, and the flag turns that
                    // call into a no-op.
                    if (mCheckedId != -1) {
                        setCheckedStateForView(mCheckedId, false);
                    }
                    mProtectFromCheckedChange = false;
                    int id = buttonView.getId();
                    setCheckedId(id);
                }
            }
        };
        
        if (root != null) {
        	find(root);
        }
	}
	
	private void find(ViewGroup group) {
		int count = group.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = group.getChildAt(i);
			if (v instanceof ViewGroup) {
				find((ViewGroup)v);
			} else if (v instanceof RadioButton) {
				// Buttons are keyed by id, so a later button with the same id replaces the earlier
				// one in the map.
				buttons.put(v.getId(), (RadioButton) v);
				RadioButton radio = (RadioButton) v;
				radio.setOnCheckedChangeListener(mOnCheckedListener);
				if (radio.isChecked()) {
                    // The first checked button found keeps the selection and any later checked
                    // ones are unchecked, e.g. if B and C are both checked in that order, only B
                    // stays checked.
                    if (mCheckedId == -1) {
                        mCheckedId = radio.getId();
                    } else {
                        mProtectFromCheckedChange = true;
                        setCheckedStateForView(radio.getId(), false);
                        mProtectFromCheckedChange = false;
                    }
                }
			}
		}
	}

    public void check(int id) {
        // Checking the current id again does nothing. -1 always runs, clearing the selection and
        // reporting -1.
        if (id == -1 || (id != mCheckedId)) {
            mProtectFromCheckedChange = true;
            if (mCheckedId != -1) {
                setCheckedStateForView(mCheckedId, false);
            }
            if (id != -1) {
                setCheckedStateForView(id, true);
            }
            mProtectFromCheckedChange = false;
            setCheckedId(id);
        }
    }
    
    public void clearCheck() {
    	check(-1);
    }

    private void setCheckedId(int id) {
        mCheckedId = id;
        if (mOnCheckedChangeListener != null) {
        	mOnCheckedChangeListener.onCheckedChanged(this, mCheckedId);
        }
    }
    
    /**
     * Reports the current id to the listener again without changing any button.
     */
    public void sendMessage() {
    	if (mOnCheckedChangeListener != null) {
        	mOnCheckedChangeListener.onCheckedChanged(this, mCheckedId);
        }
    }

    public int getCheckedId() {
        return mCheckedId;
    }

    private void setCheckedStateForView(int viewId, boolean checked) {
        View checkedView = buttons.get(viewId);
        if (checkedView != null && checkedView instanceof RadioButton) {
            ((RadioButton) checkedView).setChecked(checked);
        }
    }

    /**
     * <p>Interface definition for a callback to be invoked when the checked
     * radio button changed in this group.</p>
     */
    public interface OnCheckedChangedListener {
        /**
         * <p>Called when the checked radio button has changed. When the
         * selection is cleared, checkedId is {@link View#NO_ID}.</p>
         * 
         * @param group the group in which the checked radio button has changed
         * @param checkedId the unique identifier of the newly checked radio button
         */
        public void onCheckedChanged(RadioHelper group, int checkedId);
    }

	public OnCheckedChangedListener getOnCheckedChangeListener() {
		return mOnCheckedChangeListener;
	}

	public void setOnCheckedChangeListener(
			OnCheckedChangedListener mOnCheckedChangeListener) {
		this.mOnCheckedChangeListener = mOnCheckedChangeListener;
	}
}
