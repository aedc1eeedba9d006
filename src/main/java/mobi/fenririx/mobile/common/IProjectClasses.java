package mobi.fenririx.mobile.common;

/**
 * The activities that shared screens start, as this project names them.
 */
public interface IProjectClasses {

	Class<?> getCameraClass();

	Class<?> getEditPictureActivityClass();

	Class<?> getGalleryDetailViewActivityClass();
}
