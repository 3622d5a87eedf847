// Stand-in for the old ads SDK's AdListener (not that SDK): the callbacks the app implements. The
// stand-in AdView shows no ad, so none of them is called.
package com.google.ads;

public interface AdListener {
	void onReceiveAd(Ad ad);
	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);
	void onPresentScreen(Ad ad);
	void onDismissScreen(Ad ad);
	void onLeaveApplication(Ad ad);
}
