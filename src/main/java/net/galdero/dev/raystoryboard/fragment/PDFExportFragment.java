/*
 * Builds a printable storyboard sheet inside a dialog and saves a snapshot of it as a PDF or JPEG
 * in the folder given by the "path" argument. onCreateView inflates the dialog, adds a header view
 * to the sheet and creates the row machine. onStart then starts two threads: a producer builds one
 * row view per group from the host activity's data provider, and a consumer takes rows from a
 * bounded queue and posts each one, after a separator, onto the sheet through the activity's UI
 * handler. onResume fills in the header from the current slot. The export buttons draw the sheet
 * as it is laid out at that moment, and dismissing the dialog interrupts both threads.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import net.galdero.dev.raystoryboard.MainActivity;
import net.galdero.dev.raystoryboard.R;
import net.galdero.dev.raystoryboard.data.RayDataProvider;
import net.galdero.dev.raystoryboard.utils.ImageLoader;
import net.galdero.dev.raystoryboard.utils.MyDebugger;
import net.galdero.dev.raystoryboard.utils.TextUtils;

public class PDFExportFragment extends DialogFragment {
    @BindView(R.id.export_2pdf_button)
    Button clickPDFExportButton;
    @BindView(R.id.export_2jpg_button)
    Button clickJPGExport;
    @BindView(R.id.progress)
    ProgressBar progressBar;

    final int width = 1920;
    final int height = 2940;

    private static final String TAG = "PDF_EXPORT_FRAGMENT";
    int pageCount;
    /**
     * Hold the PDF being built during a single clickPDFExport call.
     */
    PdfDocument document;
    PdfDocument.Page page;
    View exportView;
    LayoutInflater ltInflater;
    String path;
    /**
     * The header view added to the sheet in onCreateView, kept so onResume can fill in its text
     * fields.
     */
    View headerStatement;
    /**
     * Shared by both worker threads; it is created in onCreateView, before onStart starts them.
     */
    RowProducerConsumerClass rowMachine;
    Thread producerThread;
    Thread consumerThread;

    /**
     * A bounded producer-consumer queue of row views: the producer builds rows off the main thread
     * and the consumer forwards them to the sheet, with both synchronising on lock. A null entry
     * in the list tells the consumer to stop.
     */
    class RowProducerConsumerClass
    {
        /**
         * At most 10 finished rows wait in the list, because the producer blocks when it is full;
         * this limits how many inflated rows and their bitmaps exist at once.
         */
        private final int LIMIT = 10;
        private LinkedList<View> list = new LinkedList<>();
        private Object lock = new Object();
        private View parent;
        int runningHeight = 0;

        public RowProducerConsumerClass(View parent) {
            this.parent = parent;
        }

        /**
         * Builds rows for groups 0 to groupCount-1 in order, reading the group count again on each
         * pass. A null from makeRow means the host activity was gone, and the same index is tried
         * on the next pass. An interrupt, or a NullPointerException when the host is gone, returns
         * early without adding the final row or the end marker.
         */
        private void produce() throws InterruptedException
        {
            int idx = 0;
            try {
                while (idx<getHostActivity()
                        .getDataProvider().getGroupCount()) {
                    synchronized (lock) {

                        // Waits while LIMIT rows are queued. wait releases the lock so the
                        // consumer can drain the list, and the loop checks again after every
                        // wake-up.
                        while (list.size() == LIMIT)
                            lock.wait();

                        // makeRow runs while the lock is held, so the consumer cannot take a row
                        // while images are loading.
                        View row = makeRow(idx);
                        if (row != null) {
                            list.add(row);
                            idx++;
                        }

                        // Wakes the consumer, which may be waiting on an empty list.
                        lock.notify();
                    }
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                return;
            } catch (NullPointerException npe) {
                npe.printStackTrace();
                return;
            }
                // After the last group comes a closing row. It and the null marker are added
                // together under the lock without checking LIMIT, so the list can briefly hold 12
                // entries.
                View finalRow = ltInflater.inflate(R.layout.pdf_export_final_row,
                        (ViewGroup) parent, false);
                synchronized (lock) {
                    list.add(finalRow);
                    // null marks the end of the rows for the consumer
                    list.add(null);
                    lock.notify();
                }
        }

        /**
         * Takes entries in the order they were added and inserts each into the sheet until it
         * reads the null marker. It then posts hiding of the progress bar to the UI thread.
         */
        private void consume() throws InterruptedException, IllegalArgumentException
        {
            boolean complete = false;
            while (!complete) {
                View rowView = null;
                synchronized (lock) {
                    // Waiting in a loop guards against wake-ups when nothing is queued.
                    while (list.size() == 0) {
                        lock.wait();
                    }
                    rowView = list.removeFirst();
                    // Wakes the producer in case it is blocked on a full list.
                    lock.notify();
                }
                // insertView runs outside the lock, so the producer can keep building rows
                // meanwhile.
                if (rowView!=null)
                    insertView(rowView);
                else
                {
                    complete = true;
                    // The fragment may be detached by now; there is then no bar to hide.
                    MainActivity host = getHostActivity();
                    if (host!=null)
                        host.handlerUI.post(new Runnable() {
                            @Override
                            public void run() {
                                if (progressBar!=null)
                                    progressBar.setVisibility(View.GONE);

                            }
                        });

                }
            }
        }

        /**
         * Inflates one row for group i and fills it from the data provider. The action field gets
         * "Frame #" with i+1, then the length and start time without headers, then the action
         * text; i = 0 gives "Frame #1" on the first line. Returns null at any check that finds the
         * host activity gone.
         */
        private View makeRow(int i)
        {
            View layout = ltInflater.inflate(R.layout.pdf_export_row_layout,
                    (ViewGroup) parent, false);
            TextView tv = layout.findViewById(R.id.pdf_action_field);
            if (getHostActivity()==null)
                return null;
            tv.setText("Frame #"+(i + 1) +  "\n" +
                            (getHostActivity()
                                    .getDataProvider().getChildItem(i, RayDataProvider.TIME_TYPE_CHILD_POSITION)).getLengthTime().toStringNoHeader() + " | " +
                            (getHostActivity()
                            .getDataProvider()
                            .getGroupItem(i))
                            .getStartTime().toStringNoHeader() +
                            "\n" +
                            (getHostActivity()
                            .getDataProvider()
                            .getChildItem(i, RayDataProvider.ACTION_TYPE_CHILD_POSITION)).getText()
            );
            if (getHostActivity()==null)
                return null;
            TextView soundView = layout.findViewById(R.id.pdf_sound_field);
            String sound = (getHostActivity()
                    .getDataProvider()
                    .getChildItem(i, RayDataProvider.SOUND_TYPE_CHILD_POSITION)).getText();
            // A sound text that is just the "SOUND: " prefix counts as no sound. The sound field
            // is hidden, and the action and extra fields each get weight 5 so they share the row.
            if (sound.equals("SOUND: "))
                {
                    tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 5f));
                    soundView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    soundView.setVisibility(View.GONE);
                    View extraField = layout.findViewById(R.id.pdf_extra_field);
                    extraField.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 5f));
                }
                else
                {

                    soundView.setText(sound);
                    // Only rows that have sound get the tinted background.
                    soundView.setBackgroundColor(getHostActivity().getResources().getColor(R.color.blueGrey_50));
                }

            if (getHostActivity()==null)
                return null;
            TextView extraView = layout.findViewById(R.id.pdf_extra_field);
            String extra = (getHostActivity()
                    .getDataProvider()
                    .getChildItem(i, RayDataProvider.EXTRAS_TYPE_CHILD_POSITION)).getText();
            extraView.setText(extra);
            ImageView image = layout.findViewById(R.id.pdf_avatar);
            Bitmap ava = (getHostActivity()
                    .getDataProvider()
                    .getGroupItem(i)).getGroupImage();
            // The image is chosen in this order: the group's cached bitmap, then one loaded from
            // its URI at the image view's current size, then the empty placeholder. A null result
            // from the URI load also falls back to the placeholder.
            if (ava == null)
            {
                Uri imageUri = (getHostActivity()
                        .getDataProvider()
                        .getGroupItem(i)).getGroupImageUri();
                if (imageUri!=null)
                {
                    ava = ImageLoader.forceRequestImage(imageUri, image.getWidth(), image.getHeight());
                }
                else
                    ava = BitmapFactory.decodeResource(getHostActivity().getResources(), R.drawable.ray_empty_image);
            }
            image.setImageBitmap(ava!=null?ava:BitmapFactory.decodeResource(getHostActivity().getResources(), R.drawable.ray_empty_image));
            return layout;
        }

        /**
         * Adds the row to the sheet after a newly inflated separator. Views may only be changed on
         * the UI thread, so both addView calls are posted to the activity's handler, which runs
         * posts in order. If the host is gone, the row is dropped.
         */
        private void insertView(View rowView) throws IllegalArgumentException
        {
             runningHeight += rowView.getHeight();
                final View separator = ltInflater.inflate(R.layout.pdf_export_separator,
                        (ViewGroup) parent, false);

                if (getHostActivity()!=null) {
                    getHostActivity().handlerUI.post(new Runnable() {
                        @Override
                        public void run() {
                            if (parent != null) {
                                ((ViewGroup) parent).addView(separator);
                                ((ViewGroup) parent).addView(rowView);
                            }
                        }
                    });
                }
        }
    }


    /**
     * Returns the host cast to MainActivity, or null once the fragment is detached, in which case
     * it also asks the dialog to dismiss; callers must check for null.
     */
    private MainActivity getHostActivity()
    {
        FragmentActivity activity = getActivity();
        if( activity == null)
            dismiss();
        return (MainActivity) activity;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Stretches the dialog window to the full screen width and lets its height follow the
            // content.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
        // Both threads use the rowMachine created in onCreateView, so that must run first. They
        // start once per view: a later onStart (back from the background) keeps the rows made.
        if (producerThread != null) return;
        // Each worker runs one method to the end. consume lets InterruptedException reach this
        // empty handler, which ends the thread quietly; produce catches its own.
        producerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    rowMachine.produce();
                } catch (InterruptedException ie) {
                }
            }
        });
        producerThread.start();
        consumerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    rowMachine.consume();
                } catch (InterruptedException ie) {
                }
            }
        });
        consumerThread.start();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Interrupts any worker still alive so it leaves wait. A thread busy in makeRow stops only at
     * its next wait, since wait is the only interrupt check.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (consumerThread!=null && consumerThread.isAlive()) {
            consumerThread.interrupt();
            consumerThread = null;
        }
        if (producerThread!=null && producerThread.isAlive()) {
            producerThread.interrupt();
            producerThread = null;
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();


        // The dialog title shows the scenario name, shortened with cutToTriDots to a limit of 20.
        String title =  TextUtils.cutToTriDots(getHostActivity().mCurrentSlot.getScenarioName(), 20);
        getDialog().setTitle("Export :: " + title);
        final String DELIM = ":";
        final String PREFIX_PROJECT = "Project";
        final String PREFIX_AUTHOR = "Author";
        final String PREFIX_DETAILS = "Details";

        // The header reads "Project: name", "Author: name" and "Details: text", and is refilled
        // each time the dialog resumes so it follows the current slot.
        if (headerStatement!=null)
        {
            MyDebugger.log(TAG + " host activity = " + getHostActivity());
            TextView header = headerStatement.findViewById(R.id.scenario_name);
            header.setText(PREFIX_PROJECT+DELIM+" "+getHostActivity().mCurrentSlot.getScenarioName());
            header = headerStatement.findViewById(R.id.scenario_author);
            header.setText(PREFIX_AUTHOR+DELIM+" "+ getHostActivity().mCurrentSlot.getScenarioAuthor());
            header = headerStatement.findViewById(R.id.scenario_extra_info);
            header.setText(PREFIX_DETAILS+DELIM+" "+getHostActivity().mCurrentSlot.getScenarioExtraData());
        }
    }

    /**
     * Needs a "path" argument naming the export folder. The window is set to fill the screen, and
     * the header goes onto the sheet first so later rows follow it. The progress bar stays visible
     * until the consumer reaches the end marker.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        pageCount = 1;
        ltInflater = getActivity().getLayoutInflater();
        Bundle args = getArguments();
        path = (args.getString("path"));
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(getDialog().getWindow().getAttributes());
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(wmlp);
        View rootView = inflater.inflate(R.layout.pdf_dialog_layout, container, false);
        ButterKnife.bind(this, rootView );
        // PdfDocument needs API 19 (KITKAT), so the PDF button is disabled on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            clickPDFExportButton.setEnabled(false);
            clickPDFExportButton.setClickable(false);
        }
        if (progressBar!=null)
            progressBar.setVisibility(View.VISIBLE);
        exportView = rootView.findViewById(R.id.pdf_export_sheet);
        // Inflated with rootView only to get layout params, then attached to the sheet by hand.
        headerStatement = ltInflater.inflate(R.layout.pdf_export_header_rows,
                (ViewGroup) rootView, false);
        ((ViewGroup)exportView).addView(headerStatement);
        rowMachine = new RowProducerConsumerClass(exportView);

        return rootView;
    }

    /**
     * Draws the sheet at its current on-screen size onto a single page of the same size, so a 1080
     * by 4000 pixel sheet gives one 1080x4000 page. It then writes the document through
     * writeDocument and closes it.
     */
    @OnClick(R.id.export_2pdf_button)
    @Optional
    void clickPDFExport(View view) {
                document = new PdfDocument();
                PdfDocument.PageInfo pageInfo =
                        new PdfDocument.PageInfo.Builder(exportView.getWidth(), exportView.getHeight(), 1).create();
                page = document.startPage(pageInfo);
                exportView.draw(page.getCanvas());
                document.finishPage(page);
                writeDocument();
                document.close();
            }

    /**
     * Renders the sheet into an ARGB_8888 bitmap at its on-screen size and writes it as a quality
     * 90 JPEG to a timestamped file in path. At 4 bytes per pixel, a 1080x4000 sheet needs about
     * 17 MB, so OutOfMemoryError is caught. Each failure adds a short tag to msg and the exception
     * text to details; the tags are shown in the Snackbar, and details plus msg is stored in
     * global_lastError.
     */
    @OnClick(R.id.export_2jpg_button)
    @Optional
    void clickJPEGExport(View view) {
        boolean ok = true;
        String msg = "";
        String details = "";
        Bitmap b = null;
        try{

            b = Bitmap.createBitmap(exportView.getWidth(), exportView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            exportView.draw(canvas);

        }catch (OutOfMemoryError oom)
        {
            oom.printStackTrace();
            ok = false;
            msg += ": out of memory ";
            details = oom.toString();
        }

        // The timestamp is to the second, so two exports in the same second get the same name and
        // the later one overwrites the earlier.
        String name = "RAY_Export_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        if(ok) {

            FileOutputStream outStream = null;
            try {
                    File file = new File(path, name);
                    outStream = new FileOutputStream(file);
                b.compress(Bitmap.CompressFormat.JPEG,90,outStream);

            }catch(Exception e1){
                e1.printStackTrace();
                ok = false;
                msg += ": writeToFile ";
                details += e1.toString();
            }finally {
                // flush and getFD().sync() push the bytes to storage before the media scanner is
                // told about the file; a failure here also marks the export as failed.
                try {
                    if( outStream != null )
                    {
                        outStream.flush();
                        outStream.getFD().sync();
                        outStream.close();
                    }

                } catch (IOException e2) {
                    e2.printStackTrace();
                    ok = false;
                    msg += ": finally ";
                    details += e2.toString();
                    Log.d(TAG, "Error writing media file, check storage permissions");

                }
            }
        }
        try {
            File file;
                file = new File(path, name);

            // Tell the media scanner about the new file so that it is
            // immediately available to the user.
            MediaScannerConnection.scanFile(getHostActivity(),
                    new String[]{file.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } catch (Exception e) {
            Log.d(TAG, "Error broadcasting the image: " + e.getMessage());
        }
        if (!ok)
        {
            Snackbar.make(exportView.findViewById(R.id.pdf_export_sheet), "Error saving the file"+msg, Snackbar.LENGTH_LONG)
                    .setAction("", null).show();
            MainActivity.main_activity.global_lastError = details + msg;
        }
        else
            Snackbar.make(exportView.findViewById(R.id.pdf_export_sheet), "File "+name+" is saved in Pictures/RayStoryBoard folder", Snackbar.LENGTH_LONG)
                    .setAction("", null).show();
     }


    /**
     * Writes the current document to a timestamped .pdf in path and reports the outcome in a
     * Snackbar; an IOException also sets global_lastError. The caller closes the document
     * afterwards, so this must run between finishPage and close.
     */
    private void writeDocument() {

        boolean ok = true;
        String name = "RAY_Export_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".pdf";
        try {
            File file = new File(path, name);
            FileOutputStream out = new FileOutputStream(file);
            document.writeTo(out);
            out.close();
        } catch (IOException e) {
            ok = false;
            e.printStackTrace();
            MainActivity.main_activity.global_lastError = e.toString();
        }
        if (!ok)
            Snackbar.make(exportView.findViewById(R.id.pdf_export_sheet), "Error saving the file.", Snackbar.LENGTH_LONG)
                    .setAction("", null).show();
        else
            Snackbar.make(exportView.findViewById(R.id.pdf_export_sheet), "File "+name+" is saved in Pictures/RayStoryBoard folder", Snackbar.LENGTH_LONG)
                    .setAction("", null).show();
    }




}
