/*
 * Gives this app's concrete activity classes for the camera, the picture editor and the gallery
 * detail view, so code that starts those screens does not refer to these classes itself.
 */
package mobi.fenririx.mobile.common;

import mobi.fenririx.mobile.ui.camera.CameraActivity;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;
import mobi.fenririx.mobile.ui.gallery.GalleryDetailViewActivity;

public class ProjectClasses implements IProjectClasses {

	@Override
	public Class<?> getCameraClass() {
		return CameraActivity.class;
	}

	@Override
	public Class<?> getEditPictureActivityClass() {
		return EditPictureActivity.class;
	}

	@Override
	public Class<?> getGalleryDetailViewActivityClass() {
		return GalleryDetailViewActivity.class;
	}
}
