/*
 * Builds share content for several social platforms and hands it to Share. The initShare* entry
 * points open a ShareMenuLayout popup, with bit flags selecting its entries. Each menu callback
 * dispatches on the content type (1 text, 2 image, 3 web page) to build a ShareContentModel,
 * downloading the image first through DownloadShareImageTask when one is needed. Web page shares
 * end in the private shareWeb, which adjusts descriptions per platform and attaches a Weibo media
 * model. Finishing the menu records a share point and dismisses the popup.
 */
package com.ixdetro.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.PopupWindow;

import com.ixdetro.picasso.model.bean.AlbumBean;
import com.ixdetro.picasso.model.bean.ItemBean;
import com.ixdetro.picasso.model.bean.ItemMetaInfo;
import com.ixdetro.picasso.model.bean.ringtone.RtBean;
import com.ixdetro.picasso.model.bean.wallpaper.WpBean;
import com.ixdetro.picasso.share.Share;
import com.ixdetro.picasso.share.ShareContentModel;
import com.ixdetro.picasso.share.ShareToSinaWeibo;
import com.ixdetro.picasso.share.ShareType;
import com.ixdetro.picasso.share.SinaWeiboMediaModel;
import com.ixdetro.picasso.task.common.DownloadShareImageTask;
import com.ixdetro.picasso.util.AnalysisUtil;
import com.ixdetro.picasso.view.common.ShareMenuLayout;

import java.io.File;

public class ShareUtil {
	private static final String tag = ShareUtil.class.getSimpleName();

	// share content types: 1 text, 2 image, 3 web page
	public static void initShareText(Context context, String imgURL, String shareTitle, String shareDesc, String targURL) {
		// Text shares start from the same flags as web shares, but initShareMenu narrows them
		// further for type 1.
		initShareMenu(context, 0x1011111, 1, imgURL,
				shareTitle, shareDesc, targURL,null,null);
	}

	public static void initShareImg(Context context, String imgURL, String shareTitle, String shareDesc, String targURL) {
		initShareMenu(context, 0x1111111,
				2, imgURL,
				shareTitle, shareDesc, targURL,null,null);
	}

	public static void initShareWeb(Context context, String imgURL, String shareTitle, String shareDesc, String targURL) {
		initShareMenu(context, 0x1011111, 3,
				imgURL, shareTitle, shareDesc, targURL,null,null);
	}


	/**
	 * 初始化分享菜单
	 */
	public static void initShareWeb(Context context, ItemMetaInfo metaInfo, ItemBean itemBean, String imgURL, String shareTitle, String shareDesc) {
		// Supplies the default flag set to the overload that takes explicit flags.
		initShareWeb(context, 0x1011111, metaInfo, itemBean, imgURL, shareTitle, shareDesc);
	}

    /**
     * Shares a web page directly, without the menu. The link is the base address plus the type
     * path and item id; type 1 with id "42" gives base + "/p/42". Unknown types give the site
     * root, and itemBean is read only when a path exists. Weibo descriptions get the app tag
     * appended.
     */
    public static void shareWeb(final Context context, ShareType type,
						ItemMetaInfo metaInfo, ItemBean itemBean, String imgURL, String shareTitle,
						String shareDesc) {
        String path = createShareURL(metaInfo);
        String shareURL = !TextUtils.isEmpty(path) ? "https://www.share-site.example" + path + "/" + itemBean.id : "https://www.share-site.example/";
        LogUtil.i(tag, "shareURL = " + shareURL);

        if (type == ShareType.Sina_weibo) {
			initShareWebPage(context, type, imgURL, shareURL, shareTitle, TextUtils.isEmpty(shareDesc) ? "(来自@某应用)" : shareDesc + "(来自@某应用)", shareDesc);
        } else {
			initShareWebPage(context, type, imgURL, shareURL, shareTitle, shareDesc, shareDesc);
        }
    }

	/**
	 * Opens the menu for a web page share. metaInfo must not be null, since its type is read
	 * first; type 7 takes the album path and other types the type path.
	 */
	public static void initShareWeb(Context context, int shareFlags, ItemMetaInfo metaInfo, ItemBean itemBean, String imgURL, String shareTitle,
                                    String shareDesc) {
		String path = "";
		if (metaInfo.type == 7) {
		    //分享出去 -- 专辑页
		    path = createAlbumURL(itemBean);
		} else {
		    path = createShareURL(metaInfo);
		}
        // the shared link always points at the home page
        String shareURL = "https://www.share-site.example/";
        LogUtil.i(tag, "shareURL = " + shareURL);
		// metaInfo and itemBean are passed on so the menu's finish callback can record the module
		// and item id.
		initShareMenu(context, shareFlags, 3, imgURL, shareTitle, shareDesc, shareURL,metaInfo,itemBean);
	}

