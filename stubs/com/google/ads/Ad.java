// Stand-in for the old ads SDK's Ad (not that SDK): the ad handed to an AdListener.
package com.google.ads;

public interface Ad {
}
