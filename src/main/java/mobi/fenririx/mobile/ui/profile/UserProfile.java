/*
 * Plain holder of a profile's id, name and cover values.
 */
package mobi.fenririx.mobile.ui.profile;

public class UserProfile {
	public String id;
	public String name;
	public String cover;
}
