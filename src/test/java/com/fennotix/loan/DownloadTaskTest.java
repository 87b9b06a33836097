/*
 * Tests DownloadTask against the in-process server, which serves files written to its files
 * directory at a set byte rate. A shared listener collects size strings, per-mille progress and
 * finish lines. rows() reads the ranges saved for task "t1" as start, end and bytes done. The
 * cases cover a full four-range download, stopping and resuming from saved rows, a file that
 * changed size in between, tasks running side by side, the network check that holds back
 * non-forced tasks until wifi, small files, and a size that cannot be read.
 */
package com.fennotix.loan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.fennotix.loan.tool.download.DownloadListener2;
import com.fennotix.loan.tool.download.DownloadTask;
import com.fennotix.loan.tool.download.ThreadDao;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class DownloadTaskTest extends AppTest {
    /**
     * These are thread-safe lists, since the test thread reads them while the tasks report.
     */
    private final List<String> sizes = new CopyOnWriteArrayList<>();
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    private final List<String> finished = new CopyOnWriteArrayList<>();
    private final DownloadListener2 listener = new DownloadListener2() {
        @Override
        public void onProgress(String totalSize, String speed, int permille, int status) {
            sizes.add(totalSize);
            progress.add(permille);
        }

        @Override
        public void onFinish(String totalSize, String filePath) {
            finished.add(totalSize + " " + filePath);
        }
    };
    private Context context;
    /**
     * The bytes served as app.apk, kept so the downloaded file can be compared with them.
     */
    private byte[] data;

    @Before
    public void serveFile() throws Exception {
        // ThreadDao keeps the first context's database; each test has a new application.
        ReflectionHelpers.setStaticField(ThreadDao.class, "dbHelper", null);
        context = RuntimeEnvironment.getApplication();
        data = new byte[300000];
        // A fixed seed gives the same 300000 bytes on every run.
        new Random(7).nextBytes(data);
        Files.write(new File(files, "app.apk").toPath(), data);
    }

    private DownloadTask task(String id, String name, boolean force) {
        // The working path swaps .apk for .download. The finished file is expected under the .apk
        // name in the cache directory, as apk() shows.
        return new DownloadTask(context, id, AppConfig.baseUrl + "files/" + name,
                new File(context.getCacheDir(), name.replace(".apk", ".download")).getPath(), listener, force);
    }

    /** Off AsyncTask's serial executor, where a finished task still waits up to 10 s before it ends. */
    private DownloadTask start(String name, boolean force) {
        return (DownloadTask) task("t1", name, force).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private File apk() {
        return new File(context.getCacheDir(), "app.apk");
    }

    private static long[][] rows() {
        Cursor cursor = ThreadDao.getThreadInfo("t1");
        long[][] rows = new long[cursor.getCount()][];
        for (int i = 0; i < rows.length; i++, cursor.moveToNext()) {
            // Columns 1 to 3 are read as range start, inclusive end and bytes done.
            rows[i] = new long[]{cursor.getLong(1), cursor.getLong(2), cursor.getLong(3)};
        }
        cursor.close();
        return rows;
    }

    @Test
    public void downloadsFourRangesToIdenticalApk() throws Exception {
        // At 100000 bytes per second, the 300000-byte file takes about 3 s, which leaves room for
        // several progress reports.
        server.bytesPerSecond = 100000;
        task("t1", "app.apk", true).execute();
        await(() -> !finished.isEmpty());
        // 300000 / 1024 = 292.97K, reported as done/total with the final path.
        assertEquals("292.97K/292.97K " + apk().getPath(), finished.get(0));
        assertArrayEquals(data, Files.readAllBytes(apk().toPath()));
        assertEquals(4, rows().length);
        assertTrue(progress.size() > 0);
        // Progress never goes down and never exceeds 1000 per mille.
        for (int i = 0; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= (i == 0 ? 0 : progress.get(i - 1)) && progress.get(i) <= 1000);
        }
    }

    /** Starts app.apk slowly and stops it once some bytes are in; its workers save their rows. */
    private void stopPartWay() throws Exception {
        server.bytesPerSecond = 50000;
        DownloadTask first = start("app.apk", true);
        await(() -> progress.stream().anyMatch(p -> p > 0));
        first.stop();
        // A stopped task returns STATUS_STOP from get.
        assertEquals("STATUS_STOP", first.get());
        // The pause gives the workers time to save their rows before they are read.
        Thread.sleep(300);
    }

    @Test
    public void stoppedTaskResumesFromSavedRows() throws Exception {
        stopPartWay();
        long saved = 0;
        for (long[] row : rows()) {
            // The third column is the number of bytes each range had finished.
            saved += row[2];
        }
        assertTrue(saved > 0 && saved < data.length);

        progress.clear();
        start("app.apk", true);
        await(() -> !finished.isEmpty());
        assertArrayEquals(data, Files.readAllBytes(apk().toPath()));
        // The first report after resuming already counts the saved bytes. For example, 150000 of
        // 300000 bytes saved means at least 500.
        assertTrue(progress.isEmpty() || progress.get(0) >= saved * 1000 / data.length);
    }

    @Test
    public void resumeAfterTheFileChangedSizeStartsAfresh() throws Exception {
        stopPartWay();
        // The resumed ranges are short; the new file's ranges take longer.
        data = new byte[1200000];
        new Random(9).nextBytes(data);
        // The served file is replaced after the stop, so the saved rows no longer fit its size.
        Files.write(new File(files, "app.apk").toPath(), data);
        server.bytesPerSecond = 200000;
        start("app.apk", true);
        await(() -> !finished.isEmpty());
        assertArrayEquals(data, Files.readAllBytes(apk().toPath()));
    }

    @Test
    public void tasksStartedTogetherBothStartAtOnce() throws Exception {
        // Wifi is set first, so neither non-forced task has to wait for it.
        wifi();
        Files.write(new File(files, "two.apk").toPath(), data);
        task("t1", "app.apk", false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        task("t2", "two.apk", false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Each task checks the network as it starts, so neither waits 1.5 s for the other's check.
        for (int i = 0; i < 60 && finished.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Both must finish within 60 rounds of 25 ms, about 1.5 s of sleep.
        assertEquals(2, finished.size());
    }

    @Test
    public void forcedTaskRunsBesideOneThatWaits() throws Exception {
        Files.write(new File(files, "two.apk").toPath(), data);
        // On mobile data the forced task downloads while the other waits for wifi.
        start("app.apk", true);
        DownloadTask waiting = (DownloadTask) task("t2", "two.apk", false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        await(() -> !finished.isEmpty());
        // Stopped so the waiting task does not outlive the test.
        waiting.stop();
        assertArrayEquals(data, Files.readAllBytes(apk().toPath()));
    }

    @Test
    public void fileTheProbeCompletedIsCutToSizeAndEnds() throws Exception {
        // A small file often arrives whole through the size probe before the ranges are made.
        Files.write(new File(files, "small.apk").toPath(), new byte[3000]);
        // Six runs with ids s0 to s5, each a fresh task on the same file.
        for (int i = 0; i < 6; i++) {
            finished.clear();
            task("s" + i, "small.apk", true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            await(() -> !finished.isEmpty());
            // The finished file is exactly 3000 bytes, no longer.
            assertEquals(3000, new File(context.getCacheDir(), "small.apk").length());
        }
    }

    @Test
    public void unreadableSizeFails() throws Exception {
        // missing.apk is never written, so no size can be read, and get returns the failure text.
        assertEquals("file size fail", start("missing.apk", true).get());
        assertTrue(finished.isEmpty());
    }

    @Test
    public void waitingTaskSplitsFourRangesAndStartsOnWifi() throws Exception {
        data = new byte[1048576];
        new Random(3).nextBytes(data);
        Files.write(new File(files, "big.apk").toPath(), data);
        // On mobile data and without force no range starts; the task waits and reports.
        start("big.apk", false);
        await(() -> !sizes.isEmpty());
        // 1048576 bytes is 1024.00K, with nothing done yet.
        assertEquals("0B/1024.00K", sizes.get(0));
        assertEquals(0, (int) progress.get(0));
        // 1048576 / 4 = 262144 bytes per range, with inclusive ends: 0 to 262143, 262144 to
        // 524287, and so on.
        assertArrayEquals(new long[][]{{0, 262143, 0}, {262144, 524287, 0}, {524288, 786431, 0}, {786432, 1048575, 0}}, rows());
        wifi();
        await(() -> !finished.isEmpty());
        assertArrayEquals(data, Files.readAllBytes(new File(context.getCacheDir(), "big.apk").toPath()));
    }

    private void wifi() {
        // A connected wifi network becomes the active one, which lets the waiting task start.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }
}
