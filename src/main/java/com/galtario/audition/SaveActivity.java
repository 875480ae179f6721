/*
 * Exports the recording named by the intent's "filePath" in the format picked in a radio group,
 * either locally through FfmpegManager or through a remote service reached with HttpClient.
 * startSave chooses the route: if FilterHelper reports online effects, or a retry forces it, the
 * file is uploaded, a "convert" request is sent, the result is polled up to 30 times, then
 * downloaded and renamed; otherwise saveOffline runs the filters on a worker thread. Both routes
 * end in showCompleteView, which writes the final path to the private file "savedfile".
 * launchPreviewActivity reads that file back, marks the current database session complete and
 * swaps in a PreviewFragment. "savedfile" is emptied in onCreate and read again on every onResume,
 * so a save that finished while the activity was paused is shown on return.
 */
package com.galtario.audition;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.galtario.audition.com.galtario.audition.util.FilterHelper;
import com.galtario.audition.data.AuditionSession;
import com.galtario.audition.data.DatabaseHelper;
import com.galtario.comm.HttpClient;
import com.galtario.ffmpeg.FfmpegManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SaveActivity extends AppCompatActivity {

    /**
     * Shared by the upload, convert, poll, download and complete requests; its exception and
     * progress listeners are set once in initHandlers.
     */
    HttpClient client = new HttpClient();
    private String prevStatus;
    private Toolbar toolbar;
    private String filePath;
    private Bundle bundle;
    private String selectedFormat;
    private TextInputEditText fileNameTxt;
    /**
     * Base name typed by the user. It is read when a save starts and is used for the offline
     * output and for the rename after download.
     */
    private String fileNameToSave;
    private Button saveBtn;
    /**
     * Key from the upload response, sent with the convert, poll and complete requests.
     */
    private String requestId;
    /**
     * Name reported by a successful poll; the download is stored under it until renameFile moves
     * it.
     */
    private String fileName4mElm;
    private SaveProgress progressFrag;
    /**
     * Poll attempts made for the current conversion; reset by startRetrievalRequest and capped at
     * 30.
     */
    private int requestCnt =0;
    /**
     * Back-press counter. It is set to 1 when a back press cancels an offline conversion, which
     * lets that same press leave and makes saveOffline skip its online fallback.
     */
    private int backCnt = 0;
    static final int READ_REQUEST_CODE = 4565;
    private String fileToConvert;
    /**
     * True between onPause and onResume; while it is set, launchPreviewActivity does nothing.
     */
    private boolean paused = false;
    private boolean offline = true;
    /**
     * Created by saveOffline and cleared by a back press or retryOnline, both of which cancel it
     * while it is non-null.
     */
    private FfmpegManager ffmpeg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Save");

        setSupportActionBar(toolbar);

        // Null when nothing was recorded; startSave then refuses to save.
        filePath = getIntent().getStringExtra("filePath");

        fileNameTxt = (TextInputEditText) findViewById(R.id.fileNameTxt);
        String fullPrefix = filePath == null ? "" : getFileNameOnly(filePath);
        // Example: "/sdcard/recording_123.mp4" becomes "/sdcard/recording_123" without the
        // extension, then "recording_123" after the last slash, which prefills the name field.
        String fileName = fullPrefix.substring(fullPrefix.lastIndexOf("/")+1);
        fileNameTxt.setText(fileName);

        this.bundle = savedInstanceState;
        initHandlers();
        // Emptying "savedfile" here keeps the onResume that follows from previewing a result left
        // by an earlier save.
        handleSaveFile();

    }

    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.paused = false;
        // Shows a preview for a save that completed while paused, because showCompleteView's own
        // call returned early at that time.
        launchPreviewActivity();
    }

    private void handleSaveFile() {

        try {
            // MODE_PRIVATE overwrites any earlier contents, so this leaves "savedfile" empty.
            OutputStreamWriter stream = new OutputStreamWriter(openFileOutput("savedfile", Context.MODE_PRIVATE));
            stream.write("");
            stream.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }


    private void initHandlers() {

        client.setExceptionListener(new HttpClient.ExceptionListener() {
            @Override
            public void onFailure(Exception err) {

                // Only IOException failures are reported to the user; other exceptions reaching
                // this listener are ignored.
                if(err instanceof IOException) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                                Toast.makeText(getApplicationContext(), "The application requires working internet connection", Toast.LENGTH_LONG).show();


                            setStatus("Failed...");

                        }
                    });
                }
            }
        });


        client.setProgressListener(new HttpClient.ProgressListener() {
            @Override
            public void onProgess(int progress) {
                // Progress from the client reaches the progress fragment only after showProgress
                // has created it.
                if(progressFrag!=null) {
                    progressFrag.setProgress(progress);
                }
            }
        });
        saveBtn = (Button)findViewById(R.id.saveBtn);

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The format is read at click time and kept for both save routes and the convert
                // request.
                selectedFormat = getSelectedFormat();
                // First attempt, so the button is disabled and progress is shown; the route
                // depends only on the effects.
                startSave(false, false);
            }
        });

    }


    /**
     * Runs on a worker thread started by startSave. Output goes to "<external
     * storage>/audition/<name>.<ext>", and getFinalName picks a free name: format "aac" with name
     * "take" gives "take.mp4", or "take(1).mp4" if that exists.
     */
    private void saveOffline(FilterHelper fHelper) {
        String filterLine = fHelper.getFilterString();
        Log.i("AUDITION SAVE", "saving offline "+filterLine);
        File parent = new File(Environment.getExternalStorageDirectory(),"audition");
        if (!parent.exists())
            parent.mkdirs();

        String parentDir = parent.getPath();
        // The "aac" format is written with the ".mp4" extension; any other format string is used
        // as the extension itself.
        String ext = selectedFormat.equalsIgnoreCase("aac") ? "mp4":selectedFormat;
        fileToConvert = getFinalName(parentDir+"/"+fileNameToSave +"."+ext,1);
        ffmpeg = new FfmpegManager();
        ffmpeg.setListener(new FfmpegManager.ProgressListener() {
            @Override
            public void onProgress(final int percentage){
                setProgressVal(percentage);
            }
        });
        int retVal = ffmpeg.applyFilters(filePath,filterLine,fileToConvert,selectedFormat, fHelper.getStartPoint(),fHelper.getEndPoint());
       // 1545: the filters could not be applied offline, fall back to the online conversion
       if(retVal == 1545) {
            // The partial output is removed before any fallback.
            File f = new File(fileToConvert);
            if(f.exists()) {
                f.delete();
            }
            // After a back press has canceled the conversion, backCnt is at least 1, so the method
            // ends here instead of starting an upload.
            if(backCnt>=1){
                return;
            }
            // Retries with forceOnline, keeping the existing progress fragment and sending the
            // file to the server even without online effects.
            startSave(true,true);
        }
        else {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "File saved successfully", Toast.LENGTH_SHORT).show();

                    // The Handler is created inside runOnUiThread, so the preview runs on the UI
                    // thread 2 seconds after the toast.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            showCompleteView(fileToConvert);
                        }
                    }, 2000);

                }
            });
        }
    }
    /**
     * retry skips disabling the button and recreating the progress fragment; forceOnline sends
     * even effect-free saves through the server. The online chain is uploadFile, then XML parsing
     * of the reply, then makeSaveRequest; the offline route hands off to saveOffline on a new
     * thread.
     */
    private void startSave(boolean retry, boolean forceOnline) {


       if(filePath == null) {
            Toast.makeText(getApplicationContext(), "Please record audio before saving", Toast.LENGTH_LONG).show();
            return;
        }

        if( !retry) {
            saveBtn.setEnabled(false);
            showProgress(true);
        }
        fileNameToSave = fileNameTxt.getText().toString();

        // FilterHelper decides from these effects whether any of them needs the server.
        final HasEffects effects = getIntent().getParcelableExtra("effects");
        final FilterHelper fHelper = new FilterHelper(effects);
        if(fHelper.hasOnlineEffects() || forceOnline) {
            incrementProgressBy(10);

            setStatus("Uploading file");
            client.uploadFile(filePath, "UploadManager", new HttpClient.ResponseListener() {
                @Override
                public void onResponse(Response response) {

                    String fileName = null;
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    try {
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        // The upload reply is XML whose root element carries fileName and
                        // requestId attributes; a missing attribute comes back from getAttribute
                        // as an empty string.
                        Document doc = db.parse(new ByteArrayInputStream(response.body().bytes()));
                        Element root = doc.getDocumentElement();
                        fileName = root.getAttribute("fileName");
                        requestId = root.getAttribute("requestId");
                        Log.i("audition", "request id " + requestId);
                        response.close();
                        incrementProgressBy(20);
                        // requestId is also kept in the field for markComplete after the download.
                        makeSaveRequest(fileName, requestId);
                    } catch (Exception e) {
                        Log.e("audition", "Invalid response from Server " + e.getMessage());
                        e.printStackTrace();
                        setStatus("Failed...");
                    }

                }
            });
        }
        else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveOffline(fHelper);

                }
            }).start();

            return;
        }
    }

    /**
     * All progress and status helpers post to the UI thread, so HTTP callbacks and worker threads
     * can call them; they do nothing before showProgress creates progressFrag.
     */
    private void incrementProgressBy(final int value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressFrag!=null)
                    progressFrag.incrementProgress(value);
            }
        });

    }
    private void setProgressVal(final Integer val) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressFrag!=null)
                    progressFrag.setProgress(val);
            }
        });

    }

    private void setStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressFrag!=null)
                    progressFrag.setStatus(status);
            }
        });

    }

    /**
     * Cancels the offline conversion and clears ffmpeg, so a later back press no longer treats a
     * conversion as running.
     */
    private void retryOnline() {
        if(ffmpeg!=null) {
            ffmpeg.cancel();
            ffmpeg = null;
        }
    }

    /**
     * Replaces whatever is in the saveFragment container with a new SaveProgress; the argument
     * sets its offline mode.
     */
    private void showProgress(final boolean showRetry) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressFrag = new SaveProgress();
                progressFrag.setOfflineMode(showRetry);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                ((ViewGroup)findViewById(R.id.saveFragment)).removeAllViews();
                progressFrag.setRetryListener(new SaveProgress.RetryListener() {
                    @Override
                    public void onRetry(String text) {
                        // The fragment's retry text decides: "Saving Offline" cancels the ffmpeg
                        // run, and any other non-null text restarts the save online as a retry.
                        if(text!=null) {
                            if(text.equalsIgnoreCase("Saving Offline")) {
                                retryOnline();
                            }
                            else {
                                startSave(true, true);
                            }
                        }
                    }
                });
                transaction.replace(findViewById(R.id.saveFragment).getId(), progressFrag);
                transaction.commit();

                // Runs the commit now instead of on a later pass of the main loop.
                getSupportFragmentManager().executePendingTransactions();
            }
        });
    }
    @Override
    public void onBackPressed() {

        if(ffmpeg!=null) {
            backCnt = 1;
            ffmpeg.cancel();
            ffmpeg = null;

        }

        // While a save is running and the button is disabled, the first back press only warns;
        // backCnt then becomes 1, so the second press leaves. A press that canceled an offline
        // conversion set backCnt to 1 above and leaves at once.
        if(!saveBtn.isEnabled() && backCnt<1) {
            Toast.makeText(getApplicationContext(),"Please wait for the file to be saved or press back button again to cancel save",Toast.LENGTH_SHORT).show();
        }

        else {
            super.onBackPressed();
        }
        backCnt++;
    }


    private void makeSaveRequest(final String fileName, final String requestId) {
        // TreeMap keeps the parameters in key order.
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("fileName", fileName);
        params.put("key", requestId);
        params.put("action","convert");

        HasEffects effects  = getIntent().getParcelableExtra("effects");
        params.put("toFormat",selectedFormat);

        // Each effect is sent only when it is non-null; karaokeEnabled is always sent.
        if(effects.getEcho()!=null) {
            params.put("echo", effects.getEcho().toString());
        }
        if(effects.getBass()!=null) {
            params.put("bass", effects.getBass().toString());
        }
        if(effects.getTreble()!=null) {
            params.put("treble", effects.getTreble().toString());
        }
        if(effects.getVolumeGain()!=null) {
            params.put("volume", effects.getVolumeGain().toString());
        }
        if(effects.getStartPoint()!=null) {
            params.put("startPoint", effects.getStartPoint().toString());
        }
        if(effects.getEndPoint()!=null) {
            params.put("endPoint", effects.getEndPoint().toString());
        }
        params.put("karaokeEnabled", String.valueOf(effects.isKaraokeEnabled()));
        if(effects.getNoiseStart()!=null) {
            params.put("noiseStartPoint", effects.getNoiseStart().toString());
        }
        if(effects.getNoiseEnd()!=null) {
            params.put("noiseEndPoint", effects.getNoiseEnd().toString());
        }
        if(effects.getTempo()!=null) {
            params.put("tempo", effects.getTempo().toString());
        }
        if(effects.getPitch()!=null) {
            params.put("pitch", effects.getPitch().toString());
        }
        client.submitRequest("AudioProcessor", params, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Response response) {

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try {
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(new ByteArrayInputStream(response.body().bytes()));
                    Element root = doc.getDocumentElement();

                    String status = root.getAttribute("status");
                    response.close();
                    // Only "inqueue" starts polling; any other status, or a parse error, ends in
                    // "Failed...".
                    if(status.equals("inqueue")) {

                        startRetrievalRequest(fileName,requestId);
                    } else {
                        setStatus("Failed...");
                    }
                } catch (Exception e) {

                    Log.e("audition", "Invalid response from Server " + e.getMessage());
                    e.printStackTrace();
                    setStatus("Failed...");
                }

            }
        });
        // This bump follows the submit call, not the arrival of its response.
        incrementProgressBy(5);
    }

    

    private String getSelectedFormat() {


        RadioGroup grp = (RadioGroup)findViewById(R.id.fmtRadioGrp);
        // A button in fmtRadioGrp must be checked; its label text becomes the format string.
        RadioButton radioButton = (RadioButton)findViewById(grp.getCheckedRadioButtonId());
        String fmt = radioButton.getText().toString();

        return fmt;
    }

    private void startRetrievalRequest(final String fileName,final String requestId) {
        requestCnt = 0;
        // A separate thread is used because makeRetrievalRequest blocks on submitImmediateRequest
        // and sleep.
        new Thread(new Runnable() {
            @Override
            public void run() {
                makeRetrievalRequest(fileName,requestId);
            }
        }).start();

    }

    /**
     * Polls once; on status "success" it downloads "converted/<fileName>" and stops. Otherwise it
     * waits 1.5 s, counts the attempt, adds 2 to progress and calls itself again. After 30 failed
     * polls, about 45 s of waiting and 60 progress points, requestCnt reaches 30 and failure is
     * reported.
     */
    private void makeRetrievalRequest(final String fileName,final String requestId) {

        setStatus("Converting...");
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("fileName", fileName);
        params.put("key", requestId);
        Response response = client.submitImmediateRequest("AudioProcessor", params);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new ByteArrayInputStream(response.body().bytes()));
            Element root = doc.getDocumentElement();
            String status = root.getAttribute("status");
            response.close();
            if(status.equals("success")) {

                fileName4mElm = root.getAttribute("fileName");
                downloadFile("converted/"+fileName4mElm);

                return;
            }
        } catch (Exception e) {
            Log.e("audition", "Invalid response from Server "+ e.getMessage());
            e.printStackTrace();
        }
        // Also reached when the status is not "success", for example still queued, or when the
        // reply cannot be parsed.
        try {
            Thread.sleep(1500);
            requestCnt++;
            incrementProgressBy(2);
        } catch (InterruptedException e) {

        }

        if(requestCnt<30) {
            makeRetrievalRequest(fileName,requestId);
        } else {
            setStatus("Failed...");
        }

    }

    private void downloadFile(final String downloadURL) {

        setStatus("Downloading file");
        // The permission request is not awaited; the download goes ahead regardless.
        checkPermissionReadStorage(getApplicationContext(),this);


        File parent = new File(Environment.getExternalStorageDirectory(),"audition");

        if(!parent.exists())
            parent.mkdirs();

        final String parentDir = parent.getPath();

        Log.i("audition",parentDir+"/"+ fileName4mElm);


        setProgressVal(0);
        // Saves into "<external storage>/audition". When progress reaches 100, a toast appears
        // and, 2 s later, the server is told the request is complete and the file is renamed to
        // the user's name.
        client.downloadFile(downloadURL, parentDir, new HttpClient.ProgressListener() {
            @Override
            public void onProgess(int progress) {
                setProgressVal(progress);
                if(progress >= 100) {
                    Log.i("audition", "progres 100");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "File saved successfully", Toast.LENGTH_SHORT).show();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    markComplete();
                                    showCompleteView(renameFile(parentDir + "/" + fileName4mElm));
                                }
                            }, 2000);

                        }
                    });
                }
            }
        });

    }


    /**
     * Sends the "complete" action for the current key; the response is ignored.
     */
    private void markComplete() {

        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("key", requestId);
        params.put("action","complete");
        client.submitRequest("AudioProcessor", params, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Response response) {

            }
        });
    }
    /**
     * Keeps the downloaded file's extension but takes the base name from the name field. For
     * example, "audition/x.mp3" with name "take" becomes "audition/take.mp3", or "take(1).mp3" if
     * that name is taken.
     */
    private String renameFile(String path){

        File file = new File(path);
        String newName = null;

        String ext = file.getName().substring(file.getName().lastIndexOf("."));
        newName = fileNameToSave+ext;
        File newFile = new File(file.getAbsoluteFile().getParent()+"/"+newName);
        newFile = renameFile(file,newFile,1);
        return newFile.getAbsolutePath();
    }

    private void showCompleteView(String path) {

        // The final path is stored in "savedfile" before the preview is launched, so onResume can
        // still show it if the activity is paused now.
        File file = new File(path);

        try {
            OutputStreamWriter stream = new OutputStreamWriter(openFileOutput("savedfile", Context.MODE_PRIVATE));
            Log.i("AUDITION","saved file name "+file.getAbsoluteFile().getAbsolutePath());
            stream.write(file.getAbsoluteFile().getAbsolutePath());
            stream.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

        launchPreviewActivity();

    }

    private void launchPreviewActivity() {

        // While paused, the preview is left to onResume, which reads the same "savedfile".
        if(paused)
            return;

        File file;
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader (openFileInput("savedfile")))) {
            String audioFileName = bufferedReader.readLine();

            // An empty "savedfile", as left by onCreate, or a path to a file that no longer exists
            // means there is nothing to preview.
            if (audioFileName == null || audioFileName.isEmpty())
                return;
            file = new File(audioFileName);
            if(!file.exists())
                return;

        } catch (Exception e) {
            Log.e("Exception", "File not found " + e.toString());
            return;
        }


        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());
        AuditionSession currSession = dbHelper.getCurrentSession();
        if(currSession != null) {
            // The current session, for example the "RECORD" one, now points at the saved file and
            // is marked complete.
            dbHelper.updateSession(currSession.getSessionId(),file.getAbsolutePath(), AuditionSession.STATUS_COMPLETE);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        toolbar.setTitle("Preview");
        PreviewFragment fragment = new PreviewFragment();
        Bundle bdl = new Bundle();
        bdl.putString("filePath",file.getAbsolutePath());
        bdl.putString("source","preview");
        fragment.setArguments(bdl);
        transaction.replace(findViewById(R.id.saveFragment).getId(), fragment);
        saveBtn.setEnabled(true);
        // commitAllowingStateLoss lets the swap happen even after the activity's state has been
        // saved, as can occur when this runs from a delayed save callback.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Adds a numbered suffix until the path is free. If "a/take.mp4" exists, i=1 gives
     * "a/take(1).mp4"; if that exists too, i=2 removes "(1)" and gives "a/take(2).mp4", and so on.
     * The first path that does not exist is returned unchanged.
     */
    private String getFinalName(String path,int i) {

        File file = new File(path);
        String newName = null;
        Log.i("audition","file name "+file.getAbsolutePath());
        if(file.exists()) {
            if(i>1) {
                String prevIndex = "("+(i-1)+")";
                String prefix = getFileNameOnly(file.getAbsolutePath());

                prefix = prefix.substring(0,prefix.lastIndexOf(prevIndex));

                newName = prefix + "("+i +")" + getFileExtension(file.getName());

            }
            else {
                newName = getFileNameOnly(file.getAbsolutePath()) +"(" + i + ")" +getFileExtension(file.getName());
            }

            return getFinalName(new File(newName).getAbsolutePath(), i + 1);
        }
        return path;

    }
   /**
    * Uses the same suffix search as getFinalName, then moves file to the first free name and
    * returns that name.
    */
   private File renameFile(File file,File newFile ,int i) {

        Log.i("audition","file name "+newFile.getAbsolutePath());
        if(newFile.exists()) {
            if(i>1) {
                String prevIndex = "("+(i-1)+")";
                String prefix = getFileNameOnly(newFile.getAbsolutePath());

                prefix = prefix.substring(0,prefix.lastIndexOf(prevIndex));

                newFile = new File(prefix + "("+i +")" + getFileExtension(newFile.getName()));

            }
            else {
                newFile = new File(getFileNameOnly(newFile.getAbsolutePath()) + "("+i+")"+getFileExtension(newFile.getName()));
            }
            return renameFile(file,newFile, i + 1);
        }
        file.renameTo(newFile);

        return newFile;

    }

    private String getFileNameOnly(String path) {

        int dot = path.lastIndexOf(".");
        // The extension is removed only when the last dot comes after the last slash, so
        // "/a/take.mp4" becomes "/a/take" while "/dir.v2/take" stays whole.
        String fileNameOnly = dot > path.lastIndexOf("/") ? path.substring(0,dot) : path;
        return fileNameOnly;
    }
    private String getFileExtension(String name) {
        // Returns the name from its last dot, dot included, for example ".mp4"; the name must
        // contain a dot, otherwise substring(-1) throws.
        String ext = name.substring(name.lastIndexOf("."));
        return ext;
    }

    /*
    Request read storage permission if it is not granted and no rationale needs to be shown.
     */
    public  void checkPermissionReadStorage(Context context, Activity activity) {

        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        READ_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case READ_REQUEST_CODE:
                // An empty result means the request was interrupted, and it gets the same toast as
                // a denial; a grant needs no action here.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                } else {
                    Toast.makeText(this, "We Need Storage permission", Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }


}
