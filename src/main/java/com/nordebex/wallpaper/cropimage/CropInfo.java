/*
 * Describes a crop request as JSON: source path, output path and the offered sizes, where a size
 * fixes the aspect only when both aspect values are nonzero.
 */
package com.nordebex.wallpaper.cropimage;

import com.nordebex.wallpaper.library.JsonEx;

public class CropInfo {
	
	public String out;
	public CropSize[] sizes;
	public String source;

	public String toJson() {
		return JsonEx.toJSONString(this);
	}

	public static CropInfo fromJson(String json) {
		return JsonEx.parse(json, CropInfo.class);
	}
	
	public static class CropSize {
		public int aspectX;
		public int aspectY;
		public int outputX;
		public int outputY;
		public int minX;
		public int minY;
		public boolean isAspect(){
			return aspectX != 0 && aspectY != 0;
		}
	}

}
