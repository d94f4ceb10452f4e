/*
 * Hosts a one-page ViewPager holding the math fragment and connects it to the native euclideus
 * library loaded in the static block. Startup sets the platform, initializes the engine, passes it
 * three bundled text assets, sets the external files path, and then imports the auto-saved
 * settings. onStop exports the settings back to app-private storage and sets the cancel flag,
 * which onResume clears again. Expressions are evaluated off the UI thread by EuclideusWorker.
 * While ew is non-null, an evaluation is running and both load helpers return null.
 */
package com.dordalix.euclideus;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class EuclideusMainActivity extends AppCompatActivity {

    static {System.loadLibrary("euclideus");}

    /**
     * Its mathtag lets this activity and the worker find the math fragment by tag.
     */
    private EuclideusPagerAdapter epa;
    /**
     * Index of the selected pager page, kept current by PageListener.
     */
    public int currentpage;
    private ShareActionProvider mShareActionProvider;
    /**
     * The running evaluation task, or null when idle; ExecuteMathTask sets it and onPostExecute
     * clears it.
     */
    private EuclideusWorker ew = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.support.v7.app.ActionBar b = getSupportActionBar();
        b.setDisplayShowHomeEnabled(true);
        b.setLogo(R.drawable.ic_launcher);
        b.setDisplayUseLogoEnabled(true);

        setContentView(R.layout.activity_euclideus_main);
        currentpage = 0;
        epa = new EuclideusPagerAdapter(getSupportFragmentManager());
        ViewPager viewpager = findViewById(R.id.viewpager);
        // Keeps all getCount() pages alive offscreen, so the math fragment is not torn down when
        // paged away.
        viewpager.setOffscreenPageLimit(epa.getCount());
        viewpager.setAdapter(epa);
        PageListener pagelistener = new PageListener();
        viewpager.addOnPageChangeListener(pagelistener);

        // The engine receives the SDK level as its platform before initializeEuclideus runs.
        this.setArbevalPlatform(Build.VERSION.SDK_INT);

        this.initializeEuclideus();

        AssetManager assetmanager = getAssets();
        // Each asset is read into a byte array and handed to the engine; a missing, unreadable or
        // empty asset arrives as null.
        importEuclideusInit(loadEuclideusAsset(assetmanager, "init.txt"));
        importEuclideusInstructions(loadEuclideusAsset(assetmanager, "euclideus_instructions.txt"));
        importEuclideusProgrammingInstructions(loadEuclideusAsset(assetmanager, "euclideus_programming_instructions.txt"));
        File sd_dir = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and the local path
        // is then left unset.
        if (sd_dir != null) {
            setEuclideusLocalPath(sd_dir.getPath() + "/");
        }
        // Reads back what onStop saved under the same name and type 0; when the file does not
        // exist yet, null is passed.
        importEuclideusSettings(loadEuclideusState("euclideus_auto_save"), 0);

    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Uses the same file name and type that onCreate reads back.
        saveEuclideusState("euclideus_auto_save", 0);
        // Sets the engine's cancel flag to 1; onResume and both worker hooks reset it to 0.
        setArbevalCancel(1);
    }

    /**
     * Reads the asset with one read call into a 1 MiB buffer and returns a copy trimmed to the
     * byte count that call reported. Returns null while a task is running, when opening or reading
     * fails, or when no bytes were read.
     */
    private byte[] loadEuclideusAsset(AssetManager am, String file_name)
    {
        byte[] contents = null;
        int read = 0;

        if (ew == null) {
            try {
                DataInputStream dis = new DataInputStream(am.open(file_name));
                contents = new byte[1024*1024];
                read = dis.read(contents);
                dis.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            if (null != contents) {
                if (read <= 0) return null;
                byte[] temp = new byte[read];
                System.arraycopy(contents, 0, temp, 0, read);
                return temp;
            }
        }
        return null;
    }

    /**
     * Reads a file in the layout saveEuclideusState writes: a big-endian int length, then that
     * many bytes fetched with one read call. Returns null while a task is running, when the file
     * cannot be opened or read, or when the read yields no bytes (a stored length of 0 included).
     */
    private byte[] loadEuclideusState(String file_name)
    {
        byte[] contents = null;
        int read = 0;

        if (ew == null) {
            try (DataInputStream dis = new DataInputStream(openFileInput(file_name))) {
                contents = new byte[dis.readInt()];
                read = dis.read(contents);
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            if (null != contents) {
                if (read <= 0) return null;
                return contents;
            }
        }
        return null;
    }

    /**
     * Writes the engine's exported settings of the given type as a length-prefixed blob to
     * app-private storage, replacing any earlier file of that name. Names containing '.' are
     * skipped, and nothing is written when the export is null or empty.
     */
    private void saveEuclideusState(String file_name, int type)
    {
        if (file_name.contains(".")) return;
        byte[] contents = exportEuclideusSettings(type);
        if (null != contents && contents.length > 0) {
            try (DataOutputStream out = new DataOutputStream(openFileOutput(file_name, Context.MODE_PRIVATE))) {
                out.writeInt(contents.length);
                out.write(contents);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The fragment calls this only when its is_running flag is false. The thread pool executor
     * lets the worker run alongside other AsyncTasks.
     */
    public void ExecuteMathTask(String expression)
    {
        ew = new EuclideusWorker();
        ew.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, expression);
    }

    /**
     * Runs one evaluation. onPreExecute freezes the math fragment on the UI thread, arbeval runs
     * in the background with output type 1, and onPostExecute hands the result string back and
     * clears ew.
     */
    private class EuclideusWorker extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            EuclideusMathFragment frag = (EuclideusMathFragment)getSupportFragmentManager().findFragmentByTag(epa.mathtag);
            frag.freezeUI();
            // Clears any earlier cancel request so the new evaluation starts with the flag at 0.
            setArbevalCancel(0);
        }

        protected String doInBackground(String... expression) {
            return arbeval(expression[0], 1);
        }

        protected void onPostExecute(String math_results) {
                EuclideusMathFragment frag = (EuclideusMathFragment) getSupportFragmentManager().findFragmentByTag(epa.mathtag);
                // The fragment can be gone by the time the result arrives; the result is then
                // dropped, but ew is still cleared.
                if (frag != null) {
                    frag.unFreezeUI(math_results);
                }
            ew = null;
            setArbevalCancel(0);
        }
    }

    private class PageListener extends ViewPager.SimpleOnPageChangeListener
    {
        public void onPageSelected(int position)
        {
            currentpage = position;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setArbevalCancel(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.euclideus_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each of the three items below appends a history row that holds a fixed label and native
        // text. The row is added only to the adapter; appendHistoryItem is not called, so the
        // engine's history does not receive it.
        int id = item.getItemId();
        if (id == R.id.action_about) {
            String euclideus_about = printAbout();
            EuclideusMathFragment frag = (EuclideusMathFragment)getSupportFragmentManager().findFragmentByTag(epa.mathtag);
            frag.m_adapter.add(new Item());
            Item cur = frag.m_adapter.getItem(frag.m_adapter.getCount() - 1);
            if (cur != null) {
                cur.setInput("__ About Euclideus __");
                cur.setOutput(euclideus_about);
            }
            // The list has a footer view, so getCount() is one more than the number of rows. With
            // 3 rows plus the footer, the count is 4 and index 2, the last row, is selected.
            int current = frag.historylistview.getCount() - 2;
            frag.historylistview.setSelection(current);
            return true;
        }

        if (id == R.id.action_instructions) {
            String euclideus_instructions = printInstructions();
            EuclideusMathFragment frag = (EuclideusMathFragment)getSupportFragmentManager().findFragmentByTag(epa.mathtag);
            frag.m_adapter.add(new Item());
            Item cur = frag.m_adapter.getItem(frag.m_adapter.getCount() - 1);
            if (cur != null) {
                cur.setInput("__ Instructions __");
                cur.setOutput(euclideus_instructions);
            }
            int current = frag.historylistview.getCount() - 2;
            frag.historylistview.setSelection(current);
            return true;
        }

        if (id == R.id.action_instructions_programming) {
            String euclideus_instructions = printProgrammingInstructions();
            EuclideusMathFragment frag = (EuclideusMathFragment)getSupportFragmentManager().findFragmentByTag(epa.mathtag);
            frag.m_adapter.add(new Item());
            Item cur = frag.m_adapter.getItem(frag.m_adapter.getCount() - 1);
            if (cur != null) {
                cur.setInput("__ Programming Instructions __");
                cur.setOutput(euclideus_instructions);
            }
            int current = frag.historylistview.getCount() - 2;
            frag.historylistview.setSelection(current);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Native methods implemented in the euclideus library
     */
    public native void setEuclideusLocalPath(String path);
    public native void importEuclideusInit(byte[] input);
    public native void importEuclideusInstructions(byte[] input);
    public native void importEuclideusProgrammingInstructions(byte[] input);
    public native byte[] exportEuclideusSettings(int type);
    public native void importEuclideusSettings(byte[] input, int type);
    public native void initializeEuclideus();
    public native String historyToString();
    public native String[] getFInfo(String name, int checkBuiltin);
    public native String restoreAssignments();
    public native String printAssignments();
    public native String getFunctionLabels();
    public native void clearArbevalHistory();
    /**
     * Runs synchronously on the calling thread; the worker passes output type 1 and the fragment's
     * backup long-press passes 0.
     */
    public native String arbeval(String expression, int preferredoutputtype);
    public native void setArbevalPlatform(int platform);
    /**
     * Set to 1 from onStop and from the fragment's abort path, and to 0 from onResume and both
     * worker hooks.
     */
    public native void setArbevalCancel(int cancel);
    public native void appendHistoryItem(String input, String output);
    public native void removeHistoryItem(int index);
    public static native String printAbout();
    public static native String printInstructions();
    public static native String printProgrammingInstructions();
}
