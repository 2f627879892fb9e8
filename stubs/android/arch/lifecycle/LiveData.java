// Stand-in for android.arch.lifecycle:livedata-core, which no registry serves: the support Fragment keeps
// its view's lifecycle owner in a MutableLiveData.
package android.arch.lifecycle;

public abstract class LiveData<T> {
    private T value;

    /**
     * This only stores the value; the library also checks for the main thread and notifies
     * observers.
     */
    protected void setValue(T value) {
        this.value = value;
    }
}
