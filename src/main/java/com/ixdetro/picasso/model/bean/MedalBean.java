/*
 * Parses exactly like HonorBean and exposes a minimal shared meta info with type 101, which
 * ItemMetaInfo.from(101) returns.
 */
package com.ixdetro.picasso.model.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class MedalBean extends HonorBean {

    private static final long serialVersionUID = -3852123635231644762L;

    @Override
    public void readJson(JSONObject root) throws JSONException {
        super.readJson(root);
    }

    // //////////////////////////////////////////////////////////////////////////////
    // meta info
    // //////////////////////////////////////////////////////////////////////////////

    private static ItemMetaInfo<MedalBean> sMetaInfo;

    public static ItemMetaInfo<MedalBean> getMetaInfo() {
        if (sMetaInfo == null) {
            // Built with the no-argument constructor, so only cls, type, name and module are set;
            // every resource id and layout value stays 0.
            sMetaInfo = new ItemMetaInfo<MedalBean>();
            sMetaInfo.cls = MedalBean.class;
            sMetaInfo.type = 101;
            sMetaInfo.name = "medal";
            sMetaInfo.module = "medal";
        }
        return sMetaInfo;
    }
}
