/*
 * A MutableLiveData that already holds its constructor argument when it is created, with refresh()
 * to deliver the current value to observers again; like setValue, refresh must run on the main
 * thread.
 */
package app.settings;

import androidx.lifecycle.MutableLiveData;

/**
 * The constructor passes its argument to setValue() before any observer can attach.
 */
public class NonNullLiveData<T> extends MutableLiveData<T> {
    public NonNullLiveData(T init) {
        setValue(init);
    }

    @Override
    public T getValue() {
        return super.getValue();
    }

    @Override
    public void setValue(T data) {
        super.setValue(data);
    }

    /**
     * Sets the current value again, so observers get it once more.
     */
    public void refresh() {
        setValue(getValue());
    }
}
