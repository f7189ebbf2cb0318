/*
 * Response bean holding only a message string taken from the JSON "msg" key. It parcels the
 * parent's id and resType and then msg, and its Parcel constructor restores those three values.
 */
package com.ixdetro.picasso.model.bean;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseBean extends ItemBean {
    private static final long serialVersionUID = -5468462972754030521L;

    @Override
    public void readJson(JSONObject json) throws JSONException {
        // optString gives an empty string rather than null when "msg" is absent, so msg is never
        // null after readJson.
        msg = json.optString("msg");
    }

    public String msg;

    public ResponseBean() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.msg);
    }

    protected ResponseBean(Parcel in) {
        // read in the same order as writeToParcel writes
        this.id = in.readString();
        this.resType = in.readInt();
        this.msg = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
