// Stand-in for the offer-wall SDK's list listener.
package com.nordebex;

import java.util.List;

public interface GetAdListListener {
	void getAdListSucceeded(List list);

	void getAdListFailed(String message);
}
