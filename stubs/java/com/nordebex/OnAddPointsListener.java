// Stand-in for the offer-wall SDK's points listener.
package com.nordebex;

public interface OnAddPointsListener {
	void addPointsSucceeded(String orderNumber, String pointsName, int count);

	void addPointsFailed(String message);
}
