/*
 * Keeps the signed-in user's data, saves the raw server JSON in private preferences and rebuilds
 * per-source share methods from that data. The constructor registers the two share sources in ref
 * and then loads the saved JSON, so update() can detach and reattach them; update() and logout()
 * both end by calling onRefresh on the registered listeners. The share menus list the server-named
 * send methods first, then the WeChat, QQ and local-app entries, and map a tap back to a method by
 * its index. fav() sends favourite toggles, and Build carries share arguments through a Parcel
 * before handing them to share().
 */
package com.nordebex.wallpaper.oauth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.ShareActivity;
import com.nordebex.wallpaper.activity.VipActivity;
import com.nordebex.wallpaper.controls.MessageDialog;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Http;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.LoveCookie;
import com.nordebex.wallpaper.model.Api2Counts;
import com.nordebex.wallpaper.model.Api2GamePrizeItem;
import com.nordebex.wallpaper.model.Api2Index;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.Api2Result;
import com.nordebex.wallpaper.wallpaper.Wallpaper;
import com.nordebex.wallpaper.wxapi.SendToWXActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.WeakHashMap;

@SuppressLint({"WorldReadableFiles","WorldWriteableFiles"})
public class OAuth {
	// Mode 0 opens this as a private preferences file; it holds the last accepted user JSON under
	// CONFIG_KEY.
	private final String CONFIG_FILE = "oauth.config";
	private final String CONFIG_KEY = "oauth";
    private final String CONFIG_KEY_APLANSDK = "sdk.aplan";

	// Keyed by the source name that the server sends in UserOAuth.source; send methods are built
	// only for keys registered in the constructor.
	public final HashMap<String, ISend> ref = new HashMap<String, ISend>();
	
	// Null means logged out, which is all available() checks.
	private UserData oAuth;
    // Rebuilt by updateMethod and listed first in both share menus, so a menu index below
    // methods.size() is also the index of its method here.
    private final ArrayList<SendMethod> methods = new ArrayList<SendMethod>();

    // Weak keys let an entry drop out once its owner object is collected, even without
    // removeOAuthListener; one listener per owner, and a second put replaces the first.
    private WeakHashMap<Object, OnOAuthEventListener> mListeners = new WeakHashMap<Object, OnOAuthEventListener>();
	// Holds items with a favourite request in flight, matched by Api2Item's equals and hashCode;
	// fav() ignores an item that is still here.
	private HashSet<Api2Item> favQueue = new HashSet<Api2Item>();
	private Context mContext;

    // Sources are registered before refresh(), because update() walks ref to detach and reattach
    // them.
    public OAuth(Context context) {
		mContext = context;
		ref.put("tencent", new QQ());
		ref.put("weibo", new Sina());
		refresh();
	}
    
    public void addOAuthListener(Object object, OnOAuthEventListener listener) {
    	mListeners.put(object, listener);
    }
    
    public void removeOAuthListener(Object object) {
    	mListeners.remove(object);
    }
    
    // Runs at the end of every update() and logout(), whatever their outcome.
    private void notifyOAuthEvent() {
    	for(Object key : mListeners.keySet()) {
    		mListeners.get(key).onRefresh();
    	}
    }
    
	// notify is false here, so a VIP user loaded from storage never clears caches; with no saved
	// entry, null is passed to update unchanged.
	public void refresh() {
		SharedPreferences spConfig = mContext.getSharedPreferences(CONFIG_FILE, 0);
		String json = spConfig.getString(CONFIG_KEY, null);
		update(json, false);
	}

	// Returns the application-wide instance held by LoveApplication, not a new one.
	public static OAuth current() {
		return LoveApplication.current().oAuth;
	}

	public ISend get(String key) {
		return this.ref.get(key);
	}
	
	// Does nothing until the index is loaded; the response is applied with notify true, through
	// LoveApplication's instance rather than this.
	public void initFromUrl() {
		if(LoveApplication.current().api2Index != null) {
		    HttpEx.requestAsync(mContext, LoveApplication.current().api2Index.user.init, false, new Http.OnCompleteRequest() {
	            @Override
	            public void onComplete(String url, String html) {
	            	LoveApplication.current().oAuth.update(html, true);
	            }
	        });
		}
	}
	
