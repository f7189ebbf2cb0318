/*
 * Base class for beans that are LitePal records and are also Serializable, Parcelable and
 * cloneable. fromJson creates a bean by reflection from its class. If the subclass supplies meta
 * info, its type seeds resType, and then the subclass fills itself through readJson. Parcel output
 * here is id then resType, and subclasses append their own fields after calling it.
 */
package com.ixdetro.picasso.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

public abstract class ItemBean extends DataSupport implements Serializable, Parcelable, Cloneable
{
    private static final long serialVersionUID = 2515388935588254685L;

    /**
     * Returns null here. Subclasses override it to supply the type that fromJson copies into
     * resType.
     */
    public <T extends ItemBean> ItemMetaInfo<T> metaInfo() {
        return null;
    }

    @Column(ignore = true)
    public String id;

    public static <T extends ItemBean> T fromJson(Class<T> clazz, JSONObject json) throws JSONException {
        T bean = null;
        try {
            // This needs an accessible no-argument constructor. If it is missing, the error is
            // printed, bean stays null, and null is returned without reading the JSON.
            bean = clazz.newInstance();

            if (bean.metaInfo() != null) {
                bean.resType = bean.metaInfo().type;
            }
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }

        if (bean != null) {
            // Any JSONException thrown by the subclass's readJson reaches the caller.
            bean.readJson(json);
        }

        return bean;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.resType);
    }

    @Column(ignore = true)
    public int resType;

    @Column(ignore = true)
    public boolean isAdBean;

    /**
     * Delegates to clone(), and any exception or error raised there is printed and turns into a
     * null result.
     */
    public ItemBean cloneObj() {
        try {
            return (ItemBean) this.clone();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }

        return null;
    }


    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public ItemBean() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public abstract void readJson(JSONObject json) throws JSONException;

}
