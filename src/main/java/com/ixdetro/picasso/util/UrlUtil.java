/*
 * Builds the address strings the app sends requests to or opens as web pages. Most are made by
 * joining a host constant from Const.URL with path segments and query parameters; the rest start
 * from fixed hosts written inline. Search methods pass the keyword through encodeSearchKeyword,
 * while other arguments are inserted as given. A few methods build on others: the notice-tab
 * methods extend getNoticeCenterUrl and the context search overload extends the plain one. Only
 * getRingUrl, getAppWallDefaultURL and the context search overload read anything beyond their
 * arguments and constants.
 */
package com.ixdetro.picasso.util;

import android.content.Context;
import android.text.TextUtils;

import com.ixdetro.picasso.Const;
import com.ixdetro.util.CtxUtil;
import com.ixdetro.util.DeviceUtil;
import com.ixdetro.util.NetUtil;
import com.ark.dict.ConfigMapLoader;

import java.net.URLEncoder;

/**
 * Holds no fields, so each result depends only on its arguments, Const.URL, and (for a few
 * methods) the Context or the remote config map; calls need no particular order.
 */
public class UrlUtil {
    /* 			*** 首页 *** 		*/

    /**
     * 首页
     *
     * @param module module
     * @return 首页地址
     */
    public static String getMainPageUrl(final String module) {
        // The module becomes a single path segment, e.g. "avatar" gives HOST_MAIN + "/avatar"; the
        // value is not encoded, so it has to be a plain path token.
        return Const.URL.HOST_MAIN + "/" + module;
    }

    /**
     * 获取推送地址
     *
     * @return 推送url
     */
    public static String getPushURL(final String module) {
        // Same shape as getMainPageUrl but under the "push" segment.
        return Const.URL.HOST_MAIN + "/push/" + module;
    }

    /**
     * 推荐关键字
     *
     * @return 推送
     */
    public static String getPushHotSearchKeyword(final int versionCode, final String umengChannel, final boolean isFirst) {
        // The boolean is turned into 1 or 0 because the query carries it as a number; e.g.
        // versionCode 120, channel "c1", isFirst true gives
        // "/push/keyword?versionCode=120&channel=c1&first=1".
        return Const.URL.HOST_MAIN + "/push/keyword?" +
                "versionCode=" + versionCode +
                "&channel=" + umengChannel +
                "&first=" + (isFirst ? 1 : 0);
    }

    /**
     * 通知列表
     *
     * @return 通知列表
     */
    public static String getNoticeCenterMsgUrl() {
        // Relies on getNoticeCenterUrl returning an address with no query yet, so "?tab=" opens
        // the query string; the tab value here is "message".
        return getNoticeCenterUrl() + "?tab=" + "message";
    }

    /**
     * 通知列表
     *
     * @return 通知列表
     */
    public static String getNoticeCenterNotificationUrl() {
        // Same base as getNoticeCenterMsgUrl; only the tab value differs ("notice").
        return getNoticeCenterUrl() + "?tab=" + "notice";
    }

    /**
     * 首页
     * @return homepage
     */
    public static String getMetaHomePageURL() {
        // Uses the v4 host constant, unlike most methods here which use HOST_MAIN.
        return Const.URL.HOST_MAIN_V4 + "/homepage";
    }

    /**
     * 热门页面的请求接口
     */
    public static String getWallpaperHotPageURL() {
        // Uses the v3 host constant; the path is fixed and takes no module.
        return Const.URL.HOST_MAIN_V3 + "/wallpaper";
    }

	/* 			*** end 首页 end *** 		*/

    /* 			*** 推荐 *** 		*/

    /**
     * 推荐
     *
     * @param module module
     * @return 获取推荐url
     */
    public static String getRecommendListUrl(final String module) {
        // For module "wallpaper" this yields HOST_MAIN + "/wallpaper/recommend".
        return Const.URL.HOST_MAIN + "/" + module + "/recommend";
    }

	/* 			*** end 推荐 end *** 		*/

    /* 			*** 首页-实体 *** 		*/

    /**
     * 首页-实体
     *
     * @param module module
     * @return 首页-实体url
     */
    public static String getItemListUrl(final String module) {
        // The module is repeated as both segments, e.g. "wallpaper" gives "/wallpaper/wallpaper";
        // getItemDetailUrl and getAvatarCategoryUrl extend this same path.
        return Const.URL.HOST_MAIN + "/" + module + "/" + module;
    }