	// A positive user_id replaces the user, a user_id of -1 or an unparsable reply logs out, and
	// any other value (0 or another negative) leaves the state as it was.
	protected void update(String json, boolean notify) {
        UserData data = JsonEx.parse(json, UserData.class);
        if(data != null) {
	        if(data.user_id > 0) {
	        	// Caches are cleared only on a server update where the user has just become VIP:
	        	// with the old is_vip false or no old user and the new one true, they are cleared;
	        	// with true before and after, they are not.
	        	if(notify && data.is_vip && (oAuth == null || !oAuth.is_vip)) {
	        		Common.clearAllCache(mContext);
	        	}
	        	oAuth = data;
				LoveCookie.makeCookieStore(oAuth);
				// Every source is detached first so that one missing from the new oauth list stays
				// unavailable; updateMethod reattaches the sources that are still listed.
				for(ISend send : this.ref.values()) {
					send.setOAuth(null);
		        }
				updateMethod();
				SharedPreferences spConfig = mContext.getSharedPreferences(CONFIG_FILE, 0);
				SharedPreferences.Editor edit = spConfig.edit();
				// The raw response text is stored, not a re-serialised object, so refresh() parses
				// exactly what the server sent.
				edit.putString(CONFIG_KEY, json);
				edit.apply();
	        } else if(data.user_id == -1) {
	        	this.logout();
	        }
		} else {
			this.logout();
		}
        // Also reached after logout(), which has already notified, so that path notifies twice.
        notifyOAuthEvent();
	}
	
	// Builds one SendMethod for each share entry of each oauth source known in ref. Leaves methods
	// empty when the user has no oauth list.
	private void updateMethod() {
        this.methods.clear();
        if(this.available() && this.oAuth.oauth != null) {
	        for(UserOAuth auth : this.oAuth.oauth) {
	        	// Sources the client has not registered are skipped without error.
	        	if(this.ref.containsKey(auth.source)) {
	        		try {
	        			ISend send = this.ref.get(auth.source);
	                    // From here on, this source's available() depends on this auth's token and
	                    // openid.
	                    send.setOAuth(auth);
	    				for(UserShare share : auth.share) {
	    					// the server names the send method to call on the source
			                Method meth = send.getClass().getMethod(share.call, String.class, String.class, String.class);
			                SendMethod method = new SendMethod();
			                method.key = auth.source;
			                method.source = send;
			                method.method = meth;
			                method.id = share.id;
			                method.name = share.name;
			                method.token = auth.oauth_url;
			                methods.add(method);
	    				}
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					}
	            }
	        }
        }
	}
	
	public UserData oAuth() {
		return oAuth;
	}

    // Returns the first method matching both key and id, or null. It does not check available(),
    // and logout() leaves methods unchanged, so entries from the last update can still be found.
    public SendMethod getMethod(String key, int id) {
		for(SendMethod sm : methods) {
			if(sm.key.equals(key) && sm.id == id) {
				return sm;
			}
		}
		return null;
	}

