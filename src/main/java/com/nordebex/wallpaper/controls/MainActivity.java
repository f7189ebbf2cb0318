/*
 * Contract for a main screen that reacts to orientation changes and starts from a loaded ApiRoot.
 */
package com.nordebex.wallpaper.controls;

import com.nordebex.wallpaper.model.ApiRoot;

public interface MainActivity {

	void orientation(boolean landscape);
	
	void start(ApiRoot api);

}
