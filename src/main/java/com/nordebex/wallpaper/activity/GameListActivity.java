package com.nordebex.wallpaper.activity;

/**
 * 一类拼图(交换式/魔方式/华容道式)的全部图片: 按 url 列出, 标题为 name。
 */
public class GameListActivity extends TagActivity {
}
