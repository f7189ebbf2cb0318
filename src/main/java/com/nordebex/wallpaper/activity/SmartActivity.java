package com.nordebex.wallpaper.activity;

/**
 * 猜你喜欢: 按 url(user.smart) 列出壁纸, 标题为 name。
 */
public class SmartActivity extends TagActivity {
}
