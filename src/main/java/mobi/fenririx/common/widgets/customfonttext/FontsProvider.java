package mobi.fenririx.common.widgets.customfonttext;

/** Something (the application, an activity) that hands out the app's fonts. */
public interface FontsProvider {
    Fonts getFonts();
}
