/*
 * Keeps a history of viewed wallpapers in a LoveConfig file and shows it as a grid. The static add
 * methods write entries from anywhere, newest first, with no duplicates and at most 60 kept. The
 * fragment reads the list back in refresh, which fills the shared data list that the adapter
 * displays. refresh drops entries whose local files no longer exist and saves the smaller list.
 * Tapping a cell hands the whole list to PreviewImageActivity. A menu action clears the stored
 * key.
 */
package com.nordebex.wallpaper.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.PreviewImageActivity;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.controls.ImageAdapter;
import com.nordebex.wallpaper.controls.ListOnItemLongClickListener;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.LoveConfig;
import com.nordebex.wallpaper.model.Api2Image;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.Api2More;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class HistoryFragment extends ListFragment
{

    /**
     * Every history read and write, in the fragment and in the static add methods, uses this
     * config file under the key "history".
     */
    public static final String FILE = "setup.source.history";

    private GridView list;

    /**
     * Backs the adapter directly. refresh clears and refills this same list, so the adapter only
     * needs notifyDataSetChanged.
     */
    private ArrayList<Api2Item> data;

    private ImageAdapter adapter;

    @Override
    protected BaseAdapter onCreateListAdapter (Bundle savedInstanceState)
    {
        // Called from ListFragment.onCreate, so data and adapter exist before onCreateListView,
        // onActivityCreated and refresh use them.
        data = new ArrayList<Api2Item> ();
        adapter = new ImageAdapter (getActivity (), data)
        {
            @Override
            protected boolean isShowMoreInfo ()
            {
                return false;
            }
        };
        return adapter;
    }

    @Override
    protected View onCreateListView (LayoutInflater inflater)
    {
        list = new GridView (getActivity ());
        list.setBackgroundResource (R.color.background_dark);
        getActivity ().setTitle (R.string.setup_history);
        // The adapter and the grid get the same column count; onConfigurationChanged repeats this
        // for a new screen configuration.
        int cols = Common.getColumnNums (getActivity ());
        adapter.setNumColumns (cols);
        list.setNumColumns (cols);
        list.setAdapter (adapter);
        list.setSelector (new ColorDrawable (0));
        list.setOnItemClickListener (new AdapterView.OnItemClickListener ()
        {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id)
            {
                // The preview gets the full list through the application dictionary under "data",
                // not inside the intent.
                LoveApplication.current ().putDictionary ("data", adapter.getList ());
                Intent intent = new Intent (getActivity (), PreviewImageActivity.class);
                // The row id, cast to int, is sent as "index" with the list stored above.
                intent.putExtra ("index", (int) id);
                startActivity (intent);
            }
        });
        ListOnItemLongClickListener longClickListener = new ListOnItemLongClickListener (getActivity ());
        list.setOnItemLongClickListener (longClickListener);
        list.setAdapter (adapter);
        return list;
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // super.onCreate goes through ListFragment, which builds the adapter via
        // onCreateListAdapter.
        setHasOptionsMenu (true);
        super.onCreate (savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
        // onOptionsItemSelected matches id 0x2001. SHOW_AS_ACTION_NEVER keeps the item in the
        // overflow menu.
        MenuItem mi = menu.add (0, 0x2001, 0, R.string.clear);
        MenuItemCompat.setShowAsAction (mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);
        super.onCreateOptionsMenu (menu, inflater);
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged (newConfig);
        int cols = Common.getColumnNums (getActivity ());
        adapter.setNumColumns (cols);
        list.setNumColumns (cols);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // Clearing removes the key and saves it, then refresh reloads an empty list so the grid
        // and empty text update. The super result is returned for every item, this one included.
        if (item.getItemId () == 0x2001)
        {
            LoveConfig his = new LoveConfig (getActivity (), FILE);
            his.remove ("history");
            his.save ();
            refresh ();
        }
        return super.onOptionsItemSelected (item);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        // The message shows only when no entries remain after refresh has pruned missing files.
        refresh ();
        if (data.size () == 0)
        {
            Common.showMessage (getActivity (), R.string.setup_history_empty);
        }
        super.onActivityCreated (savedInstanceState);
    }

    @Override
    public void onDestroyView ()
    {
        // Only the grid reference is dropped; data and adapter live on for the next
        // onCreateListView.
        list = null;
        super.onDestroyView ();
    }

    /**
     * Rebuilds data from storage, keeping only usable entries, and saves the list back only when
     * something was dropped.
     */
    private void refresh ()
    {
        LoveConfig his = new LoveConfig (getActivity (), FILE);
        Api2Item[] history = his.get ("history", Api2Item[].class);
        data.clear ();
        boolean flag = false;
        ArrayList<Api2Item> list = new ArrayList<Api2Item> ();
        if (history != null)
        {
            for (Api2Item pl : history)
            {
                File file;
                // Only local paths are checked for existence; http URLs are kept as they are. A
                // missing local file marks the list for rewrite and skips the entry.
                if (Common.isHttpUrl (pl.image.original) == false)
                {
                    file = new File (pl.image.original);
                    if (file.exists () == false)
                    {
                        flag = true;
                        continue;
                    }
                }
                // Clears the love flag on the loaded copies; this reaches storage only when the
                // flag below forces a save.
                if (pl.user != null && pl.user.love != null && pl.user.love.status == true)
                {
                    pl.user.love.status = false; 
                }
                list.add (pl);
            }
            data.addAll (list);
        }
        adapter.notifyDataSetChanged ();
        // data now holds only the survivors, so with 5 stored entries and 2 missing files, 3 are
        // saved.
        if (flag)
        {
            his.set ("history", data);
            his.save ();
        }
    }

    /**
     * Builds an entry from a local image file, using its path for all three image sizes, and
     * records it through add(Context, Api2Item).
     */
    public static void add (Context context, File file)
    {
        try
        {
            Api2Item pl = new Api2Item ();
            pl.image = new Api2Image ();
            pl.image.small = file.getPath ();
            pl.image.big = pl.image.small;
            pl.image.original = pl.image.small;
            String filename = file.getName ();
            // The key is the name without its last extension, so "a.b.jpg" gives "a.b". A name
            // with no dot makes lastIndexOf return -1 and substring throw; the catch below
            // swallows this, so nothing is recorded.
            pl.key = filename.substring (0, filename.lastIndexOf ("."));
            if (Api2More.current () != null && Common.stringHasContent (Api2More.current ().showinfo))
            {
                // "{key}" in the current showinfo template is replaced by this key, and only when
                // a template with content exists.
                pl.detail = Api2More.current ().showinfo.replace ("{key}", pl.key);
            }
            pl.lastModified = file.lastModified ();
            add (context, pl);
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
    }

    /**
     * Inserts a copy of item at the front of the stored history. Any existing equal entries are
     * dropped, and the list is trimmed to 60 and saved.
     */
    public static void add (Context context, Api2Item item)
    {
        try
        {
            LoveConfig his = new LoveConfig (context, FILE);
            Api2Item[] hisarray = his.get ("history", Api2Item[].class);
            ArrayList<Api2Item> history = new ArrayList<Api2Item> ();
            int index;
            if (hisarray != null)
            {
                Collections.addAll (history, hisarray);
            }
            // Removes every entry equal to item by Api2Item.equals, so adding it again moves it to
            // the front instead of duplicating it.
            while ((index = history.indexOf (item)) >= 0)
            {
                history.remove (index);
            }
            // The JSON round trip yields a separate object, so clearing fields below leaves the
            // caller's item unchanged.
            String json = JsonEx.toJSONString (item);
            Api2Item pl = JsonEx.parse (json, Api2Item.class);
            pl.clickto = null;
            pl.counts = null;
            if (pl.user != null && pl.user.love != null && pl.user.love.status == true)
            {
                pl.user.love.status = false; 
            }
            history.add (0, pl);
            // The list is newest first: 60 stored entries plus a new distinct one make 61, and the
            // oldest at the end is removed.
            while (history.size () > 60)
            {
                history.remove (history.size () - 1);
            }
            his.set ("history", history);
            his.save ();
        }
        catch (Exception e)
        {
            // Any failure is printed and swallowed, so callers never see an error and the stored
            // history stays unchanged.
            e.printStackTrace ();
        }
    }

}
