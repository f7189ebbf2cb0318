/*
 * Asks the launcher, by broadcast, to add a home-screen shortcut whose name and icon come from
 * resources, then finishes at once without showing a layout. The shortcut's click intent carries
 * only ShortcutOnclickActivity.ACTION_SHORTCUT_CLICKED as its action.
 */
package com.nordebex.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ShortCutActivity extends Activity {
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
          
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");//创建一个意图对象，设置对象的名称为了创建快捷，指定的action
        
        String shortcutName = getResources().getString(R.string.changename);
        
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);//为快捷指定名称，上面获得的程序名称
        
        intent.putExtra("duplicate", false);//是否重复创建  
        
        Intent.ShortcutIconResource sir = Intent.ShortcutIconResource.fromContext(this,R.drawable.changelogo);//指定快捷显示的图像
        
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,sir);
        
        // This action is ShortcutOnclickActivity's full class name, so the shortcut opens
        // something only if an activity declares that action in an intent filter.
        String action = ShortcutOnclickActivity.ACTION_SHORTCUT_CLICKED;//定义一个动作，为了实现快捷对象的点击  
          
        Intent inten = new Intent(action);//创建一个意图对象
        
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, inten);//为快捷指定意图，即点击快捷后发出的意图
          
        sendBroadcast(intent);//发广播，对应操作为在Android的MainFest.xml中的广播接收者动作找对对应的创建快捷的action 
        
        this.finish(); 
    } 
}