    /**
     * 首页-实体,新接口
     */
    public static String getItemListUrlV2(final String module) {
        // Same path as getItemListUrl(module) but on the v2 host.
        return Const.URL.HOST_MAIN_V2 + "/" + module + "/" + module;
    }

    /**
     * 首页-实体 (动静分开新锁屏)
     */
    public static String getSlStaticListUrl(String slName) {
        // Same doubled-name path as the item list; flag=2 selects the static list, while
        // getSlDynamicListUrl sends flag=1.
        return Const.URL.HOST_MAIN + "/" + slName + "/" + slName + "?flag=2";
    }

    /**
     * Counterpart of getSlStaticListUrl with flag=1; both differ only in that query value.
     */
    public static String getSlDynamicListUrl(String slName) {
        return Const.URL.HOST_MAIN + "/" + slName + "/" + slName + "?flag=1";
    }

    /**
     * 实体详情
     *
     * @param module module
     * @param id     id
     * @return 实体详情url
     */
    public static String getItemDetailUrl(final String module, final String id) {
        // Appends the item id to the doubled module path, e.g. module "avatar", id "42" gives
        // "/avatar/avatar/42".
        return Const.URL.HOST_MAIN + "/" + module + "/" + module + "/" + id;
    }

    /**
     * Overload of getItemListUrl whose second segment is the scale string instead of the module
     * repeated; the scale is inserted as given.
     */
    public static String getItemListUrl(final String module, final String scale) {
        // TODO : scale -> enum

        return Const.URL.HOST_MAIN + "/" + module + "/" + scale;
    }

    // 壁纸和动态也 全部有
    // 只有 头像没有
    public static String getCateListUrl(final String module) {
        // The second segment is always the literal "category".
        return Const.URL.HOST_MAIN + "/" + module + "/" + "category";
    }

    public static String getCateDetailUrl(final String module, final String cateId) {
        // The category id sits between "category" and the module repeated at the end, e.g. module
        // "wallpaper", cateId "7" gives "/wallpaper/category/7/wallpaper".
        return Const.URL.HOST_MAIN + "/" + module + "/" + "category" + "/" + cateId + "/" + module;
    }

    public static String getAvatarCategoryUrl(final String module, final String category) {
        // Reuses the item-list path and filters by category through the cid query parameter rather
        // than a path segment.
        return Const.URL.HOST_MAIN + "/" + module + "/" + module + "?cid=" + category;
    }

    public static String getCateAlbumlUrl(final String module, final String cateId) {
        // Same category prefix as getCateDetailUrl but ends with "album" instead of the module.
        return Const.URL.HOST_MAIN + "/" + module + "/category" + "/" + cateId + "/" + "album";
    }

    //只有 壁纸有
    public static String getChosenListUrl(final String module) {
        // Path ends with "banner"; the method name and the path do not share a word, so search the
        // path text when tracing server calls.
        return Const.URL.HOST_MAIN + "/" + module + "/banner";
    }

    //只有 壁纸和 头像有
    public static String getAlbumListUrl(final String module) {
        // Plain "/album" under the module; getAlbumListUrlV2 builds the same suffix on a fixed v2
        // host.
        return Const.URL.HOST_MAIN + "/" + module + "/" + "album";
    }

    public static String getAlbumItemListUrl(final String module, final String id) {
        // Puts the album id in the middle and the module at the end, e.g. module "avatar", id "3"
        // gives "/avatar/album/3/avatar".
        return Const.URL.HOST_MAIN + "/" + module + "/album/" + id + "/" + module;
    }

    public static String getAlbumItemDetailUrl(final String module, final String albumId) {
        // Stops at the album id, so it is the prefix of getAlbumItemListUrl for the same
        // arguments.
        return Const.URL.HOST_MAIN + "/" + module + "/" + "album" + "/" + albumId;
    }

    //只有 动态有
    public static String getSubjectItemListUrl(final String subjectId, final String uid) {
        // Does not take a module; the subject path is fixed and detail=1 is always sent alongside
        // the uid.
        return Const.URL.HOST_MAIN + "/" + "subject" + "/" + subjectId + "?uid=" + uid + "&detail=1";
    }

