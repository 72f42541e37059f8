// Stand-in for Places' TypeFilter (Google's servers can't be reached here): the kind of result asked for.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    ADDRESS
}
