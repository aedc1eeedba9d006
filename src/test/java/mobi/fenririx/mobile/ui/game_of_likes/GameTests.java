package mobi.fenririx.mobile.ui.game_of_likes;

import static mobi.fenririx.mobile.AppTests.openMain;
import static mobi.fenririx.mobile.AppTests.started;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.ui.game_of_likes.game.GameOfLikesActivity;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.valentine.R;

/** Opening the game, a posted picture and the game's feed for the tests of the game and the tags. */
public final class GameTests {

    private GameTests() {
    }

    /** The game as the front page's Play button opens it for a user who has introduced himself. */
    public static GameOfLikesActivity play() {
        MainActivity main = openMain(MainActivity.PAGE_ID_FRONT);
        main.findViewById(R.id.play).performClick();
        return started(main, GameOfLikesActivity.class);
    }

    /** A picture file as PostCardService leaves one for a posted card. */
    public static File postedFile() throws IOException {
        File file = File.createTempFile("posted", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Ids of the cards of the game's first page, as the server gives it to the app's user now. */
    public static List<String> gameFeedIds() throws Exception {
        final List<String> ids = new ArrayList<String>();
        App.getHttpClient().execute("http://photoapp.example/api/v4/game/feed?max_results=21",
                new ApiResponseHandler<Void>(new DataParser<Void>() {
                    @Override
                    public Void parse(JsonParser parser) throws IOException {
                        while (parser.nextValue() != JsonToken.END_OBJECT) {
                            if ("main".equals(parser.getCurrentName())) {
                                while (parser.nextValue() != JsonToken.END_ARRAY) {
                                    ids.add(new GameItem(parser).feedItem.id);
                                }
                            } else {
                                parser.skipChildren();
                            }
                        }
                        return null;
                    }
                }));
        return ids;
    }
}
