/*
 * Downloads the files of one advertising campaign into a per-campaign folder and reports the
 * outcome to a single delegate. loadContent checks the link and the campaign, then builds one
 * download job per needed file (image, video or compressed playable) and runs them as one task on
 * the shared executor. Task callbacks come back here, clear the pending entry and forward the
 * result to the delegate. _contentLoaded and the pending-task map together decide
 * isContentAvailable, and removeContent deletes the folder and clears the loaded flag.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

class MRGSAdvertisingLoader implements FileLoader.FileLoadingDelegate {

    /**
     * Pending tasks keyed by campaign id; a new load for the same id replaces the entry, and each
     * success or failure callback removes it, so an empty map means nothing is in flight.
     */
    private final TreeMap<String, FileLoader.LoadingTask> _tasks = new TreeMap<>();

    private final MRGSAdvertisingLoadingDelegate _delegate;
    /**
     * Set only by a successful load callback; cleared at the start of every load attempt and by
     * removeContent.
     */
    private boolean _contentLoaded;

    MRGSAdvertisingLoader(MRGSAdvertisingLoadingDelegate delegate) {
        _delegate = delegate;
    }

    void loadContent(MRGSAdvertisingCampaign campaign, File root) {
        loadCampaign(campaign, root);
    }

    /**
     * A null campaign or folder returns silently with no delegate callback. A failed link check is
     * reported as INVALID_LINK and logged to metrics before the campaign/device check runs, which
     * fails as INVALID_REQUEST; only after both pass is a type-specific download started.
     */
    private void loadCampaign(MRGSAdvertisingCampaign campaign, File dir) {
        if (campaign == null || dir == null) {
            return;
        }

        // Reset before validation so a previously loaded campaign no longer counts as available
        // while this one is checked or loading.
        _contentLoaded = false;

        if (!MRGSAdvertisingUtils.validateLink(campaign.getLink())) {
            _contentLoaded = false;
            AdvertisingMetrics.linkCheckingError(campaign.getId());
            _delegate.onContentLoadingFailed(FileLoader.LoadingStatus.INVALID_LINK);
            return;
        }

        boolean valid = MRGSAdvertisingUtils.isValid(campaign, MRGSDevice.getInstance());

        if (!valid) {
            _contentLoaded = false;
            _delegate.onContentLoadingFailed(FileLoader.LoadingStatus.INVALID_REQUEST);
            return;
        }

        // A type outside these three cases starts no task and sends no callback.
        switch (campaign.getType()) {
            case PLAYABLE:
                loadPlayableCampaign(dir, campaign);
                return;
            case STATIC:
                loadStaticCampaign(dir, campaign);
                return;
            case VIDEO:
                loadVideoCampaign(dir, campaign);
                return;
        }
    }

    /**
     * Queues the image picked for the current app width and height (URL in the pair's first, hash
     * in its second) and the video file; each job is skipped when its file name is null, and both
     * jobs carry the campaign's hash-check flag.
     */
    private void loadVideoCampaign(File dir, MRGSAdvertisingCampaign campaign) {

        MRGSLog.function();

        final MRGSPair img = MRGSAdvertisingUtils.getSuitableImagePath(
                campaign,
                MRGSDevice.getInstance().getApplicationWidth(),
                MRGSDevice.getInstance().getApplicationHeight()
        );
        final String imgName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.getInstance());
        final String videoName = MRGSAdvertisingUtils.getVideoFileName(campaign);

        final File campaignDir = MRGSAdvertisingUtils.getCampaignDir(dir, campaign);
        // Creates the folder tree before any job writes into it; an existing folder is left as is.
        campaignDir.mkdirs();

        final ArrayList<FileLoader.Job> jobs = new ArrayList<>();
        final boolean checkHashDisabled = campaign.isCheckHashDisabled();

        if (imgName != null) {
            final File file = new File(campaignDir, imgName);
            FileLoader.Job job = new FileLoader.Job((String) img.first, file, (String) img.second, checkHashDisabled);
            jobs.add(job);
        }

        if (videoName != null) {
            final String videoUrl = campaign.getVideoUrl();
            final File file = new File(campaignDir, videoName);
            final String videoHash = campaign.getVideoHash();
            FileLoader.Job job = new FileLoader.Job(videoUrl, file, videoHash, checkHashDisabled);
            jobs.add(job);
        }

        // The task is recorded before it starts, so isContentAvailable stays false until its
        // callback removes it, even when jobs is empty.
        FileLoader.LoadingTask task = new FileLoader.LoadingTask(campaign.getId(), jobs, this);
        _tasks.put(campaign.getId(), task);
        task.executeOnExecutor(MRGSThreadUtil.getExecutor());
    }

    private void loadStaticCampaign(File dir, MRGSAdvertisingCampaign campaign) {

        MRGSLog.function();

        final MRGSPair img = MRGSAdvertisingUtils.getSuitableImagePath(
                campaign,
                MRGSDevice.getInstance().getApplicationWidth(),
                MRGSDevice.getInstance().getApplicationHeight()
        );
        final String imgName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.getInstance());


        final File campaignDir = MRGSAdvertisingUtils.getCampaignDir(dir, campaign);
        campaignDir.mkdirs();

        final ArrayList<FileLoader.Job> jobs = new ArrayList<>();

        if (imgName != null) {
            final File file = new File(campaignDir, imgName);
            // Uses the constructor without the hash-check flag, unlike the video path.
            FileLoader.Job job = new FileLoader.Job((String) img.first, file, (String) img.second);
            jobs.add(job);
        }

        FileLoader.LoadingTask task = new FileLoader.LoadingTask(campaign.getId(), jobs, this);
        _tasks.put(campaign.getId(), task);
        task.executeOnExecutor(MRGSThreadUtil.getExecutor());
    }

    private void loadPlayableCampaign(File dir, MRGSAdvertisingCampaign campaign) {

        MRGSLog.function();


        final String playableName = MRGSAdvertisingUtils.getPlayableCompressedFileName(campaign);

        final File campaignDir = MRGSAdvertisingUtils.getCampaignDir(dir, campaign);
        campaignDir.mkdirs();


        final ArrayList<FileLoader.Job> jobs = new ArrayList<>();

        if (playableName != null) {
            String playableUrl = campaign.getPlayableUrl();
            String playableHash = campaign.getPlayableHash();
            final File file = new File(campaignDir, playableName);
            FileLoader.Job job = new FileLoader.Job(playableUrl, file, playableHash);
            jobs.add(job);
        }

        // The compressed playable goes through the zip-specific task type rather than the plain
        // loading task.
        FileLoader.LoadingTask task = new FileLoader.ZipLoadingTask(campaign.getId(), jobs, this);
        _tasks.put(campaign.getId(), task);
        task.executeOnExecutor(MRGSThreadUtil.getExecutor());
    }

    /**
     * The flag is set and the entry removed before the delegate is told, so a delegate that asks
     * isContentAvailable at once sees true when no other task is pending.
     */
    @Override
    public void onContentLoaded(String campaignId) {
        _contentLoaded = true;
        _tasks.remove(campaignId);
        _delegate.onContentLoaded();
    }

    @Override
    public void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus status) {
        _tasks.remove(campaignId);
        _delegate.onContentLoadingFailed(status);
    }

    boolean isContentAvailable() {
        // Example: one task finished successfully while another campaign's task is still pending
        // gives true && false, so false.
        return _contentLoaded && _tasks.size() == 0;
    }

    /**
     * Checks the campaign folder, then each expected file name in the order image, video,
     * playable; every non-null name overwrites the result, so the answer reflects the last such
     * file. A missing folder gives false.
     */
    public boolean exists(File dir, MRGSAdvertisingCampaign campaign) {
        final File campaignDir = MRGSAdvertisingUtils.getCampaignDir(dir, campaign);

        boolean exists = false;

        if (campaignDir.exists()) {
            String imgName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.getInstance());
            if (imgName != null) {
                exists = new File(campaignDir, imgName).exists();
            }

            String videoName = MRGSAdvertisingUtils.getVideoFileName(campaign);
            if (videoName != null) {
                exists = new File(campaignDir, videoName).exists();
            }

            String playableName = MRGSAdvertisingUtils.getPlayableCompressedFileName(campaign);
            if (playableName != null) {
                exists = new File(campaignDir, playableName).exists();
            }
        }
        return exists;
    }

    void removeContent(MRGSAdvertisingCampaign campaign, File dir) {
        final File campaignDir = MRGSAdvertisingUtils.getCampaignDir(dir, campaign);
        // The flag is cleared regardless of the delete's outcome; entries in _tasks are not
        // touched.
        MRGSFileManager.deleteDirectory(campaignDir);
        _contentLoaded = false;
    }

    /**
     * Receives the outcome of loads started here: failures carry a LoadingStatus, success carries
     * nothing.
     */
    interface MRGSAdvertisingLoadingDelegate {

        void onContentLoaded();

        void onContentLoadingFailed(FileLoader.LoadingStatus status);
    }
}