    /**
     * Maps a content type code to its URL path segment; unlisted types give an empty string.
     */
    private static String createShareURL(ItemMetaInfo metaInfo) {
        String url = "";
        if (metaInfo.type == 1) {
            url = "/p";
        } else if (metaInfo.type == 2) {
            url = "/l";
        } else if (metaInfo.type == 3) {
            url = "/s";
        } else if (metaInfo.type == 4) {
            url = "/r";
        } else if (metaInfo.type == 8) {
            url = "/subject";
        } else if (metaInfo.type == 30) {
            url = "/avatar";
        }
        return url;
    }

	/**
	 * Only an AlbumBean whose content meta type equals the wallpaper or ringtone meta type gets an
	 * album path. Anything else, including a null item, returns an empty string.
	 */
	private static String createAlbumURL(ItemBean itemBean) {
        if (itemBean instanceof AlbumBean) {
            AlbumBean bean = (AlbumBean)itemBean;
            if (bean.contentMetaInfo != null) {
                if (bean.contentMetaInfo.type == WpBean.getMetaInfo().type) {
                    return "/p/album";
                } else if (bean.contentMetaInfo.type == RtBean.getMetaInfo().type){
                    return  "/r/album";
                }
            }
        }
        return "";
    }

    /**
     * Returns without showing anything when context is not an Activity, since the menu is built on
     * an Activity.
     */
    public static void initShareMenu(final Context context, int shareFlags,
                                     final int shareType, final String imgURL, final String shareTitle,
                                     final String shareDesc, final String targURL, final ItemMetaInfo metaInfo, final ItemBean itemBean) {

        if (!(context instanceof Activity)) {
            return;
        }
        // Bits outside 0x1111111 are cleared. For text, 0x1011111 becomes 0x1011111 & 0x1001001 =
        // 0x1001001, so fewer entries remain.
        shareFlags = 0x1111111 & shareFlags;
        if (shareType == 1) {
            // text content only offers a subset of the menu entries
            shareFlags = shareFlags & 0x1001001;
        }
        final ShareMenuLayout shareMenuLayout = ShareMenuLayout.createMenuLayout(
                (Activity) context, shareFlags);

        // mShareMenu is captured so onClickFinish can dismiss the popup.
        final PopupWindow mShareMenu = shareMenuLayout.show();

        shareMenuLayout.setonShareListener(new ShareMenuLayout.ShareListener() {

            // Downloads the image, then builds the model. A non-empty desc replaces shareDesc, and
            // an empty one gets the default slogan. A failed download gives a null file, and the
            // share goes out without an image path.
            private void initShareImage(final ShareType shareType, final String desc) {
                new DownloadShareImageTask(context, imgURL) {

                    @Override
                    public void doShare(File f) {
                        ShareContentModel share = new ShareContentModel();

						share.setTitle(shareTitle);
						share.setDesc(shareDesc);

                        share.setShowTartgUrl(targURL);
                        if (!TextUtils.isEmpty(desc)) {
                            share.setDesc(desc);
                        } else {
                            share.setDesc("某应用，美化你的手机");
                        }
                        if (f != null) {
                            share.setImgFile(f.getAbsolutePath());
                        }
                        Share.shareImage(context, shareType, share);
                    }

                }.execute();
            }

            // Shares synchronously with an empty image path; an empty desc falls back to the
            // default slogan.
            private void initShareText(final ShareType shareType, String desc) {
                ShareContentModel model = new ShareContentModel();
                model.setTitle(shareTitle);
                if (!TextUtils.isEmpty(desc)) {
                    model.setDesc(desc);
                } else {
                    model.setDesc("某应用，美化你的手机");
                }
                model.setShowTartgUrl(targURL);
                model.setImgFile("");
                Share.shareText(context, shareType, model);
            }

            // Dispatches on the menu's content type; any value other than 1, 2 or 3 shares
            // nothing. For web pages, desc feeds the Weibo model and shareDesc the general
            // description.
            private void initShareByContentType(ShareType type, String desc) {
                if (shareType == 1) {
                    initShareText(type, desc);
                } else if (shareType == 2) {
                    initShareImage(type, desc);
                } else if (shareType == 3) {
                    initShareWebPage(context, type, imgURL, targURL, shareTitle, desc, shareDesc);
                }
            }

            @Override
            public void onWxTimeline() {
                initShareByContentType(ShareType.WX_Timeline, shareDesc);
                AnalysisUtil.event("web_share", targURL, "wxtl");
            }

            @Override
            public void onWxSession() {
                initShareByContentType(ShareType.WX_Session, shareDesc);
                AnalysisUtil.event("web_share", targURL, "wxs");
            }

            @Override
            public void onSinaWb() {
                // Only Weibo gets the app tag: "nice" becomes "nice(来自@某应用)", and an empty
                // description becomes the tag alone.
                String desc = !TextUtils.isEmpty(shareDesc) ? shareDesc + "(来自@某应用)" : "(来自@某应用)";
                initShareByContentType(ShareType.Sina_weibo, desc);
                AnalysisUtil.event("web_share", targURL, "sina");
            }

            @Override
            public void onQQ() {
                initShareByContentType(ShareType.QQ, shareDesc);
                AnalysisUtil.event("web_share", targURL, "qq");
            }

            @Override
            public void onQzone() {
                initShareByContentType(ShareType.QZONE, shareDesc);
                AnalysisUtil.event("web_share", targURL, "qzone");
            }

            @Override
            public void onOther() {
                initShareByContentType(ShareType.Other, shareDesc);
                AnalysisUtil.event("web_share", targURL, "other");
            }

            @Override
            public void onClickFinish() {
                // Without metaInfo or itemBean, the share point is recorded as "other"; the module
                // fills two arguments.
                LogUtil.i(tag, "onClickFinish metaInfo = " + metaInfo + " itembean = " + itemBean);
                String module = "other";
                String id = "other";
                if (metaInfo != null) {
                    module = metaInfo.module;
                }
                if (itemBean != null) {
                    id = itemBean.id;
                }
                Share.addSharePoiont(context,module, module, id);
                mShareMenu.dismiss();
            }
        });
    }

