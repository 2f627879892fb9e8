// Stand-in for android.arch.lifecycle:livedata-core, which no registry serves: see LiveData.
package android.arch.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {
    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