    // 实体标签
    // 壁纸有
    public static String getTagItemListUrl(final String module) {
        // The module appears twice, around the "tag" segment.
        return Const.URL.HOST_MAIN + "/" + module + "/tag/" + module;
    }

    // 头像 有
    public static String getTagAlbumItemListUrl(final String module, final String tag) {
        // The tag is appended verbatim as the name query value, so callers supply any encoding it
        // needs.
        return Const.URL.HOST_MAIN + "/" + module + "/tag/album?name=" + tag;
    }

    /*
     * 
     *** 搜索 ***
     */
    //默认
    public static String getKeywordAllItemListUrl(final String keyword) {
        // The keyword is encoded before being added as the last path segment; no query string is
        // added here.
        return "http://search.wallpaper-service.example/v1/search/all/resource/" +
                encodeSearchKeyword(keyword);
    }

    //附加客户端版本参数
    public static String getKeywordAllItemListUrl(final String keyword, Context context) {
        // Builds on the one-argument overload, which has no query yet, so "?version=" opens the
        // query; the version code is read from the context on every call.
        return getKeywordAllItemListUrl(keyword) +
                "?version=" + CtxUtil.getVersionCode(context) + "&package=com.nordebex.wallpaper";
    }


    //分渠道
    public static String getKeywordItemListUrl(final String module, final String keyword) {
        // Encodes the keyword but not the module, and always adds a fixed package query parameter.
        return "http://search.wallpaper-service.example/v1/search/" +
                module + "/resource/" +
                encodeSearchKeyword(keyword)
                + "?package=com.nordebex.wallpaper";
    }


    //头像，专辑
    public static String getKeywordAlbumItemListUrl(final String module, final String keyword) {
        // Album variant of the channel search; unlike getKeywordItemListUrl it adds no query
        // parameters.
        return "http://search.wallpaper-service.example/v1/search/" +
                module + "/album/" +
                encodeSearchKeyword(keyword);
    }
    /**
     * 评论相关 url------------------------------------
     */

    public static String getCommentUrl(String model, String type, String id) {
        // The host is joined into the format pattern first, then the three %s are filled in order
        // model, type, id.
        return String.format(Const.URL.HOST_MAIN_V2 + "/%s/%s/%s/comment", model, type, id);
    }

    public static String addCommentUrl(String model, String type, String id) {
        // Same three placeholders as getCommentUrl but under a "user" segment, which separates
        // posting from reading.
        return String.format(Const.URL.HOST_MAIN_V2 + "/user/%s/%s/%s/comment", model, type, id);
    }

    public static String upCommentUrl(String model, String type, String id, String upScId) {
        // Uses HOST_MAIN rather than the v2 host used by the read and add comment methods, and
        // adds the target comment id as a fourth segment.
        return String.format(Const.URL.HOST_MAIN + "/user/%s/%s/%s/comment/%s", model, type, id, upScId);
    }

    public static String upSourceUrl() {
        return Const.URL.HOST_MAIN_V2 + "/source/up";
    }

    /**
     * 
     *** 用户信息 *** url------------------------------------
     */
    // 获取用户收藏的内容
    public static String getFavBeanUrl(final String moudle, final String uid) {
        // The uid comes before the module in the path even though the arguments are given module
        // first.
        return Const.URL.HOST_MAIN + "/user/" + uid + "/" + moudle;
    }

    public static String getUserUploadList(String uid, String moudle) {
        // Takes uid first, unlike getFavBeanUrl, and marks the list with action=upload.
        return Const.URL.HOST_MAIN + "/user/" + uid + "/" + moudle + "?action=upload";
    }

    public static String getQuitAd() {
        return Const.URL.HOST_MAIN + "/push/quitad";
    }

    // 用户 url

    // 用户登录
    public static String getUserLogin() {
        return Const.URL.HOST_MAIN + "/user/login";
    }

    // 用户登出
    public static String getUserLogout() {
        return Const.URL.HOST_MAIN_V2 + "/user/logout";
    }

    // 获取绑定手机情况
    public static String getUserCheckBindPhone() {
        return Const.URL.HOST_MAIN + "/user/tel/info";
    }

