package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The host's part of the system's DownloadManager: Robolectric only records the requests the app
 * enqueues; this fetches each one not yet done to its destination file, as the system service would.
 */
public class Downloads {
    /** Fetches the queued requests not yet successful and marks them so; returns how many files it wrote. */
    public static int complete() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        int written = 0;
        for (int id = 0; id < manager.getRequestCount(); id++) {
            DownloadManager.Request request = manager.getRequest(id);
            if (shadowOf(request).getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
            File file = new File(shadowOf(request).getDestination().getPath());
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            written++;
        }
        return written;
    }
}