    // When the menu would be empty, it shares through a local app without a dialog and returns
    // null; otherwise it appends the local-app entry last and returns the dialog it shows.
    public AlertDialog share(final Activity act, final String file, final String title, final String summary, final String url, final String pic, final String thumb) {
        if(act == null) return null;
        MobclickAgent.onEvent(act, "159");
        final ArrayList<String> menus = new ArrayList<String>();
        // Method names go first so that the tapped index below can index methods directly.
        if(available() && methods.size() > 0) for(SendMethod method : methods) {
            menus.add(method.name);
        }
        if(Common.testWeixin(act)) {
            menus.add("微信朋友圈");
            menus.add("微信好友");
        }
        if(QQSdk.supportQQSdk()) {
        	menus.add("分享到QQ");
        }
        if(menus.size() == 0) {
        	Common.shareByLocalApp(act, new File(file), summary);
        } else {
        	menus.add("本机应用分享");
	        // The array is sized to the list, so toArray fills and returns this same array, which
	        // the click handler reads.
	        final String[] strs = new String[menus.size()];
	        AlertDialog alert = Common.alert(act).setItems(menus.toArray(strs), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	// Fixed labels are checked first, so a server method whose name equals one of
	            	// them runs the fixed action instead of its own.
	            	if(strs[which].equalsIgnoreCase("微信朋友圈")) {
	            		SendToWXActivity.share(act, url, file, title, summary, true);
	            	} else if(strs[which].equalsIgnoreCase("微信好友")) {
	            		SendToWXActivity.share(act, url, file, title, summary, false);
	            	} else if(strs[which].equalsIgnoreCase("本机应用分享")) {
	                    Common.shareByLocalApp(act, new File(file), summary);
	            	} else if(strs[which].equalsIgnoreCase("分享到QQ")) {
	            		new QQSdk().shareToQQ(act, title, pic, url, summary);
	                } else {
					// Only reached for labels that are not fixed; e.g. with two methods, 0 and 1
					// open ShareActivity for that method, and the check keeps get() inside the
					// list.
					if(which < methods.size()) {
						final SendMethod method = methods.get(which);
						Intent intent = new Intent(act, ShareActivity.class);
						intent.putExtra("method.key", method.key);
						intent.putExtra("method.id", method.id);
						intent.putExtra("share.url", url);
						intent.putExtra("share.pic", pic);
						intent.putExtra("share.thumb", thumb);
						intent.putExtra("share.summary", summary);
						act.startActivity(intent);
					}
	            	}
	            }
	        }).create();
	        alert.show();
	        return alert;
		}
        return null;
    }

    // The menu is laid out as in the file variant, but actions go through Wallpaper.saveAndSetup
    // with code 8 for the local entry and the no-menu case, 9 for the moments label and 10 for the
    // friends label.
    public void share(final Activity act, final Api2Item item) {
        if(act != null) MobclickAgent.onEvent(act, "159");
        final ArrayList<String> menus = new ArrayList<String>();
        if(available() && methods.size() > 0) for(SendMethod method : methods) {
            menus.add(method.name);
        }
        if(Common.testWeixin(act)) {
            menus.add("微信朋友圈");
            menus.add("微信好友");
        }
        if(QQSdk.supportQQSdk()) {
        	menus.add("分享到QQ");
        }
        if(menus.size() == 0) {
            Wallpaper.Create(act).saveAndSetup(item, 8, null);
        } else {
        	menus.add("本机应用分享");
	        final String[] strs = new String[menus.size()];
	        Common.alert(act).setItems(menus.toArray(strs), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	if(strs[which].equalsIgnoreCase("微信朋友圈")) {
	            		Wallpaper.Create(act).saveAndSetup(item, 9, null);
	            	} else if(strs[which].equalsIgnoreCase("微信好友")) {
	            		Wallpaper.Create(act).saveAndSetup(item, 10, null);
	            	} else if(strs[which].equalsIgnoreCase("本机应用分享")) {
	                    Wallpaper.Create(act).saveAndSetup(item, 8, null);
	            	} else if(strs[which].equalsIgnoreCase("分享到QQ")) {
	            		new QQSdk().shareToQQ(act, item);
	                } else {
						if(which < methods.size()) {
							final SendMethod method = methods.get(which);
							// Without share data but with a detail URL, it first fetches the
							// detail under a wait dialog; with share data, it opens at once; with
							// neither, the tap does nothing.
							if(item.share == null && item.detail != null) {
								final MessageDialog msg = MessageDialog.makeWaitDialog(act, null);
					            msg.show();
					            HttpEx.requestAsync(act, item.detail, true, new Http.OnCompleteRequest() {
					                @Override
					                public void onComplete(String url, String html) {
					                    msg.cancel();
					                    Api2Item detail = JsonEx.parse(html, Api2Item.class);
					                    if(detail != null) {
					                    	// The copied fields stay on item, so a later tap takes
					                    	// the direct branch without fetching again.
					                    	item.share = detail.share;
					                        item.number = detail.number;
					                        item.user = detail.user;
					                        item.key = detail.key;
					                        item.group_id = detail.group_id;
											if(act != null) {
												Intent intent = new Intent(act, ShareActivity.class);
												intent.putExtra("method.key", method.key);
												intent.putExtra("method.id", method.id);
												intent.putExtra("share.url", item.share.url);
												intent.putExtra("share.pic", item.share.pic);
												intent.putExtra("share.api", item.share.api);
												intent.putExtra("share.thumb", item.image.small);
												act.startActivity(intent);
											}
					                    } else {
					                        Common.showMessage(act, R.string.share_getinfo_failed);
					                    }
					                }
					            });
							} else if(act != null && item.share != null) {
		                		Intent intent = new Intent(act, ShareActivity.class);
								intent.putExtra("method.key", method.key);
								intent.putExtra("method.id", method.id);
								intent.putExtra("share.url", item.share.url);
								intent.putExtra("share.pic", item.share.pic);
								intent.putExtra("share.api", item.share.api);
								intent.putExtra("share.thumb", item.image.small);
		                		act.startActivity(intent);
							}
		                }
	            	}
	            }
	        }).create().show();
		}
    }

    // Only checks that a user is held; per-source tokens are checked by ISend.available.
    public boolean available() {
		return this.oAuth != null;
	}
	
	public boolean isVip() {
		return this.available() && this.oAuth.is_vip;
	}

	// Posts to the remove URL when item.fav() is true and to the create URL otherwise. It skips
	// the call when logged out, when the item has no user block, or while a request for the same
	// item is pending.
	public void fav(final Api2Item item, final OAuthListener listener, final Object... objects) {
		if(available() && item.user != null && !favQueue.contains(item)) {
			MobclickAgent.onEvent(LoveApplication.current(), "160");
			// Added before the post so a second tap before the reply is dropped; it is removed at
			// the end of the callback on every outcome.
			favQueue.add(item);
			TreeMap<String, String> params = new TreeMap<String, String>();
	        params.put("user_id", String.valueOf(this.oAuth.user_id));
	        params.put("group_id", String.valueOf(item.group_id));
	        String fav = item.user.love.create;
	        if(item.fav()) {
	        	fav = item.user.love.remove;
	        }
			HttpEx.postAsync(fav, params, new Http.OnPostComplete() {
				public void onComplete(String html, Object... objects) {
					Api2Result result = JsonEx.parse(html, Api2Result.class);
					if(result != null) {
						if(result.state > 0) {
							// Local status is flipped rather than set, and the loved count is
							// replaced by the server's count as a string, creating counts if
							// needed.
							item.user.love.status = !item.user.love.status;
							if(item.counts == null) {
								item.counts = new Api2Counts();
							}
							item.counts.loved = String.valueOf(result.count);
							if(item.user.love.status) {
								Common.showMessage("收藏成功");
							} else {
								Common.showMessage("取消成功");
							}
						} else {
							if(result.info != null) {
								Common.showMessage(result.info);
							} else {
								Common.showMessage("操作失败");
							}
						}
					} else {
						Common.showMessage("操作失败");
					}
					if(listener != null)  {
						// 4097 is sent with success meaning a parsed reply whose state is above
						// zero, so an unparsable reply counts as failure.
						listener.OnAuthComplete(4097, result != null && result.state > 0, objects);
					}
					favQueue.remove(item);
				}
			}, objects);
		}
	}

	// Returns true when logged in. Otherwise it shows a prompt whose confirm starts login with the
	// same code, and returns false at once without waiting for the answer.
	public boolean loginAsk(final Activity activity, final int code, String source) {
		boolean sign = true;
    	if(!this.available()) {
    		Common.alert(activity)
    		.setTitle(R.string.menu_str_login)
    		.setMessage(activity.getString(R.string.settings_source_oauth, source))
    		.setPositiveButton(R.string.menu_str_login, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialogInterface, int i) {
    				login(activity, code, null);
    			}
    		}).setNegativeButton(R.string.cancel, null)
    		.create().show();
    		sign = false;
		}
    	return sign;
    }

	// True only when logged in and VIP; otherwise it returns false after prompting either for
	// login or for VipActivity, and both prompts use the same message text.
	public boolean loginVipAsk(final Activity activity, final int code, String source) {
		boolean sign = true;
    	if(!this.available()) {
    		Common.alert(activity)
    		.setTitle(R.string.menu_str_login)
    		.setMessage(activity.getString(R.string.settings_source_oauth_vip, source))
    		.setPositiveButton(R.string.menu_str_login, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialogInterface, int i) {
    				login(activity, code, null);
    			}
    		}).setNegativeButton(R.string.cancel, null)
    		.create().show();
    		sign = false;
		} else if(!this.isVip()) {
            Common.alert(activity)
                    .setTitle(R.string.str_vip_check)
                    .setMessage(activity.getString(R.string.settings_source_oauth_vip, source))
                    .setPositiveButton(R.string.str_vip_check, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            goVip(activity);
                        }
                    }).setNegativeButton(R.string.cancel, null)
                    .create().show();
            sign = false;
        }
    	return sign;
    }

    public void goVip(Context activity) {
		Intent intent = new Intent(activity, VipActivity.class);
		activity.startActivity(intent);
    }
    
	public void login(Activity activity, int code) {
		login(activity, code, null);
	}

	// The caller's code is both the request code and the requestCode extra; navigate is added only
	// when given, as register() does with the index register URL.
	public void login(Activity activity, int code, String navigate) {
		Intent intent = new Intent(activity, OAuthActivity.class);
		intent.putExtra("requestCode", code);
        if(navigate != null) {
            intent.putExtra("navigate", navigate);
        }
		activity.startActivityForResult(intent, code);
	}
	
	// Does nothing until the index is loaded.
	public void register(Activity activity, int code) {
		if(LoveApplication.current().api2Index != null) {
			login(activity, code, LoveApplication.current().api2Index.user.register);
		}
	}
	
	// Clears the user, cookies, each source's auth and the saved JSON, then notifies; methods is
	// left as it is, and the share menus hide it through available().
	public void logout() {
		oAuth = null;
		LoveCookie.clearCookies();
		for(ISend send : this.ref.values()) {
			send.setOAuth(null);
        }
		SharedPreferences spConfig = mContext.getSharedPreferences(CONFIG_FILE, 0);
		SharedPreferences.Editor edit = spConfig.edit();
		edit.remove(CONFIG_KEY);
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a refresh() right after sees the removal.
		edit.apply();
		
		notifyOAuthEvent();
	}
	
	public interface OnOAuthEventListener extends EventListener {
		public void onRefresh();
	}
	
	// go() passes file, title, summary, url, pic and thumb to the file-based share(); setUrl and
	// getUrl are only stored, copied and parcelled here.
	public static class Build implements Parcelable {
		private String file;
		private String title;
		private String summary;
		private String url;
		private String pic;
		private String thumb;
		private String setUrl;
		private String getUrl;
		
		public static Build create() {
			return new Build();
		}

		/**
		 * pic and thumb both use share.pic when share data exists, otherwise image.small; the url
		 * puts data.number in the puzzle page path, e.g. 123 gives .../puzzle/123/.
		 */
		public static Build create(Api2Item data) {
			return new Build()
				.pic(data.share != null ? data.share.pic : data.image.small)
				.thumb(data.share != null ? data.share.pic : data.image.small)
				.url(String.format("http://m.wallpaper.example/puzzle/%1$s/", data.number))
				.summary("来和我一起玩#拼图游戏#吧，下载#爱壁纸#客户端http://m.wallpaper.example/app 玩拼图赢大奖。");
		}
		
		/**
		 * The prize image is used for both pic and thumb, and the prize name is placed before the
		 * fixed summary text.
		 */
		public static Build create(Api2GamePrizeItem data) {
			return new Build()
				.pic(data.puzzle)
				.thumb(data.puzzle)
				.url(String.format("http://m.wallpaper.example/puzzle/%1$s/", data.number))
				.summary(String.format("%1$s，来和我一起玩#拼图游戏#吧，下载#爱壁纸#客户端http://m.wallpaper.example/app 玩拼图赢大奖。", data.name));
		}
		
		public String getUrl() {
			return getUrl;
		}

		/**
		 * The no-argument forms read and the one-argument forms write: setUrl() returns the stored
		 * set URL, and getUrl(String) stores the get URL.
		 */
		public String setUrl() {
			return setUrl;
		}

		public Build getUrl(String url) {
			getUrl = url;
			return this;
		}
		
		public Build setUrl(String url) {
			setUrl = url;
			return this;
		}
		
		/**
		 * true takes the puzzle's own score URLs and false the event ones; each value is copied
		 * only when it has content, so an empty one keeps the earlier value, and a missing index,
		 * game or puzzle changes nothing.
		 */
		public Build practise(boolean sign) {
			Api2Index index = LoveApplication.current().api2Index;
			if(index != null && index.game != null && index.game.puzzle != null) {
				if(sign) {
					if(Common.stringHasContent(index.game.puzzle.get_score)) {
						getUrl = index.game.puzzle.get_score;
					}
					if(Common.stringHasContent(index.game.puzzle.set_score)) {
						setUrl = index.game.puzzle.set_score;
					}
				} else {
					if(Common.stringHasContent(index.game.puzzle.event.get_score)) {
						getUrl = index.game.puzzle.event.get_score;
					}
					if(Common.stringHasContent(index.game.puzzle.event.set_score)) {
						setUrl = index.game.puzzle.event.set_score;
					}
				}
			}
			return this;
		}
		
		/**
		 * Goes through the shared OAuth instance and returns null when no dialog was shown.
		 */
		public AlertDialog go(Activity act) {
			return OAuth.current().share(act, file, title, summary, url, pic, thumb);
		}

		public Build file(String file) {
			this.file = file;
			return this;
		}

		public Build title(String title) {
			this.title = title;
			return this;
		}

		public Build summary(String summary) {
			this.summary = summary;
			return this;
		}

		public Build url(String url) {
			this.url = url;
			return this;
		}

		public Build pic(String pic) {
			this.pic = pic;
			return this;
		}

		public Build thumb(String thumb) {
			this.thumb = thumb;
			return this;
		}

		public String file() {
			return file;
		}

		public String title() {
			return title;
		}

		public String summary() {
			return summary;
		}

		public String url() {
			return url;
		}

		public String pic() {
			return pic;
		}

		public String thumb() {
			return thumb;
		}
		
		/**
		 * Builds a new instance field by field, so it relies on neither Object.clone nor
		 * Cloneable.
		 */
		@Override
		public Build clone() {
			return Build.create()
				.file(file)
				.title(title)
				.summary(summary)
				.url(url)
				.pic(pic)
				.thumb(thumb)
				.setUrl(setUrl)
				.getUrl(getUrl);
		}

		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(file);
			dest.writeString(title);
			dest.writeString(summary);
			dest.writeString(url);
			dest.writeString(pic);
			dest.writeString(thumb);
			dest.writeString(setUrl);
			dest.writeString(getUrl);
		}

		public static final Parcelable.Creator<Build> CREATOR = new Parcelable.Creator<Build>() {
			@Override
			public Build createFromParcel(Parcel in) {
				// The chained calls run in order, so each readString is read in the same order the
				// fields were written.
				return Build.create()
						.file(in.readString())
						.title(in.readString())
						.summary(in.readString())
						.url(in.readString())
						.pic(in.readString())
						.thumb(in.readString())
						.setUrl(in.readString())
						.getUrl(in.readString());
			}
	
			@Override
			public Build[] newArray(int size) {
				return new Build[size];
			}
		};
	}
}
