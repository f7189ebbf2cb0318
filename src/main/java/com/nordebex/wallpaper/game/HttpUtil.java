/*
 * Posts puzzle score queries and submissions to a score endpoint and hands the parsed Api2Game
 * reply to the caller's listener. The constructor can replace either default URL. setKey must be
 * given non-empty text before any request: while the key is empty, each request method returns
 * without sending anything and never calls its listener. Replies arrive asynchronously through
 * HttpEx.postAsync and are parsed into Api2Game before the listener sees them.
 */
package com.nordebex.wallpaper.game;

import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Http;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2Game;

import java.util.TreeMap;

public class HttpUtil {
    private String getUrl = "http://game.wallpaper.example/android.php?a=getscore";

    private String setUrl = "http://game.wallpaper.example/android.php?a=setscore";
	
    public void setKey(String key)
    {
    	this.key = key;
    }
    
    public boolean hasKey()
    {
    	return Common.stringHasContent(key);
    }

    /**
     * The first argument replaces the submit URL and the second replaces the query URL; a null or
     * empty argument keeps the default.
     */
    public HttpUtil(String s, String t) {
        if (Common.stringHasContent(s))
        	setUrl = s;
        
        if (Common.stringHasContent(t))
        	getUrl = t;
    }

    private String key;

    /**
     * Queries the ranking for the key stored by setKey, sent as image_id together with the play
     * type. With no key stored nothing is posted and the listener is never called.
     */
    public void getRank(String key, final int type, final OnRequestListener listener) {
        if (Common.stringHasContent(this.key)) {
            TreeMap<String, String> params = new TreeMap<String, String>();
        	params.put("image_id", this.key);
            params.put("play_type", String.valueOf(type));

            HttpEx.postAsync(getUrl, params, new Http.OnPostComplete() {

				@Override
				public void onComplete(String html, Object... objects) {
					// A null listener is allowed; the request still goes out and its reply is
					// simply dropped.
					if (listener != null) {
	                    listener.OnComplete(JsonEx.parse(html, Api2Game.class));
	                }
				}
            	
            });
        }
    }

    /**
     * Submits a finished game under the key stored by setKey: step count as step_score, elapsed
     * time as time_score, plus the replay text.
     */
    public void setRank(String key, int type, int step, int time, String replay, final OnRequestListener listener) {
        if (Common.stringHasContent(this.key)) {
            TreeMap<String, String> params = new TreeMap<String, String>();
            params.put("image_id", this.key);
        	params.put("play_type", String.valueOf(type));
        	params.put("step_score", String.valueOf(step));
            params.put("time_score", String.valueOf(time));
            params.put("replay", replay);
            
            HttpEx.postAsync(setUrl, params, new Http.OnPostComplete() {

				@Override
				public void onComplete(String html, Object... objects) {
					if (listener != null) {
	                    listener.OnComplete(JsonEx.parse(html, Api2Game.class));
	                }					
				}
            	
            });
        }
    }

    /**
     * Needs a stored key like the other requests, but posts only the replay text under the play
     * field.
     */
    public void setRank(String replay, OnRequestListener listener) {
        if (Common.stringHasContent(key)) {
            TreeMap<String, String> params = new TreeMap<String, String>();
            params.put("play", replay);
            
            // Copied to a final local so the anonymous callback below can capture it.
            final OnRequestListener finalListener = listener;
            
            HttpEx.postAsync(setUrl, params, new Http.OnPostComplete() {

				@Override
				public void onComplete(String html, Object... objects) {
					if (finalListener != null) {
						finalListener.OnComplete(JsonEx.parse(html, Api2Game.class));
	                }					
				}
            	
            });
        }
    }

    public interface OnRequestListener {
        public void OnComplete(Api2Game rank);
    }
}
