package mobi.fenririx.common.message;

/**
 * A message of the app-wide bus. post() hands it, on the main thread, to every Handler registered for
 * its class.
 */
public class Message {

    public void post() {
        Handler.dispatch(this);
    }
}
