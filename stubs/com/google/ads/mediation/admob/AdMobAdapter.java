// Stand-in for com.google.ads.mediation.admob.AdMobAdapter of the AdMob SDK (play-services-ads,
// which no registry serves): the project only names the class, as the key of a request's extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
