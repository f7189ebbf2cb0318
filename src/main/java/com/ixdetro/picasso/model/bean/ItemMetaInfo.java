/*
 * Describes one kind of list item: the bean class it parses into, a numeric type code, the JSON
 * module key, resource ids and grid layout values. Each bean keeps one shared instance, often an
 * anonymous subclass, and the static from methods map a type code or type string to that instance.
 * JSON helpers read an array or object under res.<module>, or under given keys, and turn each
 * object into a bean through ItemBean.fromJson, optionally letting source_type pick the concrete
 * class. UI and local-storage hooks default to null or to doing nothing, and the home and search
 * variants call down into the plain hooks, so overriding a plain hook also changes them.
 */
package com.ixdetro.picasso.model.bean;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.ixdetro.picasso.Const;
import com.ixdetro.picasso.download.DownLoadFinishListener;
import com.ixdetro.picasso.model.adapter.common.LocalItemListAdapter;
import com.ixdetro.picasso.model.bean.avatar.AvatarBean;
import com.ixdetro.picasso.model.bean.livewallpaper.LwBean;
import com.ixdetro.picasso.model.bean.ringtone.RtBean;
import com.ixdetro.picasso.model.bean.scorewall.SWListBean;
import com.ixdetro.picasso.model.bean.user.UserBean;
import com.ixdetro.picasso.model.bean.videowallpaper.VwBean;
import com.ixdetro.picasso.model.bean.wallpaper.WpBean;
import com.ixdetro.picasso.model.bean.wallpaper.portrait.PortraitWpBean;
import com.ixdetro.picasso.view.common.DetailPage;
import com.ixdetro.picasso.view.common.KeywordActivity;
import com.ixdetro.picasso.view.common.LocalPage;
import com.ixdetro.picasso.view.common.PageWithTabFactory;
import com.ixdetro.picasso.view.livewallpaper.LwThirdLocalActivity;
import com.ixdetro.util.LogUtil;

