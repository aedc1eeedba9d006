package mobi.fenririx.mobile.ui.edit.adapter;

/** Which decorations the editor's selector shows, OFF when it is closed. */
public enum Mode {
    OFF, CIRCLES, FRAMES, EFFECTS, GLOWS, BEAUTIFIERS
}
