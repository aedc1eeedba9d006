package mobi.fenririx.mobile.model.card.post;

import mobi.fenririx.common.message.Message;

/** A queued card could not be posted; its queue row waits for a retry. */
public class CardPostFailed extends Message {
    public final String requestKey;

    public CardPostFailed(String requestKey) {
        this.requestKey = requestKey;
    }
}