    // 发送绑定手机信息
    public static String getUserBindSendMsg() {
        return Const.URL.HOST_MAIN + "/user/tel/sendcode";
    }

    // 绑定手机信息
    public static String getUserBindPhone() {
        return Const.URL.HOST_MAIN + "/user/tel/bind";
    }

    // 解绑手机信息
    public static String getUserUnBindPhone() {
        return Const.URL.HOST_MAIN + "/user/tel/unbind";
    }

    // 第三方登录
    public static String getUserSocialLogin() {
        return Const.URL.HOST_MAIN + "/user/social/login";
    }

    // 用户注册
    public static String getUserResgister() {
        return Const.URL.HOST_MAIN + "/user/register";
    }

    //获取用户信息
    public static String getUserProfile(String userId) {
        return Const.URL.HOST_MAIN + "/user/" + userId;
    }

    //获取vip
    public static String getUserProfileVip(String userId) {
        return Const.URL.HOST_MAIN + "/user/vip/" + userId;
    }


    //用户忘记密码，获取验证码
    public static String getUserResetPwd() {
        return Const.URL.HOST_MAIN + "/user/passwd/reset";
    }

    // 用户修改密码
    public static String getUserChangePwd() {
        return Const.URL.HOST_MAIN + "/user/passwd/change";
    }

    // 用户修改信息
    public static String getUserModifyInfo(String userId) {
        // Produces the same string as getUserProfile for the same id.
        return Const.URL.HOST_MAIN + "/user/" + userId;
    }

    // 收藏和取消收藏
    public static String getUserFav(String module, String type, String item_id) {
        // Path order is module, type, item id, then "favor"; getUserShare uses the same prefix
        // ending in "share".
        return Const.URL.HOST_MAIN + "/" + module + "/" + type + "/" + item_id + "/favor";
    }

    // 分享
    public static String getUserShare(String module, String type, String item_id) {
        return Const.URL.HOST_MAIN + "/" + module + "/" + type + "/" + item_id + "/share";
    }

    // 第三方账号关联
    public static String getUserBindAsesk() {
        return Const.URL.HOST_MAIN + "/user/bund";
    }

    // 第三方账号关联口令获取
    public static String getUserBindSocial() {
        return Const.URL.HOST_MAIN + "/user/social/bund";
    }

    // 安装应用上报
    public static String getBundleUrl(String device, String imei) {
        // The device argument is sent as the channel parameter and the imei argument as did.
        return Const.URL.HOST_MAIN + "/push/bundle?channel=" + device + "&did=" + imei;
    }

    /**
     * 
     *** 分享链接 ***
     */

    public static String getAlbumShareWebpageUrl(final int bizhiType, final String id, final String uid) {
        // The int type is formatted by %s as its decimal text; values go after the "#!" fragment
        // in order type, id, uid.
        return String.format("http://subject.wallpaper-service.example/#!album/view/%s/%s/%s", bizhiType, id, uid);
    }

    public static String getSubjectShareWebpageUrl(final String id, final String uid) {
        // Like the album share page but with only id and uid after the fragment.
        return String.format("http://subject.wallpaper-service.example/#!subject/view/%s/%s", id, uid);
    }

    /**
     * 
     *** 其他url----------------------------------------
     */
    public static String getSplashUrl(final String userchannel, final int versionCode, final String imei) {
        // The channel is joined directly to SPLASH_URL and the next parameters start with "&", so
        // the constant has to end where the channel value begins; allow is always "1".
        return Const.URL.SPLASH_URL + userchannel + "&versionCode=" + versionCode + "&allow=" + "1" + "&did=" + imei;
    }

    //获取diytab
    public static String getDiyTabUrl(final String userchannel, final int versionCode) {
        // Same joining pattern as getSplashUrl: DIYTAB_URL is followed directly by the channel
        // value.
        return Const.URL.DIYTAB_URL + userchannel + "&versionCode=" + versionCode;
    }

    public static String getScoreWallUrl(final String userchannel, final int versionCode) {
        // Unlike the splash and tab methods, this one writes its own "?channel=" so HOST_MAIN
        // needs no query part.
        return Const.URL.HOST_MAIN + "/business/applist?channel=" + userchannel + "&versionCode=" + versionCode;
    }

