/*
 * Parses the achievements catalog JSON: a top-level object with a version and an achievements
 * array, where each achievement's badges field is an object keyed by level number. Both the
 * bundled asset and the download task run their JSON through this parser, and afterwards read the
 * version and achievements fields it filled in. Every level walks its object with nextValue, which
 * steps to each value so getCurrentName gives that value's key, and skips unknown keys with
 * skipChildren.
 */
package mobi.fenririx.mobile.ui.achievements.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.mobile.model.api.DataParser;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class AchievementsParser implements DataParser<Void> {
    /**
     * Stays 0 if the JSON has no version key, so the update service treats the download as not
     * newer.
     */
    public int version;
    public List<Achievement> achievements;

    @Override
    public Void parse(JsonParser parser) throws IOException {
        // Expects the parser inside the top-level object and reads until its closing brace.
        while (parser.nextValue() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            switch (name) {
                case "version":
                    this.version = parser.getIntValue();
                    break;
                case "achievements":
                    this.achievements = parseAchievements(parser);
                    break;
                default:
                    // For unknown keys, skipChildren skips over a nested object or array and does
                    // nothing for a scalar value.
                    parser.skipChildren();
                    break;
            }
        }

        return null;
    }

    /**
     * Entered with the parser on the array's start token. nextToken then moves onto each element's
     * opening brace until the closing bracket.
     */
    private List<Achievement> parseAchievements(JsonParser parser) throws IOException {
        List<Achievement> achievements = new ArrayList<Achievement>();

        while (parser.nextToken() != JsonToken.END_ARRAY) {
            Achievement achievement = parseAchievement(parser);
            achievements.add(achievement);
        }

        return achievements;
    }

    private Achievement parseAchievement(JsonParser parser) throws IOException {
        Achievement achievement = new Achievement();

        while (parser.nextValue() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();

            if ("id".equals(name)) {
                achievement.id = parser.getLongValue();
            } else if ("type".equals(name)) {
                achievement.type = parser.getText();
            } else if ("levels".equals(name)) {
                achievement.levels = parser.getIntValue();
            } else if ("display_mode".equals(name)) {
                achievement.displayMode = parser.getText();
            } else if ("sort_order".equals(name)) {
                achievement.sortOrder = parser.getIntValue();
            } else if ("badges".equals(name)) {
                achievement.badges = parseBadges(parser);
            } else {
                parser.skipChildren();
            }
        }

        return achievement;
    }

    /**
     * Badges come as an object such as {"1": {...}, "2": {...}}, and each key is parsed with
     * Integer.parseInt, which throws for a non-numeric key. List order follows key order in the
     * JSON, so lookups by level minus one only match when the keys run 1, 2, 3 in order.
     */
    private List<Badge> parseBadges(JsonParser parser) throws IOException {
        List<Badge> result = new ArrayList<Badge>();

        while (parser.nextValue() != JsonToken.END_OBJECT) {
            String levelStr = parser.getCurrentName();
            int level = Integer.parseInt(levelStr);

            Badge badge = parseBadge(parser, level);
            result.add(badge);
        }

        return result;
    }

    /**
     * Fills one badge's text fields. The JSON key badge_large_activity is stored in
     * badgeLargeForEvents.
     */
    private Badge parseBadge(JsonParser parser, int level) throws IOException {
        Badge badge = new Badge();
        badge.level = level;
        while (parser.nextValue() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();

            switch (name) {
                case "title":
                    badge.title = parser.getText();
                    break;
                case "description":
                    badge.description = parser.getText();
                    break;
                case "badge_small_active":
                    badge.badgeSmallActive = parser.getText();
                    break;
                case "badge_large_active":
                    badge.badgeLargeActive = parser.getText();
                    break;
                case "badge_large_inactive":
                    badge.badgeLargeInactive = parser.getText();
                    break;
                case "badge_large_activity":
                    badge.badgeLargeForEvents = parser.getText();
                    break;
                default:
                    parser.skipChildren();
                    break;
            }
        }

        return badge;
    }
}
