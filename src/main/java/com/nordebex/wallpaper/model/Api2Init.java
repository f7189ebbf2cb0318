package com.nordebex.wallpaper.model;

public class Api2Init {

	public long device_id;
	public int expires;
	public int mode_id;
	
	/**
	 * 手机型号ID 0: none, 1: Lenovo, 2: ATH-S001, 3: R250m, 4: MEIZU M9,
	 * 5: SONY ST18i, 6: SonyErricsonLT26, 7: SONY LT18i, 8: SAMSUNG GT-S5360
	 */
	public int model_id;
	public int bizhi_width;
	public int bizhi_height;
	public int samsung_mode;
	public int rotate;
	
	/**
	 * Empty constructor, so every field starts at zero until set.
	 */
	public Api2Init () {
		
	}
}
