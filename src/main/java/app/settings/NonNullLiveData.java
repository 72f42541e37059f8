package ua.in.citybus.utils;

import android.arch.lifecycle.LiveData;

/**
 * The constructor passes its argument to a() before any observer can attach.
 */
public class ValueLiveData<T> extends LiveData<T> {
    public ValueLiveData(T init) {
        a(init);
    }

    @Override
    public T a() {
        return super.a();
    }

    @Override
    public void a(T data) {
        super.a(data);
    }
}