    public static String getCustomLeftMenuUrl(final String userchannel) {
        return Const.URL.HOST_MAIN + "/business/sidebar?channel=" + userchannel;
    }

    /*
     * 
     * ******************锁屏壁纸***********************
     */

    /**
     * 锁屏 - 专辑每天更新的图片加载
     */
    public static String getNewLockerImagesLoaderUrlByUID(String uid) {
        // Per-user feed path ending in "/wallpaper/feed".
        return Const.URL.HOST_MAIN + "/user/" + uid + "/wallpaper/feed";
    }


    /*
     *** 静态锁屏壁纸遮罩 item hide 的提交接口
     */
    public static String getSlStaticHideImagesUrl(String uid, String itemid) {
        // Item id sits between "wallpaper" and "hide" under the user path.
        return Const.URL.HOST_MAIN + "/user/" + uid + "/wallpaper/" + itemid + "/hide";
    }

    /*
     *** 获取专辑 feedlist 的 url
     */
    public static String getAlbumFeedListURL(String uid, String albumName) {
        // The album name is inserted as a path segment without encoding.
        return Const.URL.HOST_MAIN + "/user/" + uid + "/album/" + albumName + "/wallpaper/feed";

    }

    /*
     *** 获取用户称号的 url 地址
     */
    public static String getAllTitleURL() {
        return Const.URL.HOST_MAIN + "/user/title";
    }

    /*
     *** 获取用户获取和使用称号的 url 地址
     */
    public static String getSendTitleURL() {
        return Const.URL.HOST_MAIN + "/user/sendtitle";
    }


    /*
     *** 点击广告动作 url 地址
     */
    public static String getClickAdActionURL(String uid) {
        return Const.URL.HOST_MAIN + "/user/" + uid + "/click/ad";
    }

    /**
     * 签到 URL
     */
    public static String getArrivalURL(String userId) {
        return Const.URL.HOST_MAIN + "/user/" + userId + "/sign";
    }

    /**
     * 关注一个用户
     */
    public static String getFollowUserURL(String userId) {
        return Const.URL.HOST_MAIN + "/user/" + userId + "/follow";
    }

    /**
     * 上传图片URL
     */
    public static String getWpUploadURL() {
        return Const.URL.HOST_MAIN + "/wallpaper/upload";
    }

    /**
     * 皮肤接口
     */
    public static String getSkinURL() {
        return Const.URL.HOST_MAIN + "/client/skin";
    }

    //编码搜索关键词
    public static String encodeSearchKeyword(String q) {
        // URLEncoder form-encodes the text, so a space becomes "+" and non-ASCII characters become
        // percent-escaped UTF-8 bytes, e.g. "blue sky" gives "blue+sky".
        try {
            q = URLEncoder.encode(q, "UTF-8");
        } catch (Exception e) {
            // Any exception is only printed; execution continues to the return with the argument
            // unchanged.
            e.printStackTrace();
        }
        // After a failed encode this is the original keyword; a null keyword makes encode throw,
        // so null is returned and callers that concatenate it produce the text "null".
        return q;
    }


    public static String getAppWallDefaultURL(Context ctx) {
        // Reads four values from the context on each call and fills them in order versioncode,
        // channel, net, imei after the fixed app-list path.
        return String.format("%s?versioncode=%s&channel=%s&net=%s&imei=%s", "http://app.wallpaper-service.example/app/list", CtxUtil.getVersionCode(ctx), CtxUtil.getUmengChannel(ctx), NetUtil.getNetworkType(ctx), DeviceUtil.getUniqueID(ctx));
    }

    /**
     * 清除username  phone 0, email ""
     */
    public static String getUserRemove() {
        return Const.URL.HOST_MAIN + "/user/remove";
    }

    /**
     * 彩铃设置界面
     */
    public static String getRingUrl() {
        // Takes the value under "diy_ring_url" from the config singleton's response map and casts
        // it to String.
        String ringUrl = (String) ConfigMapLoader.getInstance().getResponseMap().get("diy_ring_url");
        // TextUtils.isEmpty is true for both null and "", so a missing key or an empty remote
        // value both fall back to the built-in address.
        if (TextUtils.isEmpty(ringUrl)) {
            ringUrl = "https://iring.diyring.cc/friend/YOUR_PARTNER_ID#main";
            // Logs which source supplied the address so the local and remote cases can be told
            // apart.
            Logger.i("彩铃本地配置地址:" + ringUrl);
        } else {
            Logger.i("彩铃远程配置地址:" + ringUrl);
        }
        return ringUrl;
    }


