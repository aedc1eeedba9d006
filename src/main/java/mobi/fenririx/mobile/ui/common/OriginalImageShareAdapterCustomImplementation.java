/*
 * Adds to the original-image share adapter a restore factory and a different game share. restore
 * rebuilds the adapter from a saved Bundle, keeping only the result Uri. onGameShare starts the
 * card posting service, brings MainActivity's front page to the top, and then opens the push
 * screen on top of it. Both the service request and the push screen get the same random id.
 */
package mobi.fenririx.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.UUID;

import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.post.PostCardParams;
import mobi.fenririx.mobile.model.card.post.PostCardService;
import mobi.fenririx.mobile.ui.dialogs.share.OriginalImageShareAdapter;
import mobi.fenririx.mobile.ui.game_of_likes.push.PushNewPhotoActivity;
import mobi.fenririx.mobile.ui.main.MainActivity;

/**
 * Share adapter whose game share posts the original image with a unique request id
 * and opens the push screen for that request.
 */
public class OriginalImageShareAdapterCustomImplementation extends OriginalImageShareAdapter {

	public OriginalImageShareAdapterCustomImplementation(Uri result,
			Activity activity, Class<?> shareLinkServiceClass) {
		super(result, activity, shareLinkServiceClass);
		
	}

	public OriginalImageShareAdapterCustomImplementation(Activity activity,
			Class<?> shareLinkServiceClass) {
		super(activity, shareLinkServiceClass);
		
	}
	
	
	 /**
	  * This returns null when there is no saved state or no bundle under this key.
	  */
	 public static OriginalImageShareAdapterCustomImplementation restore(Bundle savedInstanceState, Activity activity, Class<?> shareLinkServiceClass) {
        if (savedInstanceState != null) {
            Bundle bundle = savedInstanceState.getBundle("mobi.fenririx.mobile.ui.common.OriginalImageShareAdapter:data");
            if (bundle != null) {
                // The Uri may be null if the saved bundle lacks it, and it is passed on unchanged.
                Uri result = bundle.getParcelable("result");
                
                return new OriginalImageShareAdapterCustomImplementation(result, activity, shareLinkServiceClass);
            }
        }
        return null;
    }
    
	
	
	  @Override
	  public void onGameShare() { 
		  
		    // The three constructor flags are false, and only postOriginal is switched on
		    // afterwards.
		    PostCardParams postParams = new PostCardParams(false, false, false);
            postParams.postOriginal = true;
		  
	        CardData card = createCard();
	        
	        final Intent intent = new Intent(activity, PostCardService.class);
	        intent.putExtra("action", 0);
	        intent.putExtra("card", card);
	        intent.putExtra("params", postParams);
	        // A fresh random id for each share is sent to the service as request_id and to the
	        // push screen as request_key.
	        String uuid = UUID.randomUUID().toString();
	        intent.putExtra("request_id", uuid);
	        activity.startService(intent);
	        
	      Intent intentStart = new Intent(activity, MainActivity.class);
          // CLEAR_TOP finishes any activities above an existing MainActivity, so the user returns
          // to its front page.
          intentStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intentStart.putExtra(MainActivity.EXTRA_SHOW_PAGE, MainActivity.PAGE_ID_FRONT);
          activity.startActivity(intentStart);

	       // This is started after MainActivity so it appears above the front page.
	       Intent intent2 = new Intent(activity, PushNewPhotoActivity.class);
	       intent2.putExtra("request_key", uuid);
	       activity.startActivity(intent2); 
	        
	       // The label records this share under the game-of-likes category.
	       doFlurryLogging("game of likes");
	       
	    }
	    
}
