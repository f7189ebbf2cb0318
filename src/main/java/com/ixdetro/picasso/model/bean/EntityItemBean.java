/*
 * Abstract item bean that adds a selection flag, an ad flag and a file path, none of them stored
 * as database columns, and writes them to a Parcel together with the inherited type and id.
 */
package com.ixdetro.picasso.model.bean;

import android.os.Parcel;

import org.litepal.annotation.Column;

public abstract class EntityItemBean extends ItemBean {
    private static final long serialVersionUID = 1355716963219635280L;
    @Column(ignore = true)
    public boolean isSelected;
    @Column(ignore = true)
    public boolean isAd;
    @Column(ignore = true)
    public String filePath;

    public EntityItemBean() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // It does not call the parent method. Booleans go out as bytes (1 for true, 0 for false),
        // and the inherited resType and id come last, so a reader must follow this exact order.
        dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isAd ? (byte) 1 : (byte) 0);
        dest.writeString(this.filePath);
        dest.writeInt(this.resType);
        dest.writeString(this.id);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