    //壁纸、动态、头像 首页推荐联想数据
    public static String getHomeRecommendUrl() {
        return Const.URL.HOST_MAIN + "/recommend/home/float";
    }
    /**
     * 专辑详情 web
     *
     * @param id
     * @return 专辑详情 web url
     */
    public static String getWebSubjectDetailUrl(String id){
      // Uses a fixed web host rather than Const.URL, so changing the host constants does not
      // affect it.
      return  "http://m.wallpaper-service.example/subject/"+id;
    }
    
    public static String getUserRank(String uid){
        return "http://m.wallpaper-service.example/user/top?uid="+uid;
    }
    
    public static String getUserTitle(String uid){
        return "http://m.wallpaper-service.example/user/title?uid="+uid;
    }
    
    public static String getUserMedal(String uid){
        return "http://m.wallpaper-service.example/user/medal?uid="+uid;
    }
     
    public static String getUserFollowPageUrl(String uid){
        return "http://m.wallpaper-service.example/user/following?uid="+uid;
    }
    
    public static String getUserFansPageUrl(String uid){
        return "http://m.wallpaper-service.example/user/follower?uid="+uid;
    }

    /**
     * 上新入口接口
     *
     * @return 上新入口接口
     */
    public static String getCateAlbumURL(){
        return Const.URL.HOST_MAIN + "/wallpaper/tab";
    }

    /**
     * 视险视频据接口
     * @return 视险视频据接口
     */
    public static String getVideoWpItemListUrl(String module){
        // The module is appended directly to the fixed video path; the category and featured
        // methods below share the same prefix.
        return "https://video.wallpaper-service.example/v1/aibizhi/" + module;
    }

    /**
     * 视险视频分类据接口
     *@param categoryid 类型
     * @return 视险视频分类据接口
     */
    public static String getVideoWpCategoryItemListUrl(String categoryid){
        return "https://video.wallpaper-service.example/v1/aibizhi/category/" + categoryid;
    }

    /**
     * 视险视频首页推荐接口
     * @return 视险视频首页推荐接口
     */
    public static String getVideoWpItemRecommendUrl(){
        return "https://video.wallpaper-service.example/v1/aibizhi/featured";
    }

    /**
     * 视险视频首页分类接口
     * @return 视险视频首页分类接口
     */
    public static String getVideoWpCategoryListUrl(){
        return "https://video.wallpaper-service.example/v1/aibizhi/category";
    }

    /**
     * 视险视频图片轮转接口
     * @return 视险视频首页图片轮转接口
     */
    public static String getVideoWpStaticURL(){
        // Ends with an empty "url=" value, so the caller appends the target address itself.
        return "https://video.wallpaper-service.example/v1/aibizhi/temp?url=";
    }

    /*
     *** 获取头像 首页类型目录数据
     */
    public static String getWebAvatarCategoryUrl(){

        return "http://m.wallpaper-service.example/avatar/category";
    }

    public static String getWebSubjectUrl(){

        // The topbar=hidden query is always sent with this page.
        return "http://m.wallpaper-service.example/subject?topbar=hidden";
    }

    public static String getAlbumVerticalSearchUrl(String keyword){
        // Encodes the keyword like the other search methods and adds no query string.
        return "http://search.wallpaper-service.example/v1/search/vertical/album/" +
                encodeSearchKeyword(keyword);
    }


    /**
     * 专辑列表
     *
     * @param module module
     * @return 获取专辑列表url
     */
    public static String getAlbumListUrlV2(final String module) {
        // Builds the same "/album" suffix as getAlbumListUrl but on a fixed v2 host instead of
        // HOST_MAIN.
        return "http://api.wallpaper-service.example/v2/" + module + "/album";
    }


    /**
     * 删除评论url
     */
    public static String deleteCommentUrl(String model, String type, String id, String upScId) {
        // Same four placeholders as upCommentUrl with "/del" appended; reportCommentUrl differs
        // only in its last segment.
        return String.format(Const.URL.HOST_MAIN + "/user/%s/%s/%s/comment/%s/del", model, type, id, upScId);
    }

