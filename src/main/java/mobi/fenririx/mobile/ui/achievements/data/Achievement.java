/*
 * Holds one catalog achievement: its id, type, level count, display mode, sort order and per-level
 * badges. It is filled by the JSON parser and stored on disk through Externalizable with a leading
 * version number.
 */
package mobi.fenririx.mobile.ui.achievements.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.List;

public class Achievement implements Externalizable {
    private static final long serialVersionUID = 1L;
    /**
     * Written first by writeExternal, ahead of every field.
     */
    private static final int CLASS_VERSION = 1;

    public static String DISPLAY_MODE_ALL = "all";
    public static String DISPLAY_MODE_SINGLE = "single";
    public static String DISPLAY_MODE_ACHIEVED = "achieved";
    public static String DISPLAY_MODE_HIDDEN = "hidden";

    public long id;
    public String type;
    public int levels;
    public String displayMode;
    /**
     * Position in this list is level minus one, because ThreeBadgesView looks badges up that way.
     */
    public List<Badge> badges;
    public int sortOrder;

    @SuppressWarnings("unused") // Externalizable - needs a public empty constructor
    public Achievement() {
    }

    /**
     * Fields must be read in exactly the order writeExternal writes them, after the leading
     * version int.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();

        this.id = in.readLong();
        this.type = (String) in.readObject();
        this.levels = in.readInt();
        this.displayMode = (String) in.readObject();
        Badge[] readBadges = (Badge[]) in.readObject();
        // A null array written for a null list leaves badges null. A non-null array becomes a
        // fixed-size list view over it.
        if (readBadges != null) {
            this.badges = Arrays.asList(readBadges);
        }
        this.sortOrder = in.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(CLASS_VERSION);
        out.writeLong(this.id);
        out.writeObject(this.type);
        out.writeInt(this.levels);
        out.writeObject(this.displayMode);
        // A null list is written as a null object, so reading it back keeps badges null instead of
        // an empty list.
        Badge[] writeBadges = null;
        if (this.badges != null) {
            writeBadges = new Badge[this.badges.size()];
        }
        if (this.badges != null) {
            this.badges.toArray(writeBadges);
        }

        out.writeObject(writeBadges);
        out.writeInt(this.sortOrder);
    }
}
