package mobi.fenririx.mobile.model.card.post;

import java.io.Serializable;

/** How a card is posted. */
public class PostCardParams implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Share the posted card on the user's Facebook too. */
    public final boolean shareOnFacebook;
    /** Keep the rendered card in the phone's gallery. */
    public final boolean saveToGallery;
    /** Put the watermark on the rendered card. */
    public final boolean withWatermark;
    /** Post the source picture as it is, without rendering the card. */
    public boolean postOriginal;

    public PostCardParams(boolean shareOnFacebook, boolean saveToGallery, boolean withWatermark) {
        this.shareOnFacebook = shareOnFacebook;
        this.saveToGallery = saveToGallery;
        this.withWatermark = withWatermark;
    }
}