    public static String reportCommentUrl(String model, String type, String id, String upScId) {
        // Matches deleteCommentUrl except for the final "report" segment.
        return String.format(Const.URL.HOST_MAIN + "/user/%s/%s/%s/comment/%s/report", model, type, id, upScId);
    }

    /**
     * 获取用户（竖，大碎片）收藏的内容
     * 专辑有聚合效果
     *
     * @param module 模块
     * @param uid    用户id
     */
    public static String getFavBeanVerticalUrl(String module, String uid) {
        // Differs from getFavBeanUrl by the extra "vertical" segment before the module.
        return Const.URL.HOST_MAIN + "/user/" + uid + "/vertical/" + module;
    }




    /**
     * 评论广告
     * @return 评论广告
     */
    public static String getCommentAdUrl(){
        return "http://newsad.wallpaper-service.example/v1/news";
    }


    /**
     * 发现接口 web
     *
     * @return 发现接口 web
     */
    public static String getDiscoverUrl() {
        return "http://m.wallpaper-service.example/explore";
    }

    /**
     * 问题反馈 web
     *
     * @return 问题反馈 web
     */
    public static String getFaq() {
        return "http://m.wallpaper-service.example/faq";
    }

    /**
     * 小游戏 web
     *
     * @return 小游戏 web
     */
    public static String getGameUrl() {
        return "http://m.wallpaper-service.example/user/games";
    }

    /**
     * 介绍 web
     *
     * @return 介绍 web
     */
    public static String getIntro() {
        return "http://m.wallpaper-service.example/user/intro";
    }


    /**
     * 直播 web
     *
     * @return 直播 web
     */
    public static String getLiveShowUrl() {
        return "http://m.2339.com/?union=YOUR_UNION_ID";
    }

    /**
     * 动态壁纸下载地址
     *
     * @return 动态壁纸下载地址
     */
    public static String getLwDownloadUrl(){
        return "http://static.wallpaper-service.example/liveapk/LiveWallpaper.apk";
    }

    /**
     * 竖屏新版首页接口
     *
     * @return 竖屏新版首页接口
     */
    public static String getMetaPortraitHomePageURL() {
        // Fixed host and path, independent of the v4 host constant used by getMetaHomePageURL.
        return "http://api.wallpaper-service.example/v4/homepage/vertical";
    }

    /**
     * 通知中心
     *
     * @return 通知中心
     */
    public static String getNoticeCenterUrl() {
        // Has no query string, which getNoticeCenterMsgUrl and getNoticeCenterNotificationUrl
        // depend on when adding "?tab=".
        return "http://m.wallpaper-service.example/user/notice";
    }

    /**
     * 一分钱购买中心
     *
     * @return 一分钱购买中心
     */
    public static String getOneBuyUrl() {
        return "http://onebuy.wallpaper-service.example";
    }

    /**
     * 购买 vip web
     *
     * @return vip web
     */
    public static String getOpenVipUrl() {
        return "http://m.wallpaper-service.example/user/vip/price";
    }

    /**
     * 竖屏壁纸设置帮助页
     *
     * @return 竖屏壁纸设置帮助页
     */
    public static String getPortraitHelpUrl() {
        return "http://m.wallpaper-service.example/faq_wallpaper_set";
    }


    /**
     * 广场接口
     *
     * @return 广场接口
     */
    public static String getSquareUrl() {
        return "http://m.wallpaper-service.example/user/square";
    }

    /**
     * 上传声明
     *
     * @return 上传声明
     */
    public static String getUploadStatementPageUrl() {
        return "http://up.wallpaper-service.example/image/lawnotice";
    }

    public static String getUserHotPageUrl() {
        return "http://m.wallpaper-service.example/user/hot_user";
    }

    /**
     * 自己-关注page地址
     *
     * @return 自己-关注page地址
     */
    public static String getUserSelfUserFollowPageUrl() {
        // Same page as getUserFollowPageUrl but without the uid parameter, for the current user's
        // own list.
        return "http://m.wallpaper-service.example/user/following";
    }

    public static String getUserUploadPageUrl() {
        return "http://m.wallpaper-service.example/user/upload";
    }

}
