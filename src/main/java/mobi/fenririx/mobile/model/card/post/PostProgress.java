package mobi.fenririx.mobile.model.card.post;

import mobi.fenririx.common.message.Message;

/** How far the upload of a queued card (its QueuedCards row) has come. */
public class PostProgress extends Message {
    public final long itemId;
    public final long bytesSend;
    public final long fileSize;
    public final boolean pictureRendered;

    public PostProgress(long itemId, long bytesSend, long fileSize, boolean pictureRendered) {
        this.itemId = itemId;
        this.bytesSend = bytesSend;
        this.fileSize = fileSize;
        this.pictureRendered = pictureRendered;
    }
}
