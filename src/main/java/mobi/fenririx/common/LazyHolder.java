package mobi.fenririx.common;

/** Holds a value made on the first get() by init(), from get()'s arguments, and kept from then on. */
public abstract class LazyHolder<T> {

    private T value;
    private boolean initialized;

    protected abstract T init(Object... values);

    public synchronized T get(Object... values) {
        if (!initialized) {
            value = init(values);
            initialized = true;
        }
        return value;
    }
}
