/*
 * Loads a prize-puzzle event from the url extra and shows it as a ListView. A header holds the
 * picture, prize, dates, description and three play buttons, followed by one row per ranking
 * record. The buttons start disabled and are enabled once data arrives, unless the event has
 * expired. mTypes is filled in step with the adapter, so each row knows its puzzle kind. That kind
 * decides both the row label and the game class opened for a replay.
 */
package com.nordebex.wallpaper.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.game.Main;
import com.nordebex.wallpaper.game.PuzzleBlock;
import com.nordebex.wallpaper.game.PuzzleCube;
import com.nordebex.wallpaper.game.PuzzleSwap;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2GamePrizeItem;
import com.nordebex.wallpaper.model.Api2GamePrizeItem.Ranking.Record;
import com.nordebex.wallpaper.oauth.OAuth;

import java.util.ArrayList;

/**
 * 有奖拼图活动(url: 活动接口, name: 标题): 奖品、时间、说明和三种玩法的排行; 点排行可看回放。
 */
public class GamePrizeActivity extends BaseActivity implements JsonEx.OnJsonParsedListener<Api2GamePrizeItem>, View.OnClickListener, AdapterView.OnItemClickListener {
	private Api2GamePrizeItem mPrize;
	private View mHeader;
	private RecordAdapter mAdapter;
	// 每条排行的玩法, 与 mAdapter 的条目一一对应
	private final ArrayList<String> mTypes = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("name"));
		ListView list = new ListView(this);
		mHeader = getLayoutInflater().inflate(R.layout.activity_game_prize, list, false);
		// The header is not selectable and sits at list position 0, ahead of every record.
		list.addHeaderView(mHeader, null, false);
		mAdapter = new RecordAdapter();
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		setContentView(list);
		for (int id : new int[]{R.id.button1, R.id.button2, R.id.button3}) {
			mHeader.findViewById(id).setOnClickListener(this);
			// Disabled until OnJsonParsed has set mPrize, because play reads it.
			mHeader.findViewById(id).setEnabled(false);
		}
		setBusy(true);
		JsonEx.parseUrlAsync(getIntent().getStringExtra("url"), Api2GamePrizeItem.class, this);
	}

	@Override
	public void OnJsonParsed(String url, Api2GamePrizeItem prize) {
		setBusy(false);
		// Null means the request or parsing failed; the header stays empty and the buttons stay
		// disabled.
		if (prize == null) {
			Common.showMessage(this, R.string.str_network_failed);
			return;
		}
		mPrize = prize;
		Common.showEcho(this, prize);
		// The picture is loaded at half of Common.getMinPixels. Below it, a one-day event shows a
		// single date and a longer one shows start~end.
		BitmapTask.loadBitmap(prize.puzzle, (ImageView) mHeader.findViewById(R.id.image1), Common.getMinPixels(this) / 2);
		((TextView) mHeader.findViewById(R.id.text1)).setText(prize.prize);
		((TextView) mHeader.findViewById(R.id.text2)).setText(prize.start_date.equals(prize.end_date)
				? String.format("活动时间：%s", prize.start_date) : String.format("活动时间：%s~%s", prize.start_date, prize.end_date));
		((TextView) mHeader.findViewById(R.id.text3)).setText(prize.info);
		for (int id : new int[]{R.id.button1, R.id.button2, R.id.button3}) {
			mHeader.findViewById(id).setEnabled(!prize.expired);
		}
		// The call order fixes the list order: swap records first, then cube, then block.
		if (prize.ranking != null) {
			add(prize.ranking.swap, "交换式");
			add(prize.ranking.magic, "魔方式");
			add(prize.ranking.road, "华容道式");
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The label is added before the record so mTypes stays index-aligned with the adapter; a null
	 * array adds nothing.
	 */
	private void add(Record[] records, String type) {
		if (records != null) for (Record r : records) {
			mTypes.add(type);
			mAdapter.add(r);
		}
	}

	/**
	 * Maps a type label back to its game class; any label other than the cube and block ones falls
	 * to PuzzleSwap.
	 */
	private static Class<?> target(String type) {
		return "魔方式".equals(type) ? PuzzleCube.class : "华容道式".equals(type) ? PuzzleBlock.class : PuzzleSwap.class;
	}

	/**
	 * When Main.goAsync returns true, a launch has begun: the screen turns busy and OnComplete
	 * clears it again.
	 */
	private void play(Class<?> target, String replay, boolean practise) {
		if (Main.goAsync(this, mPrize.puzzle, mPrize.key, practise, replay, OAuth.Build.create(mPrize), target, new Main.OnGoGamePrizeComplete() {
			@Override
			public void OnComplete() {
				setBusy(false);
			}
		})) {
			setBusy(true);
		}
	}

	@Override
	public void onClick(View v) {
		// button2 opens cube, button3 block, and any other id swap; a fresh play passes no replay
		// and is not practice.
		play(v.getId() == R.id.button2 ? PuzzleCube.class : v.getId() == R.id.button3 ? PuzzleBlock.class : PuzzleSwap.class, null, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows without replay content do nothing; otherwise the whole record is serialised to JSON
		// as the replay argument.
		Record r = (Record) parent.getItemAtPosition(position);
		// 回放按练习方式打开, 不提交成绩; 列表有一个头部
		if (Common.stringHasContent(r.replay)) play(target(mTypes.get(position - 1)), JsonEx.toJSONString(r), true);
	}

	private class RecordAdapter extends ArrayAdapter<Record> {
		RecordAdapter() {
			super(GamePrizeActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row reads like 交换式 第1名 name above 35秒(12步); a record without a user shows an
			// empty name.
			View view = super.getView(position, convertView, parent);
			Record r = getItem(position);
			((TextView) view.findViewById(android.R.id.text1)).setText(String.format("%s 第%d名 %s", mTypes.get(position), r.rank, r.user != null ? r.user.name : ""));
			((TextView) view.findViewById(android.R.id.text2)).setText(String.format("%d秒(%d步)", r.time, r.step));
			return view;
		}
	}
}
