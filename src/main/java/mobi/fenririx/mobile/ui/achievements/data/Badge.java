/*
 * Holds one level's badge: its level, title, description and image URLs. It is filled from JSON
 * and stored through Externalizable with a leading version number.
 */
package mobi.fenririx.mobile.ui.achievements.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Badge implements Externalizable {
    private static final long serialVersionUID = 1L;
    /**
     * Written ahead of the fields by writeExternal and read back into a local by readExternal.
     */
    private static final int CLASS_VERSION = 1;

    public int level;
    public String title;
    public String description;
    /**
     * Small image URL, used by ThreeBadgesView both to load the image and as the key for matching
     * load callbacks.
     */
    public String badgeSmallActive;
    public String badgeLargeActive;
    public String badgeLargeInactive;
    public String badgeLargeForEvents;

    @SuppressWarnings("unused") // Externalizable - needs a public empty constructor
    public Badge() {
    }

    /**
     * Read order must match writeExternal field for field; adding a field means inserting it at
     * the same position in both methods.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();

        this.level = in.readInt();
        this.title = (String) in.readObject();
        this.description = (String) in.readObject();
        this.badgeSmallActive = (String) in.readObject();
        this.badgeLargeActive = (String) in.readObject();
        this.badgeLargeInactive = (String) in.readObject();
        this.badgeLargeForEvents = (String) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(CLASS_VERSION);

        out.writeInt(this.level);
        out.writeObject(this.title);
        out.writeObject(this.description);
        out.writeObject(this.badgeSmallActive);
        out.writeObject(this.badgeLargeActive);
        out.writeObject(this.badgeLargeInactive);
        out.writeObject(this.badgeLargeForEvents);
    }

}
