/*
 * Home response extending Api2Base: slider tags, items with an Api2Link, an image_text item and
 * adv_text specials.
 */
package com.nordebex.wallpaper.model;

public class Api2Home extends Api2Base {
	public Api2Tag[] slider;
	public Api2Item[] data;
	public Api2Link link;
	public Api2Item image_text;
	public Api2Special[] adv_text;
}