import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemMetaInfo<T extends ItemBean> implements Serializable {

    private static final long serialVersionUID = 6722265827061375983L;
    // tag
    private static final String tag = ItemMetaInfo.class.getSimpleName();

    // ////////////////////////////////////////////////////////////////////////////
    // 必填项
    // ////////////////////////////////////////////////////////////////////////////

    //对应的实体类
    public Class<T> cls;
    //类型
    public int type;
    //name
    public String name;
    //与json 对应的module名
    public String module;
    //name 的资源id
    public int nameResId;
    //item 资源id
    public int itemResId;
    //本地item资源id
    public int localItemResId;
    //颜色id
    public int colorResId;
    //tabbar 标签布局背景资源id
    public int tabBgResId;
    //name 对应的图标资源id
    public int iconResId;
    //tabbar 标签布局中图标资源id
    public int tabIconResId;
    //tabbar 标签色值id
    public int tabColorResId;
    //普通详情页按钮背景资源id
    public int detailBtnBgResId;
    //在首页中的位置
    public int homePageIndex;
    //在tabbar中默认选项的位置索引
    public int defPageIndex;
    //tab索引
    public int tagTabIndex;
    //列数
    public int columns;
    //宽高比率
    public float aspectRatio;
    //item 中Padding
    public int padding;

    // ////////////////////////////////////////////////////////////////////////////
    // 可选项
    // ////////////////////////////////////////////////////////////////////////////
    public int margin;
    /**
     * The full constructor sets this to 0 and copies padding into margin. The no-argument
     * constructor leaves it, margin and every other numeric field at 0.
     */
    public int divide;
    public boolean isSelectedMode;
    public String typeFrom;
    /** 集合化辅助管理广告在某大类 */
    protected List<String> mAdTabNames = new ArrayList<String>();

    /**
     * 构造函数
     */
    public ItemMetaInfo(Class<T> cls, int type, String name, String module, int nameResId,
                        int itemResId, int localItemResId, int colorResId, int tabBgResId, int iconResId,
                        int tabIconResId, int tabColorResId, int detailBtnBgDrawableId, int homePageIndex, int defPageIndex, int tagTabIndex, int columns,
                        float aspectRatio, int padding) {
        super();
        this.cls = cls;
        this.type = type;
        this.name = name;
        this.module = module;
        this.nameResId = nameResId;
        this.itemResId = itemResId;
        this.localItemResId = localItemResId;
        this.colorResId = colorResId;
        this.tabBgResId = tabBgResId;
        this.iconResId = iconResId;
        this.tabIconResId = tabIconResId;
        this.tabColorResId = tabColorResId;
        this.detailBtnBgResId = detailBtnBgDrawableId;
        this.homePageIndex = homePageIndex;
        this.defPageIndex = defPageIndex;
        this.tagTabIndex = tagTabIndex;
        this.columns = columns;
        this.aspectRatio = aspectRatio;
        this.padding = padding;

        // Margin starts equal to padding, so a meta built with padding 0, as GreenhornBean's is,
        // also has margin 0 unless it is changed later.
        margin = padding;
        divide = 0;
    }

    /**
     * Used by beans that fill only cls, type, name and module by hand. Every other field keeps its
     * Java default (0, false or null), while mAdTabNames still gets an empty list from its field
     * initializer.
     */
    public ItemMetaInfo() {
        super();
    }

    /**
     * Maps a numeric type code to that bean's shared meta info. Codes 17 and 25 both give
     * AppBean's meta info, and any code not listed, such as 0 or 3, gives null, so the result can
     * be null.
     */
    static public ItemMetaInfo<? extends ItemBean> from(int type) {
        switch (type) {
            case 1:
                return WpBean.getMetaInfo();
            case 6:
                return BannerBean.getMetaInfo();
            case 7:
                return AlbumBean.getMetaInfo();
            case 9:
                return CategoryBean.getMetaInfo();
            case 8:
                return SubjectBean.getMetaInfo();
            case 12:
                return  HotTagBean.getMetaInfo();
            case 4:
                return RtBean.getMetaInfo();
            case 2:
                return LwBean.getMetaInfo();
            case 301:
                return PortraitWpBean.getMetaInfo();
            case 11:
                return CommentBean.getMetaInfo();
            case 15:
                return FeatureBean.getMetaInfo();
            case 16:
                return AdBlockBean.getMetaInfo();
            case 13:
                return ColumnBean.getMetaInfo();
            case 14:
                return UpgradeBean.getMetaInfo();
            case 17:
            case 25:
                return AppBean.getMetaInfo();
            case 31:
                return VwBean.getMetaInfo();
            case 30:
                return AvatarBean.getMetaInfo();
            case 101:
                return MedalBean.getMetaInfo();
            case 32:
                return AlbumVerticalBean.getMetaInfo();
            case 77:
                return AlbumVerticalSearchBean.getMetaInfo();
            case 201: 
                return UserBean.getMetaInfo();
            case 26:
                return SWListBean.getMetaInfo();
            case 22:
                return WebBean.getMetaInfo();
            case 27:
                return NavResBean.getMetaInfo();
            default:
                return null;

        }

    }

    /**
     * Compares the string against the Const.Type constants ignoring case, in the order written,
     * and returns the first matching bean's meta info. A null or unmatched string gives null. Only
     * fourteen types are recognised here, fewer than the codes in from(int).
     */
    static public ItemMetaInfo<? extends ItemBean> from(String type) {
        if (type == null) {
            return null;
        }
        if (type.equalsIgnoreCase(Const.Type.WALLPAPER)) {
            return WpBean.getMetaInfo();
        } else if (type.equalsIgnoreCase(Const.Type.LIVEPAPER)) {
            return LwBean.getMetaInfo();
        } else if (type.equalsIgnoreCase(Const.Type.RING)) {
            return RtBean.getMetaInfo();
        } else if (type.equalsIgnoreCase(Const.Type.BANNER)) {
            return BannerBean.getMetaInfo();
        } else if (type.equalsIgnoreCase(Const.Type.ALBUM)) {
            return AlbumBean.getMetaInfo();
        } else if (type.equalsIgnoreCase(Const.Type.ALBUMVERTICAL)) {
            return AlbumVerticalBean.getMetaInfo();
        } else if (type.equalsIgnoreCase(Const.Type.SUBJECT)) {
            return SubjectBean.getMetaInfo();
        } else if (type.equalsIgnoreCase(Const.Type.CATEGORY)) {
            return CategoryBean.getMetaInfo();
        } else if (type.equalsIgnoreCase(Const.Type.TAG)) {
            return HotTagBean.getMetaInfo();
        } else if (type.equalsIgnoreCase(Const.Type.APK)) {
            return AppBean.getMetaInfo();
        } else if (type.equalsIgnoreCase(Const.Type.AVATAR)) {
        	return AvatarBean.getMetaInfo();
		} else if (type.equalsIgnoreCase(Const.Type.PORTRAIT)) {
			return PortraitWpBean.getMetaInfo();
		} else if (type.equalsIgnoreCase(Const.Type.VIDEOWP)){
			return VwBean.getMetaInfo();
		} else if (type.equalsIgnoreCase(Const.Type.WEB)) {
        	return WebBean.getMetaInfo();
        }
        return null;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // JSON
    // ////////////////////////////////////////////////////////////////////////////

    /**
     * 从json 中获取bean
     */
    public T getItemFromJson(JSONObject json) throws JSONException {
        // Parses with the class this meta was built for, so a meta made with the no-argument
        // constructor needs cls set before this is called.
        return ItemBean.fromJson(cls, json);
    }
    
    public T getMetaItemFromJson(JSONObject json) throws JSONException {
    	// An absent source_type comes back empty from optString and falls back to parsing with cls
    	// below.
    	String resType = json.optString("source_type");
    	LogUtil.i(tag, "res type = " + resType);

    	if (TextUtils.isEmpty(resType)) {//无类型则非正常
    		return getItemFromJson(json);
    	}
    	Class<? extends ItemBean> targetCls = null;
        // Only wallpaper, live wallpaper, ringtone and video wallpaper pick their own class. Any
        // other value, such as an album type, leaves targetCls null.
        if (resType.equalsIgnoreCase(Const.Type.WALLPAPER)) {
        	targetCls = WpBean.class;
        } else if (resType.equalsIgnoreCase(Const.Type.LIVEPAPER)) {
        	targetCls = LwBean.class;
        } else if (resType.equalsIgnoreCase(Const.Type.RING)) {
        	targetCls = RtBean.class;
        } else if (resType.equalsIgnoreCase(Const.Type.VIDEOWP)) {
        	targetCls = VwBean.class;
        } 
        
    	
        if (targetCls == null) { //找不到则以传的实例类来解析
			return getItemFromJson(json);
		}
        //以特定类型解析数据
		return (T) ItemBean.fromJson(targetCls, json);
    }

    /**
     * Reads the array under key; a missing or non-array key gives an empty list, and entries that
     * are not objects are skipped. An exception ends the loop but keeps what was already added, so
     * a failure on the third of five entries returns two items. A null root is also caught and
     * gives an empty list.
     */
    public ArrayList<T> getItemListFromJson(JSONObject root, String key) {
        ArrayList<T> result = new ArrayList<T>();
        try {
            JSONArray items = root.optJSONArray(key);
            if (items == null) {
                return result;
            }
            int length = items.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                T metaItem = getItemFromJson(item);
                result.add(metaItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Walks the array the same way as getItemListFromJson(JSONObject, String), but each entry goes
     * through getMetaItemFromJson so that its source_type can choose the bean class.
     */
    public ArrayList<T> getMetaItemListFromJson(JSONObject root, String key) {
        ArrayList<T> result = new ArrayList<T>();
        try {
            JSONArray items = root.optJSONArray(key);
            if (items == null) {
                return result;
            }
            int length = items.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                T metaItem = getMetaItemFromJson(item);
                result.add(metaItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 从 root.content.@key 获取 json
     */
    public ArrayList<T> getItemListFromJson(String root, String contentKey, String key) {
        // Text that is not valid JSON is caught here and yields an empty list. A missing
        // contentKey passes a null content down, where the catch-all in the JSONObject overload
        // also returns an empty list.
        ArrayList<T> result = new ArrayList<T>();
        try {
            JSONObject JSONRoot = new JSONObject(root);
            JSONObject content = JSONRoot.optJSONObject(contentKey);
            result = getItemListFromJson(content, key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public ArrayList<T> getMetaItemListFromJson(String root, String contentKey, String key) {
        ArrayList<T> result = new ArrayList<T>();
        try {
            JSONObject JSONRoot = new JSONObject(root);
            JSONObject content = JSONRoot.optJSONObject(contentKey);
            // A null content is caught by the same catch-all in the JSONObject overload, giving an
            // empty list.
            result = getMetaItemListFromJson(content, key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public T getItemFromJson(String root, String contentKey, String key) {
        try {
            JSONObject JSONRoot = new JSONObject(root);
            JSONObject content = JSONRoot.optJSONObject(contentKey);
            // Returns null when contentKey or key is missing, when key holds no object, when root
            // is not valid JSON, or when parsing the item throws.
            JSONObject item = content == null ? null : content.optJSONObject(key);
            if (item != null) {
                return (T) getItemFromJson(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ArrayList<T> getItemListFromJson(String root, String contentKey) {
        // Uses this meta's module as the array key, so a module of "feature" reads
        // root.<contentKey>.feature.
        return getItemListFromJson(root, contentKey, module);
    }

    /**
     * Reads res.hidebanner. A missing res gives false directly. A missing hidebanner, or one that
     * is neither a boolean nor the text true or false, makes getBoolean throw, which is caught and
     * also gives false.
     */
    public boolean getHasHideBanner(String root) {
        boolean isHide = false;
        try {
            JSONObject JSONRoot = new JSONObject(root);
            JSONObject content = JSONRoot.optJSONObject("res");
            isHide = content != null && content.getBoolean("hidebanner");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isHide;
    }

    public ArrayList<T> getItemListFromJson(String root) {
        // Reads the array at res.<module>, for example res.medal for MedalBean's meta.
        return getItemListFromJson(root, "res", module);
    }
    
    public ArrayList<T> getMetaItemListFromJson(String root) {
    	return getMetaItemListFromJson(root, "res", module);
    }

    /**
     * Returns the single object at res.<module>, or null in the same cases as the three-argument
     * overload.
     */
    public T getItemFromJson(String root) {
        return getItemFromJson(root, "res", module);
    }

    // //////////////////////////////////////////////////////////////////////////////
    // ui
    // //////////////////////////////////////////////////////////////////////////////

    public View createItemView(LayoutInflater inflater, int pos, T metaItem) {
        // No parent is passed, so the root's layout_* attributes are dropped and the list's
        // container decides the size. itemResId must name a real layout.
        return inflater.inflate(itemResId, null);
    }

    public View createHomeItemView(LayoutInflater inflater, int pos, T metaItem) {
        // createSearchAllItemView calls this, which calls createItemView, so overriding only
        // createItemView changes all three kinds of item view.
        return createItemView(inflater, pos, metaItem);
    }

    public ItemViewHolder<T> createItemViewHolder(final View view, int pos, T metaItem) {
        // No holder by default. Subclasses override this or the home variant.
        return null;
    }

    public ItemViewHolder<T> createHomeItemViewHolder(final View view, int pos,
                                                      T metaItem) {
        // GreenhornBean overrides this home variant directly, so its holder serves home and
        // search-all lists, while createItemViewHolder still returns null for it.
        return createItemViewHolder(view, pos, metaItem);
    }

    public View createSearchAllItemView(LayoutInflater inflater, int pos, T metaItem) {
        return createHomeItemView(inflater, pos, metaItem);
    }

    public ItemViewHolder<T> createSearchAllItemViewHolder(final View view, int pos,
                                                           T metaItem) {
        return createHomeItemViewHolder(view, pos, metaItem);
    }

    public View createLocalItemView(LayoutInflater inflater, int pos, T metaItem) {
        // Inflates localItemResId with no parent, like createItemView.
        return inflater.inflate(localItemResId, null);
    }

    public ItemViewHolder<T> createLocalItemViewHolder(final View view, int pos, T item,
                                                       LocalItemListAdapter<T> adapter) {
        return null;
    }
    
    public ItemViewHolder<T> createLwThirdLocalItemViewHolder(final View view, int pos, T item,
    		LwThirdLocalActivity.ItemOpOnClickListener listener) {
    	return null;
    }

    public View.OnClickListener createItemClickListener(final ArrayList<T> list) {
        return null;
    }

    public View.OnClickListener createHomeItemClickListener(final ArrayList<T> list) {
        // Falls back to the plain click listener, which is null unless a subclass provides one.
        return createItemClickListener(list);
    }

    /**
     * Returns null by default rather than an empty list.
     */
    public List<PageWithTabFactory> getPageFactories(Context context) {
        return null;
    }

    public List<String> getPageFactoriesIndexNames(Context context) {
        return null;
    }

    public PageWithTabFactory createUserTabFactory() {
        return null;
    }

    /**
     * Does nothing by default, so loadItemListener is never called unless a subclass overrides
     * this.
     */
    public void loadLocalItems(Context context, LocalPage.LoadItemListener<T> loadItemListener) {
    }


    /**
     * load local all items
     */
    public void loadLocalAllItems(Context context, FilenameFilter selfItemsFilter, LocalPage.LoadItemListener<T> loadItemListener) {

    }

    /**
     * Does nothing by default; deleteListener gets no callback from this base version.
     */
    public void deleteLocalItems(Context context, ArrayList<T> datas, ArrayList<T> deleteDatas, LocalPage.DeleteListener deleteListener) {

    }

    public View.OnClickListener createMoreClickListener() {
        // A homePageIndex of -1 gives no listener. Any other value, including GreenhornBean's 0,
        // gets a listener that only logs the click.
        if (homePageIndex == -1) {
            return null;
        }
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtil.i(tag, "onclick");
            }
        };
    }

    public View.OnClickListener createSearchAllMoreClickListener(Context context, final int metaType) {
        // Works only when context is a KeywordActivity and returns null for any other context. A
        // click then switches that activity to the section for metaType.
        if (!(context instanceof KeywordActivity)) {
            return null;
        }
        final KeywordActivity activity = (KeywordActivity) context;

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.switchTo(metaType);
            }
        };
    }
    /**
     * Ignores local item clicks unless overridden.
     */
    public void onLocalItemClicked(LocalPage localPage, View view, int position, ArrayList<T> datas){
        
    }
    /**
     * Null by default, so a detail page gets no header, and createDetailBottomBar likewise gives
     * no bottom bar, unless the bean's meta overrides them.
     */
    public View createDetailHeader(Context context, T item, DetailPage<T> detailPage) {
        return null;
    }

    public View createDetailBottomBar(Context context, T item, DownLoadFinishListener listener, DetailPage<T> detailPage) {
        return null;
    }
}
