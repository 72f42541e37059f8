// Stand-in for Places' LocationRestriction (Google's servers can't be reached here): an area results must lie in.
package com.google.android.libraries.places.api.model;

public interface LocationRestriction {
}
