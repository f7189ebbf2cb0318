package com.nordebex.wallpaper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nordebex.wallpaper.activity.FavsActivity;
import com.nordebex.wallpaper.activity.FeedingActivity;
import com.nordebex.wallpaper.activity.MainActivity;
import com.nordebex.wallpaper.activity.PreviewInfoActivity;
import com.nordebex.wallpaper.activity.ShareActivity;
import com.nordebex.wallpaper.activity.TagActivity;
import com.nordebex.wallpaper.activity.TagingActivity;
import com.nordebex.wallpaper.activity.UploadActivity;
import com.nordebex.wallpaper.activity.UploadListActivity;
import com.nordebex.wallpaper.activity.UploadingActivity;
import com.nordebex.wallpaper.activity.UserFollowActivity;
import com.nordebex.wallpaper.activity.UserFollowTagActivity;
import com.nordebex.wallpaper.activity.UserInfoActivity;
import com.nordebex.wallpaper.activity.VipAPlanActivity;
import com.nordebex.wallpaper.activity.VipActivity;
import com.nordebex.wallpaper.activity.VipAdActivity;
import com.nordebex.wallpaper.controls.LoadMoreRecyclerView;
import com.nordebex.wallpaper.cropimage.CropImage2;
import com.nordebex.wallpaper.download.BackgroundService;
import com.nordebex.wallpaper.fragment.MainFragment;
import com.nordebex.wallpaper.fragment.MineFragment;
import com.nordebex.wallpaper.fragment.RequestImageFragment;
import com.nordebex.wallpaper.library.LoveCookie;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2Browse;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.oauth.OAuth;
import com.nordebex.wallpaper.oauth.OAuthActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account and community jobs against the stand-in server: sign-in, favourites, follows, uploads, feedback, messages, VIP, share. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	// the server keeps its state for the whole class: each test registers its own user
	@ClassRule
	public static final ExternalResource server = Host.server();

	@Test
	public void registerSignInRefreshAndSignOut() throws Exception {
		MainActivity main = Host.startMain();
		// signed out, the menu header opens the sign-in page; its link leads to registration
		main.findViewById(R.id.tvName).performClick();
		OAuthActivity page = (OAuthActivity) next();
		assertTrue(web(page).endsWith("/user/login"));
		submit(page, "注册新用户", "name=阿明&password=secret1");
		returnResult(main, page);
		assertTrue(Host.content(main) instanceof MineFragment);
		Host.assertShows(main, "阿明");
		int id = OAuth.current().oAuth().user_id;
		assertTrue(id > 0);
		// the session cookie of the page reaches the app's HTTP client
		assertTrue(LoveCookie.cookieStore().getCookies().get(0).getName().equals("sid"));

		// refresh: the server knows the session and gives the same user
		OAuth.current().initFromUrl();
		Host.settle(main);
		assertEquals(id, OAuth.current().oAuth().user_id);

		// a new face from the gallery goes to the server; the refreshed user shows it
		Host.content(main).getView().findViewById(R.id.btFace).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, 1, 1);
		Intent chooser = started(main, i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
		Uri out = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File face = new File(out.getPath());
		face.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "jpg", face);
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
		Host.settle(main);
		assertEquals("头像更换成功。", ShadowToast.getTextOfLatestToast());
		assertTrue(OAuth.current().oAuth().face.endsWith("/face/" + id + ".jpg"));
		assertTrue(Host.http(OAuth.current().oAuth().face, null).length() > 0);

		// sign out from the profile's menu
		shadowOf(main).clickMenuItem(0x2002);
		Host.settle(main);
		assertFalse(OAuth.current().available());
		assertNull(LoveCookie.cookieStore());
		assertTrue(Host.content(main) instanceof MainFragment);

		// sign in again with the name and password; a wrong password keeps the page open
		main.findViewById(R.id.tvName).performClick();
		page = (OAuthActivity) next();
		submit(page, null, "name=阿明&password=wrong");
		assertFalse(page.isFinishing());
		submit(page, null, "name=阿明&password=secret1");
		returnResult(main, page);
		assertEquals(id, OAuth.current().oAuth().user_id);
	}

	@Test
	public void updateRulesVipGatesUnpaidPurchaseAndLicenceRefusal() throws Exception {
		MainActivity main = Host.startMain();
		// signed out, a VIP feature asks for sign-in first
		assertFalse(OAuth.current().loginVipAsk(main, 1, "私有库"));
		Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(next() instanceof OAuthActivity);
		MineFragment mine = signIn(main, "小红");
		int id = OAuth.current().oAuth().user_id;

		// a signed-in user without VIP is offered the VIP page for the private library
		mine.getView().findViewById(R.id.btPrivate).performClick();
		Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Activity vip = next();
		assertTrue(vip instanceof VipActivity);
		// the intro slider opens once, the goods come from the server
		assertTrue(next() instanceof VipAdActivity);
		Host.settle(vip);
		ListView goods = (ListView) vip.findViewById(R.id.list1);
		assertEquals(2, goods.getAdapter().getCount());
		Host.assertShows(vip, "会员一个月");
		// a goods row's payment page answers unpaid: the user stays without VIP
		goods.performItemClick(goods.getAdapter().getView(0, null, goods), 0, 0);
		OAuthActivity page = (OAuthActivity) next();
		assertTrue(web(page).contains("/pay?goods="));
		submit(page, null, "pay=1");
		returnResult(vip, page);
		assertTrue(OAuth.current().available());
		assertFalse(OAuth.current().isVip());
		assertEquals(View.GONE, vip.findViewById(R.id.check1).getVisibility());
		Host.start(new Intent(main, VipActivity.class));
		assertNull("the slider shows once", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// the licence check refuses and leads to the VIP page
		Activity plan = Host.start(new Intent(main, VipAPlanActivity.class));
		Activity front = Host.run(plan, 3000, a -> a instanceof VipActivity);
		assertTrue(plan.isFinishing());
		assertTrue(front instanceof VipActivity);
		assertFalse(OAuth.current().isVip());

		// OAuth.update: user_id 0 keeps the user, a positive one is saved, -1 or an unreadable answer signs out
		page = (OAuthActivity) Host.start(new Intent(main, OAuthActivity.class));
		page.login("{\"user_id\":0}");
		Host.run(page, 1000, a -> false);
		assertEquals(id, OAuth.current().oAuth().user_id);
		String saved = main.getSharedPreferences("oauth.config", 0).getString("oauth", null);
		assertTrue(saved.contains("\"user_id\":" + id));
		page.login("{\"user_id\":-1}");
		Host.run(page, 1000, a -> false);
		assertFalse(OAuth.current().available());
		assertNull(main.getSharedPreferences("oauth.config", 0).getString("oauth", null));
		page.login(saved);
		Host.run(page, 1000, a -> false);
		assertEquals(id, OAuth.current().oAuth().user_id);
		page.login("<html>");
		Host.run(page, 1000, a -> false);
		assertFalse(OAuth.current().available());

		// only a test makes a user paid: then the gate opens the private library
		page.login(saved.replace("\"is_vip\":false", "\"is_vip\":true"));
		Host.run(page, 1000, a -> false);
		assertTrue(OAuth.current().isVip());
		assertTrue(OAuth.current().loginVipAsk(main, 1, "私有库"));
	}

	@Test
	public void favouriteAndShareFromTheDetailPage() throws Exception {
		// the device's storage holds the downloaded pictures
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = Host.startMain();
		MineFragment mine = signIn(main, "小刚");
		PreviewInfoActivity preview = Host.openDetail(main);
		String key = preview.currentItem().key;

		// the detail page's heart: favoured, then no longer, then again
		for (String told : new String[] { "收藏成功", "取消成功", "收藏成功" }) {
			preview.findViewById(R.id.btFav).performClick();
			Host.settle(preview);
			assertEquals(told, ShadowToast.getTextOfLatestToast());
		}
		// the home feed, loaded anew, shows it favoured
		assertTrue(Host.openDetail(Host.startMain()).currentItem().fav());

		// the profile counts it and its favourites list shows it
		Host.clickMenu(main, R.string.menu_mine);
		Host.assertShows(main, "1/500");
		Host.content(main).getView().findViewById(R.id.btFavs).performClick();
		Activity favs = Host.settle(main, FavsActivity.class, 10000);
		List<Api2Item> faved = ReflectionHelpers.getField(favs, "mData");
		assertEquals(1, faved.size());
		assertEquals(key, faved.get(0).key);
		// sync: what is not on the device yet goes to the background download
		shadowOf(favs).clickMenuItem(4098);
		Host.settle(favs);
		Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BackgroundService.class.getName(), download.getComponent().getClassName());
		assertTrue(download.getStringExtra("data").contains("original"));
		// saved (btDown), it is the user's download: counted, listed in 我的下载, deleted there by a long press
		preview.findViewById(R.id.btDown).performClick();
		Host.settle(preview, preview.getClass(), 10000);
		Host.clickMenu(main, R.string.menu_home);
		Host.clickMenu(main, R.string.menu_mine);
		assertEquals("1", ((TextView) Host.content(main).getView().findViewById(R.id.tvDowns)).getText().toString());
		Host.content(main).getView().findViewById(R.id.btDownload).performClick();
		Activity downs = Host.settle(main, TagActivity.class, 10000);
		List<Api2Item> downloaded = ReflectionHelpers.getField(downs, "mData");
		assertEquals(key, downloaded.get(0).key);
		ViewGroup grid = Host.find(downs, LoadMoreRecyclerView.class);
		for (int i = 0; i < grid.getChildCount(); i++) if (grid.getChildAt(i).getTag() instanceof Integer) grid.getChildAt(i).performLongClick();
		Host.clickItem(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).indexOf("删除历史记录"));
		Host.settle(downs);
		assertTrue(downloaded.isEmpty());

		// share: the user's sources, then the local apps
		ListView items = shareMenu(preview);
		assertEquals("新浪微博", items.getAdapter().getItem(0));
		assertEquals("本机应用分享", items.getAdapter().getItem(items.getAdapter().getCount() - 1));
		items.performItemClick(null, items.getAdapter().getCount() - 1, 0);
		Intent chooser = started(preview, i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		// with QQ on the device, the menu offers it and hands QQ the wallpaper's link
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
		items = shareMenu(preview);
		assertEquals("分享到QQ", items.getAdapter().getItem(items.getAdapter().getCount() - 2));
		items.performItemClick(null, items.getAdapter().getCount() - 2, 0);
		Intent toQQ = started(preview, i -> Intent.ACTION_SEND.equals(i.getAction()));
		assertEquals("com.tencent.mobileqq", toQQ.getPackage());
		assertTrue(toQQ.getStringExtra(Intent.EXTRA_TEXT).contains("/wallpaper/"));

		// a source the user has not bound yet: its sign-in page first
		items = shareMenu(preview);
		items.performItemClick(null, 0, 0);
		Activity share = next();
		assertTrue(share instanceof ShareActivity);
		// a weibo post holds 140 characters, the link takes 11
		assertEquals("129", ((TextView) share.findViewById(R.id.text2)).getText().toString());
		share.findViewById(R.id.button1).performClick();
		OAuthActivity page = (OAuthActivity) next();
		assertTrue(web(page).endsWith("/oauth/weibo"));
		submit(page, null, "allow=1");
		returnResult(share, page);
		assertTrue(OAuth.current().get("weibo").available());
		// too long a post is refused; the bound source takes the next, and the server counts it
		((TextView) share.findViewById(R.id.text1)).setText("字".repeat(130));
		share.findViewById(R.id.button1).performClick();
		assertEquals("内容不能超过129字", ShadowToast.getTextOfLatestToast());
		Api2Item shared = preview.currentItem();
		int shares = Integer.parseInt(shared.counts.share);
		((TextView) share.findViewById(R.id.text1)).setText("好看");
		share.findViewById(R.id.button1).performClick();
		Host.run(share, 5000, Activity::isFinishing);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		Host.clickMenu(main, R.string.menu_home);
		Host.clickMenu(main, R.string.menu_mine);
		assertEquals("1", ((TextView) Host.content(main).getView().findViewById(R.id.tvShares)).getText().toString());
		assertEquals(String.valueOf(shares + 1), JsonEx.parseUrl(shared.detail, Api2Item.class).counts.share);

		// a toggle while the last is on its way is ignored; signed out, nothing is sent
		Api2Item item = preview.currentItem();
		int[] answers = { 0 };
		OAuth.current().fav(item, (code, ok, o) -> answers[0]++);
		OAuth.current().fav(item, (code, ok, o) -> answers[0]++);
		Host.settle(preview);
		assertEquals(1, answers[0]);
		assertFalse(item.fav());
		OAuth.current().logout();
		OAuth.current().fav(item, (code, ok, o) -> answers[0]++);
		Host.settle(preview, preview.getClass(), 3000);
		assertEquals(1, answers[0]);
	}

	@Test
	public void tagAnImageFollowTheTagAndSeeItInTheProfile() throws Exception {
		MainActivity main = Host.startMain();
		signIn(main, "小李");
		PreviewInfoActivity preview = Host.openDetail(main);
		// add a tag of one's own to the image
		preview.findViewById(R.id.button1).performClick();
		Activity taging = Host.settle(preview, TagingActivity.class, 5000);
		((TextView) taging.findViewById(R.id.etTaging)).setText("清新");
		taging.findViewById(R.id.btCreate).performClick();
		Host.settle(taging);
		assertEquals(taging.getString(R.string.taging_succeeded), ShadowToast.getTextOfLatestToast());
		// the same word again is refused; the page opened anew shows it
		((TextView) taging.findViewById(R.id.etTaging)).setText("清新");
		taging.findViewById(R.id.btCreate).performClick();
		Host.settle(taging);
		assertEquals("已有此标签", ShadowToast.getTextOfLatestToast());
		taging = Host.start(taging.getIntent());
		Host.settle(taging);
		Host.assertShows(taging, "清新");

		// a tag of the image opens its list, which the user follows
		View shown = Host.find(preview, ViewPager.class).findViewWithTag(preview.currentItem());
		TextView tagLine = (TextView) shown.findViewById(R.id.tags);
		Spanned text = (Spanned) tagLine.getText();
		ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
		String tag = text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
		link.onClick(tagLine);
		Activity list = Host.settle(preview, TagActivity.class, 10000);
		shadowOf(list).clickMenuItem(1);
		Host.settle(list);
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());

		// the profile's followed tags show it
		Host.clickMenu(main, R.string.menu_mine);
		Host.content(main).getView().findViewById(R.id.btFollowTag).performClick();
		Activity tags = Host.settle(main, UserFollowTagActivity.class, 10000);
		Host.assertShows(tags, tag);
		// unfollowing takes it away
		shadowOf(list).clickMenuItem(1);
		Host.settle(list);
		assertEquals("取消关注成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadAPictureToANewAlbumAndFollowTheUploader() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = Host.startMain();
		signIn(main, "小周");
		Host.content(main).getView().findViewById(R.id.btUpload).performClick();
		Activity albums = Host.settle(main, UploadActivity.class, 10000);
		// the list's header creates an album
		ListView list = Host.find(albums, ListView.class);
		list.performItemClick(null, 0, -1);
		AlertDialog create = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((TextView) shadowOf(create).getView()).setText("旅行");
		Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Host.settle(albums);
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());
		Host.assertShows(albums, "旅行");

		// the album's page; add a picture from the gallery
		list.performItemClick(null, 1, 0);
		Activity album = Host.settle(albums, UploadListActivity.class, 10000);
		File picture = picture(1080, 1920);
		pick(album, picture);
		Activity uploading = next();
		assertTrue(uploading instanceof UploadingActivity);
		((TextView) uploading.findViewById(R.id.text2)).setText("海边");
		uploading.findViewById(R.id.button1).performClick();
		returnResult(album, uploading);
		assertEquals("上传成功.", ShadowToast.getTextOfLatestToast());
		List<Api2Item> uploaded = ReflectionHelpers.getField(album, "mData");
		assertEquals(1, uploaded.size());
		assertEquals("旅行 海边", uploaded.get(0).tags[0].name + " " + uploaded.get(0).tags[1].name);
		assertEquals("小周", uploaded.get(0).author.name);
		// 网友分享 lists the upload; 我的分享 only what this user shared: nothing yet
		Activity shared = Host.start(new Intent(main, TagActivity.class).putExtra("url", LoveApplication.current().api2Index.getBrowse("user_share").api));
		Host.settle(shared, TagActivity.class, 10000);
		assertEquals(uploaded.get(0).key, ((List<Api2Item>) ReflectionHelpers.getField(shared, "mData")).get(0).key);
		Host.content(main).getView().findViewById(R.id.btShare).performClick();
		shared = Host.settle(main, TagActivity.class, 10000);
		assertTrue(((List<Api2Item>) ReflectionHelpers.getField(shared, "mData")).isEmpty());

		// the same picture again: the server already has it
		pick(album, picture);
		uploading = next();
		uploading.findViewById(R.id.button1).performClick();
		Host.settle(uploading);
		assertEquals("这张图片已经上传过了", ShadowToast.getTextOfLatestToast());
		// a larger picture of no allowed size goes to the crop screen; a smaller one is refused
		pick(album, picture(1200, 2000));
		assertEquals(CropImage2.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		pick(album, picture(500, 500));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("图片尺寸不符合要求", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// another user finds the uploader in the ranking, opens the profile and follows
		album.finish();
		albums.finish();
		shadowOf(main).clickMenuItem(0x2002);
		Host.settle(main);
		signIn(main, "小孙");
		Api2Browse ranking = LoveApplication.current().api2Index.getBrowse("user_upload_ranking");
		Activity uploaders = Host.start(new Intent(main, UserFollowActivity.class).putExtra("url", ranking.api).putExtra("name", ranking.name));
		Host.settle(uploaders);
		GridView people = Host.find(uploaders, GridView.class);
		assertEquals(1, people.getAdapter().getCount());
		people.performItemClick(null, 0, 0);
		Activity profile = Host.settle(uploaders, UserInfoActivity.class, 10000);
		Host.assertShows(profile, "小周");
		profile.findViewById(R.id.btFollow).performClick();
		Host.settle(profile);
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		Host.content(main).getView().findViewById(R.id.btFollowUser).performClick();
		Activity following = Host.settle(profile, UserFollowActivity.class, 10000);
		Host.assertShows(following, "小周");
	}

	@Test
	public void feedbackGetsAReplyThread() throws Exception {
		MainActivity main = Host.startMain();
		signIn(main, "小王");
		Host.clickMenu(main, R.string.menu_feedback);
		Host.content(main).getView().findViewById(R.id.text1).performClick();
		Activity feeding = next();
		assertTrue(feeding instanceof FeedingActivity);
		// a blank text passes the screen's own check, but the server refuses it: the screen stays and offers a retry
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) feeding.findViewById(R.id.editText1)).setText("  ");
		shadowOf(feeding).clickMenuItem(8193);
		Host.run(feeding, 5000, a -> a.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != before);
		assertFalse(feeding.isFinishing());
		((TextView) feeding.findViewById(R.id.editText1)).setText("希望多一些夜景壁纸");
		Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		returnResult(main, feeding);

		// the thread is listed with a new reply, and the menu shows the mark
		ListView threads = Host.find(Host.content(main).getView(), ListView.class);
		assertEquals(1, threads.getAdapter().getCount());
		assertEquals("1", ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.mark)).getText().toString());
		threads.performItemClick(threads.getAdapter().getView(0, null, threads), 0, 0);
		Activity chat = next();
		Host.settle(chat);
		Host.assertShows(chat, "已收到您的反馈「希望多一些夜景壁纸」");
		// answer in the thread
		((TextView) chat.findViewById(R.id.etContent)).setText("谢谢");
		chat.findViewById(R.id.btCreate).performClick();
		Host.settle(chat);
		assertEquals("成功", ShadowToast.getTextOfLatestToast());
		assertEquals(3, ((ListView) chat.findViewById(R.id.listView1)).getAdapter().getCount());
		// back on the list the reply has been read
		chat.finish();
		returnResult(main, chat);
		assertEquals(View.GONE, main.getSupportActionBar().getCustomView().findViewById(R.id.mark).getVisibility());
	}

	@Test
	public void requestBoardThreadAndSupport() throws Exception {
		MainActivity main = Host.startMain();
		signIn(main, "小陈");
		Host.clickMenu(main, R.string.menu_feedback);
		Host.content(main).getView().findViewById(R.id.linear3).performClick();
		Host.settle(main);
		View board = Host.content(main).getView();
		assertTrue(Host.content(main) instanceof RequestImageFragment);
		// the tip's link leads to the feedback page (its text holds 反馈区)
		Host.assertShows(main, "反馈区");
		((TextView) board.findViewById(R.id.etContent)).setText("求一张雪山日出");
		board.findViewById(R.id.btCreate).performClick();
		Host.settle(main);
		ListView requests = (ListView) board.findViewById(R.id.listView1);
		assertEquals(1, requests.getAdapter().getCount());
		Host.assertShows(main, "求一张雪山日出");

		// the thread: support it once, reply
		requests.performItemClick(requests.getAdapter().getView(0, null, requests), 0, 0);
		Activity thread = next();
		Host.settle(thread);
		shadowOf(thread).clickMenuItem(0x1002);
		Host.settle(thread);
		shadowOf(thread).clickMenuItem(0x1002);
		Host.settle(thread);
		assertEquals("已经支持过了", ShadowToast.getTextOfLatestToast());
		((TextView) thread.findViewById(R.id.etContent)).setText("我也想要");
		thread.findViewById(R.id.btCreate).performClick();
		Host.settle(thread);
		shadowOf(thread).clickMenuItem(0x1001);
		Host.settle(thread);
		Host.assertShows(thread, "我也想要");
	}

	@Test
	public void messagesAndTheNotificationAlarm() throws Exception {
		MainActivity main = Host.startMain();
		signIn(main, "小赵");
		// the next start fetches the signed-in user's messages: the welcome is unread
		main = Host.startMain();
		TextView mark = (TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.mark);
		assertEquals("1", mark.getText().toString());
		Host.clickMenu(main, R.string.menu_msgcenter);
		ListView messages = Host.find(Host.content(main).getView(), ListView.class);
		assertEquals(1, messages.getAdapter().getCount());
		Host.assertShows(main, "欢迎加入");
		messages.performItemClick(messages.getAdapter().getView(0, null, messages), 0, 0);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("小赵"));
		assertEquals(View.GONE, mark.getVisibility());

		// the hourly alarm fetches notifications and shows today's wallpaper
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		PendingIntent request = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (alarm.operation != null && "com.nordebex.wallpaper.notification.request".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) request = alarm.operation;
		}
		assertNotNull("notification alarm", request);
		request.send();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.run(main, 5000, a -> shadowOf(nm).size() > 0);
		assertEquals(1, shadowOf(nm).size());
		assertTrue(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString().startsWith("今日壁纸"));
		// shown once: the next alarm within the expiry shows nothing new
		request.send();
		Host.run(main, 1000, a -> false);
		assertEquals(1, shadowOf(nm).size());
	}

	// the album page's "add" menu: the gallery answers with the picture
	private static void pick(Activity album, File picture) throws Exception {
		shadowOf(album).clickMenuItem(0x2001);
		AlertDialog choose = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		choose.getListView().performItemClick(null, 1, 1);
		Intent chooser = started(album, i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(album).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// a JPEG of the given size in the device's pictures
	private static File picture(int w, int h) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + w + "x" + h + ".jpg");
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0x3366CC);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	// the detail page's share menu
	private static ListView shareMenu(Activity preview) throws Exception {
		preview.findViewById(R.id.btShare).performClick();
		Host.settle(preview);
		return ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
	}

	// waits until the app starts an activity the predicate accepts
	private static Intent started(Activity front, Predicate<Intent> p) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (i != null && p.test(i)) return i;
			Thread.sleep(50);
		}
		throw new AssertionError("not started");
	}

	// registers a new user from the menu header and returns the profile shown after
	private static MineFragment signIn(MainActivity main, String name) throws Exception {
		main.findViewById(R.id.tvName).performClick();
		OAuthActivity page = (OAuthActivity) next();
		submit(page, "注册新用户", "name=" + name + "&password=secret1");
		returnResult(main, page);
		return (MineFragment) Host.content(main);
	}

	// ---- the host's parts: started activities, results, the sign-in web page

	private static Activity next() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("an activity was started", intent);
		return Host.start(intent);
	}

	// the finished activity's result goes back to the one that started it
	private static void returnResult(Activity caller, Activity done) throws Exception {
		Host.run(done, 5000, a -> a.isFinishing());
		assertTrue(done + " finished", done.isFinishing());
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		Host.settle(caller);
	}

	private static String web(Activity page) {
		return shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	// the WebView: follows the link (if any), submits the form, runs the LoveWallpaper.login script
	private static void submit(Activity page, String link, String form) throws Exception {
		String url = web(page);
		String html = Host.http(url, null);
		if (link != null) {
			Matcher m = Pattern.compile("<a href=([^>]+)>" + link + "</a>").matcher(html);
			assertTrue(link + " on the page", m.find());
			url = new URL(new URL(url), m.group(1)).toString();
			html = Host.http(url, null);
		}
		Matcher m = Pattern.compile("action=\"([^\"]+)\"").matcher(html);
		assertTrue("form on " + url, m.find());
		html = Host.http(new URL(new URL(url), m.group(1)).toString(), form);
		m = Pattern.compile("LoveWallpaper\\.login\\((\".*\")\\)").matcher(html);
		if (m.find()) {
			OAuthActivity js = (OAuthActivity) shadowOf((WebView) page.findViewById(R.id.webView1)).getJavascriptInterface("LoveWallpaper");
			js.login(JSON.parseObject(m.group(1), String.class));
		}
		Host.run(page, 2000, a -> a.isFinishing());
	}

}
