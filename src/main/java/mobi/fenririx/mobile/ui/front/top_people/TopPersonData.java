/*
 * One leaderboard entry as filled by GetTopPeopleTask; created and updated hold epoch
 * milliseconds.
 */
package mobi.fenririx.mobile.ui.front.top_people;

import mobi.fenririx.mobile.model.social.bcam.BCUser;

public class TopPersonData {
    public long id;
    public long position;
    public String icon;
    public long created;
    public long updated;
    public long achievementId;
    public BCUser user;
}
