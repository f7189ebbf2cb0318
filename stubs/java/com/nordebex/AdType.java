// Stand-in for the offer-wall SDK's ad types.
package com.nordebex;

public enum AdType {
	ADLIST
}
