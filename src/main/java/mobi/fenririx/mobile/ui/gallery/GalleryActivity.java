/*
 * Screen whose whole content is one gallery segment. When it is launched with a get-content or
 * pick action, the segment is put in select mode, so a tapped picture is returned to the caller
 * instead of being opened.
 */
package mobi.fenririx.mobile.ui.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import mobi.fenririx.common.Log;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;

public class GalleryActivity extends BcamDefaultActivity {
    
    /**
     * Subclasses can override this hook to supply their own GallerySegment, which onCreate then
     * registers and uses as the content view.
     */
    protected GallerySegment createGallerySegment(){
        return new GallerySegment();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        GallerySegment mainSegment = createGallerySegment();
        addSegment(mainSegment);
        
        Intent intent = getIntent();
        String intentAction = intent.getAction();
        if (Intent.ACTION_GET_CONTENT.equals(intentAction) || Intent.ACTION_PICK.equals(intentAction)) {
            mainSegment.setSelectMode();
        }
                
        View content = mainSegment.createView(this, getLayoutInflater());
        setContentView(content);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Records an analytics start event of type Gallery each time the screen becomes visible.
        Log.toFlurry("Start", "Start type", "Gallery");
    }
    
}
