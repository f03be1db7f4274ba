// Stands in for the Play expansion-file downloader screen (google.downloader.DownloaderActivity),
// which no registry serves. The real one downloads the expansion files through Play; here there is
// no Play store, so it reports the download as unavailable: it finishes with RESULT_CANCELED for
// the caller that started it with startActivityForResult (extra "mainActivity" names that caller).
package google.downloader;

import android.app.Activity;
import android.os.Bundle;

public class DownloaderActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
