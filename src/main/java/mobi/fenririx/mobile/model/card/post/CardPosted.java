package mobi.fenririx.mobile.model.card.post;

import mobi.fenririx.common.message.Message;

/** A queued card reached the server. */
public class CardPosted extends Message {
    /** The request_id that the card was queued with. */
    public final String requestKey;
    /** The server's id of the new card. */
    public final String postedCardId;
    /** The picture that was posted. */
    public final String fileName;

    public CardPosted(String requestKey, String postedCardId, String fileName) {
        this.requestKey = requestKey;
        this.postedCardId = postedCardId;
        this.fileName = fileName;
    }
}
