// Stand-in for the old ads SDK's AdRequest (not that SDK): what AdView.loadAd takes. It requests
// nothing.
package com.google.ads;

public class AdRequest {
	// Why an ad failed; the stand-in never fails, so it names no reason.
	public enum ErrorCode {
	}
}
