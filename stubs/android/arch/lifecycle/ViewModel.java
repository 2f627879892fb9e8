// Stand-in for android.arch.lifecycle:viewmodel, which no registry serves: the support library only names it.
package android.arch.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }
}
