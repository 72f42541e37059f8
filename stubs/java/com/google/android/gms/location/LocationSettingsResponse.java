// Stand-in for Play services' LocationSettingsResponse (Google Play services can't run here): the answer that the location settings are satisfied.
package com.google.android.gms.location;

/**
 * This class is empty here, while Play services' response also gives getLocationSettingsStates().
 */
public class LocationSettingsResponse {
}
