package mobi.fenririx.mobile.ui.gallery;

/**
 * Marks the phone photo adapters whose taps can pick a photo (list and grid; the tags view has
 * none).
 */
public interface SelectModeAdapter {
}
