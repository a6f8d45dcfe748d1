/*
 * Checks helper rules through the same calls the app makes: breadcrumb paths and their server
 * form, e-mail and file-name checks, cache-file naming, sorting a missing folder, clearing the
 * folder grid's selection, and the threading and cancelling of both task bases. The task test
 * drives Probe, whose latch holds the worker inside doInBackground until the test lets it go. Auth
 * info is removed after each test.
 */
package com.vallemex.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import com.vallemex.android.lib.file.FileSorter;

import com.vallemex.android.lib.asynctask.DAsyncTask;
import com.vallemex.android.lib.asynctask.ZAsyncTask;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.util.ValidateUtil;
import com.vallemex.tablet.actor.FileDownloadActor;
import com.vallemex.tablet.adapter.FolderGridAdapter;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.vo.ServiceFolderVO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules the jobs rest on, each as the app's own code uses it: the breadcrumb path, the e-mail and
 * file-name checks, the folder grid's selection, and the bases of the app's tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @After
    public void signedOut() {
        // Removes any stored session so it cannot carry into later tests in the same JVM.
        AuthService.removeAuthInfo();
    }

    @Test
    public void breadcrumbPathSplitsBackIntoTheServerPath() {
        // makePath joins a head and a tail with " > ", so two calls give three crumbs; the next
        // line shows that an empty head yields the tail alone, with no separator.
        final String path = StringUtil.makePath(StringUtil.makePath("My Storage", "Docs"), "Year End");
        assertEquals("My Storage > Docs > Year End", path);
        assertEquals("Docs", StringUtil.makePath("", "Docs"));
        final Intent start = new Intent(RuntimeEnvironment.getApplication(), UploadPhotoVideoActivity.class)
                .putExtra("fileId", "s:12:34").putExtra("filePath", path);
        final UploadPhotoVideoActivity upload = Robolectric.buildActivity(UploadPhotoVideoActivity.class, start)
                .create().get();
        // The asserted mapping: fileId "s:12:34" with "My Storage > Docs > Year End" gives
        // "s:12/Docs/Year End". The id without its last ":34" takes the first crumb's place, and
        // the other crumbs are joined by "/".
        assertEquals("s:12/Docs/Year End", ReflectionHelpers.getField(upload, "servicePath"));
    }

    @Test
    public void emailCheckAcceptsOnlyAWholeAddress() {
        assertTrue(ValidateUtil.isValidEmailAddress("first.last+tag@mail.example.co.kr"));
        // null and "" are in the list, so the check must return false for them rather than throw;
        // "a@b" shows that a domain without a dot is refused.
        for (String bad : Arrays.asList(null, "", "no-at-sign", "a@b", "two@@example.com", "a b@example.com")) {
            assertFalse(bad, ValidateUtil.isValidEmailAddress(bad));
        }
    }

    @Test
    public void fileNameChecksRefuseAndReplaceReservedCharacters() {
        // FileRenameActor checks the edited base name with the old extension put back.
        assertTrue(ValidateUtil.isValidFileName("Year End 2.pdf"));
        // A name of blanks only and a name with "%" are refused along with the characters reserved
        // in file paths.
        for (String bad : Arrays.asList(null, "   ", "a/b.pdf", "a\\b", "a:b", "a*b", "a?b", "a|b", "a\"b",
                "a<b", "a>b", "50%.txt")) {
            assertFalse(bad, ValidateUtil.isValidFileName(bad));
        }
        // FileDownloadActor saves under the name made valid, a Google Docs ".g" extension shortened.
        assertEquals("a_b_c_.txt", FileDownloadActor.chkFileName("a/b:c?.txt"));
        assertEquals("plan.v2.doc", FileDownloadActor.chkFileName("plan.v2.gdoc"));
    }

    @Test
    public void longIdsThatShareTheirStartKeepTheirOwnCacheFiles() throws Exception {
        // The long repeated prefix makes the two ids differ only far into the string, so a cache
        // name built from the start alone would put both in one file. The third check shows that
        // the same id maps to the same file each time.
        final String shared = "dropbox:key:" + "/Photos/Trips/2014 Summer Holiday in the Mountains".repeat(4);
        final File first = FileUtil.getCachedFile(shared + "/a.jpg"), second = FileUtil.getCachedFile(shared + "/b.jpg");
        assertNotEquals(first, second);
        assertEquals(first, FileUtil.getCachedFile(shared + "/a.jpg"));
    }

    @Test(expected = IOException.class)
    public void sortingAPathThatIsNoFolderThrowsIOException() throws Exception {
        // The folder is never created, so sort must fail with IOException rather than treat it as
        // empty.
        FileSorter.sort(new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing").getPath());
    }

    @Test
    public void clearingTheSelectionReachesCellsFirstBuiltFurtherDown() {
        final List<ServiceFolderVO> items = new ArrayList<ServiceFolderVO>();
        for (String name : Arrays.asList("a.txt", "b.txt", "c.txt")) {
            final ServiceFolderVO vo = ServiceFolderVO.newInstance();
            vo.id = "MyStorage:" + name;
            vo.name = name;
            items.add(vo);
        }
        final FolderGridAdapter adapter = new FolderGridAdapter(RuntimeEnvironment.getApplication(),
                R.layout.fr_folder_detail_grid_item, items);
        // The cell is built for position 2 before anything is selected, with no convertView and no
        // parent. unSelectAll must therefore reset the item's flag and also the background of a
        // cell that already exists.
        final View cell = adapter.getView(2, null, null); // the grid scrolled before building it
        adapter.select(2);
        adapter.unSelectAll();
        assertFalse(items.get(2).selected);
        // A ColorDrawable background is taken here as the selection highlight.
        assertFalse(cell.getBackground() instanceof ColorDrawable);
    }

    @Test
    public void tasksWorkOffTheMainThreadDeliverOnItAndStopWhenCancelled() throws Exception {
        final Thread main = Looper.getMainLooper().getThread();
        // Runs the same checks against HighAsyncTask first, then DAsyncTask.
        for (boolean high : new boolean[] {true, false}) {
            final Probe ran = new Probe(high), cancelled = new Probe(high);
            ran.task.execute("x");
            // Releasing the latch lets work return at once instead of waiting up to 20 s.
            ran.go.countDown();
            Host.waitUntil(() -> ran.result != null);
            assertNotSame(main, ran.worker);
            // progress adds the thread and then 7, and post adds the thread; main, 7, main shows
            // that both callbacks ran on the main looper's thread, in that order.
            assertEquals(Arrays.asList(main, 7, main), ran.delivered);
            assertEquals("x!", ran.result);

            // A private single-thread pool lets awaitTermination prove that the worker's run has
            // returned.
            final ExecutorService pool = Executors.newSingleThreadExecutor(); // to see the run end
            cancelled.task.executeOnExecutor(pool, "x");
            Host.waitUntil(() -> cancelled.worker != null);
            // The worker is blocked on go, which this probe never releases, so only the interrupt
            // from cancel(true) ends its wait.
            cancelled.task.cancel(true);
            assertTrue(cancelled.task.isCancelled());
            pool.shutdown();
            assertTrue(pool.awaitTermination(20, TimeUnit.SECONDS));
            // Runs anything the cancelled task queued for the main thread, so a late onPostExecute
            // would set result before it is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(cancelled.cancelSeen);
            assertNull(cancelled.result);
        }
    }

    /** Runs a HighAsyncTask or a DAsyncTask and keeps what it saw. */
    static final class Probe {
        final CountDownLatch go = new CountDownLatch(1);
        final List<Object> delivered = new ArrayList<Object>();
        final ZAsyncTask<String, Integer, String> task;
        /**
         * Written on the worker thread and polled by the test thread, hence volatile.
         */
        volatile Thread worker;
        volatile boolean cancelSeen;
        /**
         * Set only by onPostExecute, so null means the result was never delivered.
         */
        String result;

        Probe(boolean high) {
            // Both bases route to the same three helpers, so one set of assertions holds for
            // either.
            task = high ? new HighAsyncTask<String, Integer, String>() {
                protected String doInBackground(String... in) { return work(in[0], () -> publishProgress(7)); }
                protected void onProgressUpdate(Integer... v) { progress(v[0]); }
                protected void onPostExecute(String r) { post(r); }
            } : new DAsyncTask<String, Integer, String>() {
                protected String doInBackground(String... in) { return work(in[0], () -> publishProgress(7)); }
                protected void onProgressUpdate(Integer... v) { progress(v[0]); }
                protected void onPostExecute(String r) { post(r); }
            };
        }

        void progress(Integer value) { delivered.addAll(Arrays.asList(Thread.currentThread(), value)); }

        void post(String r) { delivered.add(Thread.currentThread()); result = r; }

        /**
         * Records the worker thread and publishes 7 before blocking, so progress is sent while the
         * task is still running.
         */
        String work(String in, Runnable publish) {
            worker = Thread.currentThread();
            publish.run();
            try {
                go.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException cancelled) { // cancel(true) interrupts the worker
            }
            // Read after the wait ends, so for the cancelled probe it records that isCancelled is
            // already true. The method still returns "x!", and the test checks that this value is
            // not delivered.
            cancelSeen = task.isCancelled();
            return in + "!";
        }
    }
}
