/*
 * Checks BCUser parsing from the server's JSON, both alone and nested as a BCCard's actor and
 * like. It also checks that the parsed values survive BCCard.copy and Java serialization. The last
 * test loads the logged-in user's own profile from StubServer through Profile and its Updated
 * message on the bus.
 */
package mobi.fenririx.mobile.model.social.bcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** A user as the server writes it, inside a card, through the Parcel and serialization that carry cards. */
@RunWith(RobolectricTestRunner.class)
public class BCUserTest {

	@Rule
	public final NewStart newStart = new NewStart();

	/**
	 * USER fills every field assertAnn checks. It also carries an "extra" object with a nested
	 * array and object, which the parser has to skip without losing the "achievements" field that
	 * follows it.
	 */
	private static final String USER = "{\"uid\":\"12\",\"name\":\"Ann\",\"pic\":\"http://photos.example/images/user/12_0.jpg\","
			+ "\"photos_count\":3,\"likes_count\":5,\"followers_count\":2,\"followings_count\":1,"
			+ "\"relation_to\":\"followed\",\"relation_from\":\"none\",\"extra\":{\"a\":[1,{}]},"
			+ "\"achievements\":[{\"id\":7,\"level\":2}]}";

	/**
	 * The parser is moved onto the first token, the object start, because the BCUser and BCCard
	 * constructors are handed a parser that is already on the object.
	 */
	private static JsonParser parser(String json) throws Exception {
		JsonParser parser = new JsonFactory().createJsonParser(json);
		parser.nextToken();
		return parser;
	}

	private static void assertAnn(BCUser user) {
		assertEquals("12", user.uid);
		assertEquals("Ann", user.name);
		assertEquals("http://photos.example/images/user/12_0.jpg", user.pic);
		assertEquals(3, user.photosCount);
		assertEquals(5, user.likesCount);
		assertEquals(2, user.followersCount);
		assertEquals(1, user.followingsCount);
		assertEquals(BCUser.Relation.R_FOLLOWED, user.relationTo);
		assertEquals(BCUser.Relation.R_NONE, user.relationFrom);
		assertEquals(7L, user.achievements[0].id);
		assertEquals(2, user.achievements[0].level);
	}

	@Test
	public void cardWithUserLikeAndSharesReadsAndTravels() throws Exception {
		// The JSON has two share entries, "vine" first and "instagram" second. The assertions
		// expect one share, the instagram one, so the vine entry is dropped and the entry after it
		// is still read.
		BCCard card = new BCCard(parser("{\"id\":\"5\",\"user\":" + USER + ",\"likes\":[{\"user\":" + USER
				+ ",\"created_at\":\"2014-02-14T09:30:00+0000\"}],\"shares\":[{\"type\":\"vine\",\"share_id\":\"x\"},"
				+ "{\"type\":\"instagram\",\"share_id\":\"m1\"}],\"likes_count\":1}"));

		assertAnn(card.actor);
		assertEquals(1, card.likesCount);
		assertEquals(1, card.shareInfos.length);
		assertEquals(ShareInfo.Type.INSTAGRAM, card.shareInfos[0].type);
		assertEquals("m1", card.shareInfos[0].shareId);

		// The copy is checked deeply: the actor, the like's user and the shares all have to come
		// through.
		BCCard copy = card.copy();
		assertAnn(copy.actor);
		assertAnn(copy.likes.get(0).user);
		assertEquals("m1", copy.shareInfos[0].shareId);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(card);
		BCCard read = (BCCard) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertAnn(read.actor);
	}

	@Test
	public void userWithoutCountsOrRelationsLeavesThemUnknown() throws Exception {
		// With only uid and name present, the unset fields show their defaults: -1 for counts and
		// null for the relation and the achievements.
		BCUser user = new BCUser(parser("{\"uid\":\"3\",\"name\":\"Anonymous\"}"));

		assertEquals(-1, user.photosCount);
		assertNull(user.relationTo);
		assertNull(user.achievements);
		// userHasName is false both for the name "Anonymous" and for a null user.
		assertFalse(BCUser.userHasName(user));
		assertFalse(BCUser.userHasName(null));
	}

	@Test
	public void ownProfileIsLoadedFromTheServer() throws Exception {
		StubServer.ensureStarted();
		App app = (App) RuntimeEnvironment.getApplication();
		app.getAuth().doPhantomLogIn();
		final BCUser[] updated = new BCUser[1];
		Handler<Profile.Updated> handler = new Handler<Profile.Updated>(Profile.Updated.class) {
			@Override
			protected void handle(Profile.Updated message) {
				updated[0] = message.newProfile;
			}
		};
		// Idling first delivers any Updated messages posted by the log-in. Resetting the slot
		// afterwards means only the update requested below can fill it.
		shadowOf(Looper.getMainLooper()).idle();
		updated[0] = null;
		Profile profile = Profile.getInstance(app);

		profile.requestUpdate();
		assertTrue(profile.isUpdating());
		// Polls isUpdating while idling the main looper, because the result is delivered there. It
		// stops after 200 rounds of 25 ms.
		for (int i = 0; i < 200 && profile.isUpdating(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(Long.toString(app.getAuth().getUserId()), updated[0].uid);
		assertEquals("Anonymous", updated[0].name);
		// A fresh phantom user has a known count of zero photos, unlike the -1 a missing count
		// parses to.
		assertEquals(0, updated[0].photosCount);
		assertEquals(updated[0].uid, profile.getProfile().uid);
		handler.unRegister();
	}
}
