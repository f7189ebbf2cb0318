/*
 * Data holder for a welcome entry that adds to Api2Base: string ids and a link, two long time
 * values, and two Api2WelcomeImage values.
 */
package com.nordebex.wallpaper.model;

public class Api2Welcome extends Api2Base {
	public String group_id;
	public String view;
	public String number;
	public String link;
	public long stime;
	public long etime;
	public Api2WelcomeImage shu;
	public Api2WelcomeImage heng;
}
