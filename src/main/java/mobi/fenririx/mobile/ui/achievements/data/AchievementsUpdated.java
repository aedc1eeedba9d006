/*
 * Message carrying the achievement list the update service has just persisted. Its constructor is
 * package-private, so only code in this package creates it.
 */
package mobi.fenririx.mobile.ui.achievements.data;

import java.util.List;

import mobi.fenririx.common.message.Message;

public class AchievementsUpdated extends Message {
    public final List<Achievement> achievements;
    AchievementsUpdated(List<Achievement> achievements) {
        this.achievements = achievements;
    }
}
