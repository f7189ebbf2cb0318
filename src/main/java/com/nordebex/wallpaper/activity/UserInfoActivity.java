/*
 * Shows one user's profile: the face, name, VIP mark and counters, plus short previews of their
 * uploads, followed users, fans and followed tags, all from one Api2UserInfo fetched from the
 * intent's "url" extra. Each preview holds at most one row, with as many items as the grid has
 * columns. A "more" button appears only when the list is longer, and it opens the full list in
 * another activity. The fetched data lives in mInfo and is saved as JSON in the instance state, so
 * recreating the activity restores it without a fetch. The follow button posts a follow or
 * unfollow request and sets the refresh flags so that this screen and UserFollowActivity fetch
 * again on their next resume.
 */
package com.nordebex.wallpaper.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapComplete;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.ImageAdapter;
import com.nordebex.wallpaper.controls.MultipleImageAdapter;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2Fav;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.Api2List;
import com.nordebex.wallpaper.model.Api2User;
import com.nordebex.wallpaper.model.Api2UserInfo;
import com.nordebex.wallpaper.oauth.OAuth;

import java.util.Arrays;

public class UserInfoActivity extends BaseActivity implements
        JsonEx.OnJsonParsedListener<Api2UserInfo>,
            View.OnClickListener, AdapterView.OnItemClickListener {
	private Controls mCtrls;
	private ImageAdapter mUploads;
	private UserFollowTagActivity.TagAdapter mTags;
	private UserAdapter mUsers, mFans;
	static final String SAVED_DATA_KEY = "UserInfoData";
	/**
	 * These are defaults. onCreate replaces cols with Common.getColumnNums and widens the user and
	 * tag grids in landscape.
	 */
	private int cols = 2, colsUser = 4, colsTags = 3;
    public static boolean refresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        refresh = false;
		String url = getIntent().getStringExtra("url");
		if (Common.stringIsEmpty(url)) {
			finish();
		} else {
			cols = Common.getColumnNums(this);
			// In landscape the user grid goes from 4 to 6 columns and the tag grid from 3 to 4.
			// Because preview length equals the column count, each preview still fills exactly one
			// row.
			if (Common.getPixels(this).isLandscape()) {
				colsUser += 2;
				colsTags++;
			}
			setContentView(R.layout.activity_user);
			mCtrls = new Controls(this);
			mUploads = new ImageAdapter(this);
			mTags = new UserFollowTagActivity.TagAdapter(this, 1);
			mUsers = new UserAdapter(this);
			mFans = new UserAdapter(this);
			mCtrls.gvUploads.setNumColumns(cols);
			mUploads.setNumColumns(cols);
			mUsers.setCols(colsUser);
			mFans.setCols(colsUser);
			mCtrls.gvUsers.setNumColumns(colsUser);
			mCtrls.gvFans.setNumColumns(colsUser);
			mCtrls.gvTags.setNumColumns(colsTags);
			mCtrls.gvUploads.setAdapter(mUploads);
			mCtrls.gvUsers.setAdapter(mUsers);
			mCtrls.gvFans.setAdapter(mFans);
			mCtrls.gvTags.setAdapter(mTags);
            mCtrls.gvUploads.setOnItemClickListener(this);
			mCtrls.gvUsers.setOnItemClickListener(this);
			mCtrls.gvFans.setOnItemClickListener(this);
			mCtrls.gvTags.setOnItemClickListener(this);
			mCtrls.btnUploads.setOnClickListener(this);
			mCtrls.btnUsers.setOnClickListener(this);
			mCtrls.btnFans.setOnClickListener(this);
			mCtrls.btnTags.setOnClickListener(this);
			// Every section and "more" button starts hidden. setState shows only those that have
			// data.
			mCtrls.btnUploads.setVisibility(View.GONE);
			mCtrls.btnUsers.setVisibility(View.GONE);
			mCtrls.btnFans.setVisibility(View.GONE);
			mCtrls.btnTags.setVisibility(View.GONE);
			mCtrls.flUploads.setVisibility(View.GONE);
			mCtrls.flUsers.setVisibility(View.GONE);
			mCtrls.flFans.setVisibility(View.GONE);
			mCtrls.flTags.setVisibility(View.GONE);
            mCtrls.btFollow.setOnClickListener(this);
			// This is only the first guess from the "mine" extra. setState decides again by
			// comparing the logged-in user id with the profile's.
			mCtrls.btFollow.setVisibility(getIntent().getBooleanExtra("mine", false) ? View.GONE : View.VISIBLE);
			setTitle(getIntent().getStringExtra("name"));
			// Restores the profile saved by onSaveInstanceState, so a rotation redraws at once
			// instead of fetching again.
			if (savedInstanceState != null) {
				mInfo = JsonEx.parse(savedInstanceState.getString(SAVED_DATA_KEY), Api2UserInfo.class);
			}
			if (mInfo == null) {
				JsonEx.parseUrlAsync(url, Api2UserInfo.class, this);
			} else {
				setState(mInfo);
			}
			// The header background comes from the application-wide index, not from the shown
			// user, so it can load before any profile data arrives.
			BitmapTask.loadBitmap(LoveApplication.current().api2Index.user.bgimage, mCtrls.image1, Common.getMinPixels(this), false);
		}
	}

	// 请求的数据实例
	private Api2UserInfo mInfo;

	@Override
	protected void onResume() {
		// A pending refresh refetches the whole profile. The reply passes through OnJsonParsed,
		// which rebuilds every section.
		if (refresh) {
			refresh = false;
			JsonEx.parseUrlAsync(getIntent().getStringExtra("url"), Api2UserInfo.class, this);
		} else {
			// The null checks cover the case where onCreate finished early for a missing url and
			// never built the adapters.
			if (mUploads != null)
				mUploads.notifyDataSetChanged();
			if (mTags != null)
				mTags.notifyDataSetChanged();
			if (mUsers != null)
				mUsers.notifyDataSetChanged();
			if (mFans != null)
				mFans.notifyDataSetChanged();
		}
        super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btFollow:
            // Runs only once the profile has loaded and loginAsk returns true.
            if (mInfo != null && OAuth.current().loginAsk(this, 12289, "关注用户")) {
                // Any positive followed value (1 for followed, 2 for mutual, as setFollowState
                // reads it) selects the remove endpoint and the "cancel follow" message wording.
                // Zero selects the create endpoint.
                final String op = mInfo.followed > 0 ? "取消关注" : "关注";
                String url = LoveApplication.current().api2Index.user.follow.user.create;
                if (mInfo.followed > 0)
                    url = LoveApplication.current().api2Index.user.follow.user.remove;
                // The form-encoded body carries only the shown user's id.
                String post = "user_id=" + mInfo.user_id;
                setBusy(true);
                JsonEx.parseUrlByPostAsync(url, post, Api2User.Api2UserResult.class,
                        new JsonEx.OnJsonParsedListener<Api2User.Api2UserResult>() {
                            @Override
                            public void OnJsonParsed(String u, Api2User.Api2UserResult r) {
                                setBusy(false);
                                if (Common.handleApiReuslt(UserInfoActivity.this, r, op + "成功", op + "失败")) {
                                    // The server's data value becomes the new follow state, which
                                    // setFollowState turns into the button label.
                                    mInfo.followed = r.data;
                                    // Raising both flags makes the follow list and this profile
                                    // fetch fresh data on their next onResume, so the follower
                                    // counts and lists catch up.
                                    UserFollowActivity.refresh = true;
                                    UserInfoActivity.refresh = true;
                                    mCtrls.setFollowState(mInfo.followed);
                                }
                            }
                        });
            }
			break;
		case R.id.btnUploads:
			// Each "more" button opens the full list at the address given by the matching section
			// of mInfo.
			if (mInfo != null)
				startActivity(new Intent(this, TagActivity.class).putExtra(
						"url", mInfo.upload.api).putExtra("name", mInfo.name
						+ "上传的壁纸"));
			break;
		case R.id.btnUsers:
			if (mInfo != null)
				startActivity(new Intent(this, UserFollowActivity.class)
						.putExtra("url", mInfo.follow.user.api).putExtra(
								"name", mInfo.name + "关注的用户"));
			break;
		case R.id.btnFans:
			if (mInfo != null)
				startActivity(new Intent(this, UserFollowActivity.class)
						.putExtra("url", mInfo.follow.fans.api).putExtra("name",
								mInfo.name + "的粉丝"));
			break;
		case R.id.btnTags:
			if (mInfo != null)
				startActivity(new Intent(this, UserFollowTagActivity.class)
						.putExtra("url", mInfo.follow.tag.api).putExtra("name",
								mInfo.name + "关注的标签"));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The profile is stored as a JSON string under SAVED_DATA_KEY and parsed back in onCreate.
		outState.putString(SAVED_DATA_KEY, JsonEx.toJSONString(mInfo));
	}

	@Override
	public void OnJsonParsed(String url, Api2UserInfo result) {
		// A failed fetch (null) keeps whatever is already shown.
		if (result != null) {
			mInfo = result;
			setState(result);
		}
	}

	/**
	 * Rebuilds the whole screen from result. Each of the four sections follows the same steps:
	 * show the frame if its list is non-empty, refill the adapter with the first row of items, and
	 * show "more" only when items are left over.
	 */
	public void setState(Api2UserInfo result) {
		setTitle(result.name);
		BitmapTask.loadBitmap(result.face, mCtrls.ivFace, 240, false);
		mCtrls.tvName.setText(result.name);
		mCtrls.cbVip.setVisibility(result.is_vip ? View.VISIBLE : View.GONE);

        // The follow button is hidden when the logged-in user is the one shown, whatever the
        // "mine" extra said.
        if (OAuth.current().available() && OAuth.current().oAuth().user_id == result.user_id)
            mCtrls.btFollow.setVisibility(View.GONE);
        else
            mCtrls.btFollow.setVisibility(View.VISIBLE);

        mCtrls.flUploads.setVisibility((result.upload.data.length > 0) ? View.VISIBLE : View.GONE);
		mUploads.clear();
		// With cols = 2 and 5 uploads, two items are shown and "more" appears. With 2 uploads,
		// both are shown and "more" stays hidden.
		for (int i = 0; i < cols && i < result.upload.data.length; i++) {
			// The previewed items are the objects held in mInfo, so their tags are also dropped
			// from the state saved later.
			result.upload.data[i].tags = null;
			mUploads.add(result.upload.data[i]);
		}
		mUploads.notifyDataSetChanged();
		if (result.upload.data.length > cols) {
			mCtrls.btnUploads.setVisibility(View.VISIBLE);
		} else {
			mCtrls.btnUploads.setVisibility(View.GONE);
		}

        mCtrls.flUsers.setVisibility((result.follow.user.data.length > 0) ? View.VISIBLE : View.GONE);
        mUsers.clear();
		// Uses colsUser, so in landscape the preview has six users instead of four.
		for (int i = 0; i < colsUser && i < result.follow.user.data.length; i++) {
			mUsers.add(result.follow.user.data[i]);
		}
		mUsers.notifyDataSetChanged();
		if (result.follow.user.data.length > colsUser) { // 大于
			mCtrls.btnUsers.setVisibility(View.VISIBLE);
		} else {
			mCtrls.btnUsers.setVisibility(View.GONE);
		}

        mCtrls.flFans.setVisibility((result.follow.fans.data.length > 0) ? View.VISIBLE : View.GONE);
        mFans.clear();
		for (int i = 0; i < colsUser && i < result.follow.fans.data.length; i++) {
			mFans.add(result.follow.fans.data[i]);
		}
		mFans.notifyDataSetChanged();
		if (result.follow.fans.data.length > colsUser) { // 大于
			mCtrls.btnFans.setVisibility(View.VISIBLE);
		} else {
			mCtrls.btnFans.setVisibility(View.GONE);
		}

        mCtrls.flTags.setVisibility((result.follow.tag.data.length > 0) ? View.VISIBLE : View.GONE);
        mTags.clear();
		for (int i = 0; i < colsTags && i < result.follow.tag.data.length; i++) {
			mTags.add(result.follow.tag.data[i]);
		}
		mTags.notifyDataSetChanged();
		if (result.follow.tag.data.length > colsTags) { // 大于
			mCtrls.btnTags.setVisibility(View.VISIBLE);
		} else {
			mCtrls.btnTags.setVisibility(View.GONE);
		}

		// Each counter is optional, and a null one leaves its text unchanged. Favourites show as
		// count/limit, and a limit of zero or less shows "无限". For example, count 3 with limit 50
		// shows "3/50".
		Api2Fav fav = result.counter.loved;
		if (fav != null) {
			String limit = fav.limit > 0 ? String.valueOf(fav.limit) : "无限";
			mCtrls.tvFavs.setText(String.format("%d/%s", fav.count, limit));
		}

		fav = result.counter.download;
		if (fav != null) {
			mCtrls.tvDowns.setText(String.valueOf(fav.count));
		}

		fav = result.counter.share;
		if (fav != null) {
			mCtrls.tvShares.setText(String.valueOf(fav.count));
		}

		fav = result.counter.puzzle;
		if (fav != null) {
			mCtrls.tvPlays.setText(String.valueOf(fav.count));
		}

		fav = result.counter.upload;
		if (fav != null) {
			mCtrls.tvUploads.setText(String.valueOf(fav.count));
		}

        mCtrls.setFollowState(result.followed);
    }

	/**
	 * Holds the activity_user views, looked up once after setContentView.
	 */
	private class Controls {
		public ImageView image1, ivFace;
		public TextView tvName;
		public View cbVip;
		public View lFavs, lDowns, lShares, lPlays, lUploads;
		public TextView tvFavs, tvDowns, tvShares, tvPlays, tvUploads;
		public GridView gvUploads, gvUsers, gvTags, gvFans;
		public TextView btnUploads, btnUsers, btnTags, btnFans, btFollow;
		public ViewGroup flUploads, flUsers, flTags, flFans;

		public Controls(Activity parent) {
			image1 = (ImageView)parent.findViewById(R.id.image1);
			tvName = (TextView)parent.findViewById(R.id.tvName);
			ivFace = (ImageView)parent.findViewById(R.id.ivFace);
			cbVip = parent.findViewById(R.id.cbVip);
			tvFavs = (TextView)parent.findViewById(R.id.tvFavs);
			tvDowns = (TextView)parent.findViewById(R.id.tvDowns);
			tvShares = (TextView)parent.findViewById(R.id.tvShares);
			tvPlays = (TextView)parent.findViewById(R.id.tvPlays);
			tvUploads = (TextView)parent.findViewById(R.id.tvUploads);
			lFavs = parent.findViewById(R.id.lFavs);
			lDowns = parent.findViewById(R.id.lDownload);
			lShares = parent.findViewById(R.id.lShare);
			lPlays = parent.findViewById(R.id.lPuzzle);
			lUploads = parent.findViewById(R.id.lUploads);
			gvUploads = (GridView)parent.findViewById(R.id.gvUploads);
			gvUsers = (GridView)parent.findViewById(R.id.gvUsers);
			gvTags = (GridView)parent.findViewById(R.id.gvTags);
			gvFans = (GridView)parent.findViewById(R.id.gvFans);
			btnUploads = (TextView)parent.findViewById(R.id.btnUploads);
			btnUsers = (TextView)parent.findViewById(R.id.btnUsers);
			btnTags = (TextView)parent.findViewById(R.id.btnTags);
			btnFans = (TextView)parent.findViewById(R.id.btnFans);
			flUploads = (ViewGroup)parent.findViewById(R.id.flUploads);
			flUsers = (ViewGroup)parent.findViewById(R.id.flUsers);
			flTags = (ViewGroup)parent.findViewById(R.id.flTags);
			flFans = (ViewGroup)parent.findViewById(R.id.flFans);
            btFollow = (TextView)parent.findViewById(R.id.btFollow);
        }

        /**
         * The label depends on the value: 1 shows "已关注", 2 shows "相互关注", and any other value shows
         * "关注".
         */
        public void setFollowState(int flags) {
            switch (flags) {
                case 1:
                    mCtrls.btFollow.setText("已关注");
                    break;
                case 2:
                    mCtrls.btFollow.setText("相互关注");
                    break;
                default:
                    mCtrls.btFollow.setText("关注");
                    break;
            }
        }
	}

    /**
     * Shows a followed user or fan as a face image with a progress bar and a one-line name. It is
     * the BitmapComplete callback for its own image loads.
     */
    private static class UserAdapter extends MultipleImageAdapter<Api2UserInfo.Api2UserFollowInfo> implements BitmapComplete {

		public UserAdapter(Activity context) {
			super(context, null, R.layout.list_tag);
		}

		@Override
		protected void onBindView(View view, int position) {
			// The view holder is kept in the view's tag, so findViewById and the title setup run
			// only the first time a cell view is bound.
			Controls ctrls = (Controls)view.getTag();
			if (ctrls == null) {
				ctrls = new Controls();
				ctrls.image = (ImageView)view.findViewById(R.id.image1);
				ctrls.title = (TextView)view.findViewById(R.id.text1);
				ctrls.title.setSingleLine(true);
                ctrls.title.setGravity(Gravity.CENTER);
                ctrls.title.setEllipsize(TextUtils.TruncateAt.END);
                ctrls.progress = (ProgressBar)view.findViewById(R.id.progress1);
				view.setTag(ctrls);
			}
            Api2UserInfo.Api2UserFollowInfo item = listData.get(position);
            // The bar starts hidden. loadBitmap gets it as the callback parameter, which onStart
            // shows and onComplete hides again.
            ctrls.progress.setVisibility(View.INVISIBLE);
            BitmapTask.loadBitmap(item.face, ctrls.image, opWidth, ctrls.progress, this);
			ctrls.title.setText(item.name);
		}

        @Override
        public void onComplete(String url, ImageView iv, boolean succeed, Object param) {
            ((ProgressBar)param).setVisibility(View.INVISIBLE);
        }

        @Override
        public void onStart(String url, ImageView iv, Object param) {
            ((ProgressBar)param).setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgress(String url, ImageView iv, Object param, int percent) {}

        protected class Controls {
			public ImageView image;
			public ProgressBar progress;
            public TextView title;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.gvUploads: {
			// An enterable upload triggers a fetch of the full upload list, so the preview can
			// open at the tapped item's place in it.
			final Api2Item item = (Api2Item)parent.getAdapter().getItem(position);
			if (item != null) {
                if (item.enterable) {
                    setBusy(true);
                    JsonEx.parseUrlAsync(mInfo.upload.api, Api2List.class, new JsonEx.OnJsonParsedListener<Api2List>() {

                        @Override
                        public void OnJsonParsed(String url, Api2List result) {
                            setBusy(false);
                            if (result != null) {
                                int index = -1;
                                while (++index < result.data.length && !result.data[index].key.equals(item.key)) ;
                                if (index >= result.data.length) index = 0;
                                // The list is handed over through the application dictionary under
                                // "data". The next-page link goes in the intent so the preview can
                                // load more pages.
                                LoveApplication.current().putDictionary("data", Arrays.asList(result.data));
                                Intent intent = new Intent(UserInfoActivity.this, PreviewInfoActivity.class);
                                intent.putExtra("index", index);
                                intent.putExtra("url", result.link.next);
                                startActivity(intent);
                            } else {
                                Common.showMessage(R.string.networkfail);
                            }
                        }
                    });
                } else {
                    Common.showMessage("此图不适用于本机.");
                }
            }
            break;
        }

        case R.id.gvUsers:
        case R.id.gvFans: {
            Api2UserInfo.Api2UserFollowInfo item = (Api2UserInfo.Api2UserFollowInfo)parent.getAdapter().getItem(position);
            // A user or fan opens another profile. "mine" is true only when that user is the one
            // logged in, and CLEAR_TOP is added to the intent.
            startActivity(new Intent(this, UserInfoActivity.class)
                    .putExtra("url", item.info_url).putExtra("name", item.name)
                    .putExtra("mine", (OAuth.current().available() &&
                            OAuth.current().oAuth().user_id == item.user_id))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            break;
        }

        case R.id.gvTags: {
			// Reads the item from mTags directly, the same adapter the grid displays, so positions
			// match.
			Api2UserInfo.Api2UserFollowTagInfo hitem = mTags.getItem(position);
			startActivity(new Intent(this, TagActivity.class).putExtra("url",
					hitem.url).putExtra("name", hitem.name));
			break;
        }

		default:
			break;
		}
	}
}
