// Stand-in for the AdMob adapter class (not served by any registry here): only its name is used, as
// the key of the extras that ask for a non-personalised ad.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