    /**
     * 网页分享 判断是否使用网络图片
     */
    public static void initShareWebPage(final Context context,
                                        final ShareType shareType, final String imgUrl, final String url,
                                        final String title, final String desc, final String description) {

        // Without an image URL the page is shared at once with no thumbnail. Otherwise the share
        // waits for the download, whose file may be null.
        if (TextUtils.isEmpty(imgUrl)) {
            shareWeb(context, shareType, url, null, title, desc, description);
            return;
        }

        new DownloadShareImageTask(context, imgUrl) {

            @Override
            public void doShare(final File shareImageFile) {
                shareWeb(context, shareType, url, shareImageFile, title, desc, description);
            }
        }.execute();

    }

    /**
     * description becomes the general text, while desc is used only for the Weibo model. The
     * model's defaultText copies its description after desc is applied.
     */
    private static void shareWeb(Context context, ShareType shareType, String url, File shareImageFile, String title, String desc, String description) {
        ShareContentModel quickShare = new ShareContentModel();
        quickShare.setTitle(title);
        quickShare.setDesc(description);

        //qq, qzone描述按照要求处理
        if (shareType == ShareType.QQ || shareType == ShareType.QZONE) {
            // Only QQ and Qzone have the tag removed; other platforms keep description unchanged.
            quickShare.setDesc(opTencentDesc(description));
        }

        quickShare.setShowTartgUrl(url);
        if (shareImageFile != null) {
            quickShare.setImgFile(shareImageFile.getAbsolutePath());
        }
        LogUtil.i("WebClient", "share url = " + url);
        if (shareType == ShareType.Sina_weibo) {
            SinaWeiboMediaModel sinaModel = new SinaWeiboMediaModel();
            sinaModel.type = ShareToSinaWeibo.SinaWeiboMediaType.WebPage;
            sinaModel.title = title;

            if (!TextUtils.isEmpty(desc)) {
                sinaModel.description = desc;
            }
            sinaModel.actionUrl = url;
            sinaModel.defaultText = sinaModel.description;

            if (shareImageFile != null) {
                sinaModel.thumbImagePath = shareImageFile.getAbsolutePath();
            }
            quickShare.setSinaWeiboMediaModel(sinaModel);
        }
        Share.shareWebPage(context, shareType, quickShare);
    }

    /**
     * Null becomes an empty string. When the tag text appears anywhere in the description, its
     * first occurrence is removed.
     */
    private static String opTencentDesc(String description) {
	    if (description == null) return "";
        String remain1 = "我在@某应用 #发现视频# ";
        int index = description.indexOf(remain1);
        if (index != -1) {
            // Removes only the first occurrence: "我在@某应用 #发现视频# 好看" becomes "好看".
            description = description.substring(0, index) + description.substring(index + remain1.length());
        }
        return description;
    }

	/**
	 * Posts the download through a Handler created on the calling thread, so that thread needs a
	 * Looper, such as the main thread's; the download starts on a later pass of its message loop.
	 * Unlike the menu path, no default description is supplied.
	 */
	public static void initShareImage(final Context context,
            final ShareType type, final String imgUrl, final String shareTitle,final String shareDesc, final String targURL) {
	    new Handler().post(new Runnable() {

	        @Override
	        public void run() {
	            new DownloadShareImageTask(context, imgUrl) {

	                @Override
	                public void doShare(File f) {
	                    ShareContentModel share = new ShareContentModel();
	                    share.setTitle(shareTitle);
	                    share.setDesc(shareDesc);
	                    share.setShowTartgUrl(targURL);
	                    if (f != null) {
	                        share.setImgFile(f.getAbsolutePath());
	                    }
	                    Share.shareImage(context, type, share);
	                }

	            }.execute();
	        }
	    });
	}
}
