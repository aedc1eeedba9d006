/*
 * A ResponseHandler for HttpClient.execute that streams the body into a sibling "name.part" file
 * and renames it to the target only once the copy is done. It returns null in every non-throwing
 * case, so callers tell success by whether the file exists.
 */
package mobi.fenririx.common.http.results;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

import mobi.fenririx.common.Utils;

/**
 * Saves a successful response's body into the file (folders made as needed). The file appears only
 * once complete; an error status or a failed transfer leaves no file.
 */
public class FileResult implements ResponseHandler<Void> {

    private final File file;

    public FileResult(File file) {
        this.file = file;
    }

    @Override
    public Void handleResponse(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        int status = response.getStatusLine().getStatusCode();
        // Any non-2xx status, or no body: the body is drained, which lets the connection be
        // reused, and no file is written.
        if (status < 200 || status >= 300 || entity == null) {
            if (entity != null) {
                entity.consumeContent();
            }
            return null;
        }
        File folder = file.getAbsoluteFile().getParentFile();
        folder.mkdirs();
        // The part file sits in the same folder, so the rename stays on one filesystem: icon.png
        // is written first as icon.png.part.
        File part = new File(folder, file.getName() + ".part");
        InputStream in = entity.getContent();
        OutputStream out = new FileOutputStream(part);
        try {
            Utils.copy(in, out);
        } catch (IOException e) {
            // The stream is closed before the delete; the second close in finally then does
            // nothing.
            Utils.closeSilently(out);
            part.delete();
            throw e;
        } finally {
            Utils.closeSilently(in);
            Utils.closeSilently(out);
        }
        // If the rename fails, the part file is deleted and an IOException is thrown, so no
        // half-written file is left.
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("Cannot write " + file);
        }
        return null;
    }
}
