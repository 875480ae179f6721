/*
 * Sends form and multipart POST requests and file downloads to a backend, building each address as
 * baseUrl plus the given endpoint or url. Asynchronous calls go through one shared static
 * OkHttpClient and answer on its callback threads: responses go to the caller's ResponseListener,
 * and failures pass through handleFailure to the optional ExceptionListener. The two Immediate
 * methods block the calling thread instead. Upload progress reaches the listener set by
 * setProgressListener, while downloadFile takes its listener as a parameter; both report
 * percentages where 100 marks completion.
 */
package com.galtario.comm;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

public class HttpClient {

    // Protocol, server domain and application context path separated by slashes; the system
    // property audition.backend.url points it at another server
    private String baseUrl = System.getProperty("audition.backend.url", "https://backend.example/");

    // The progress listener used to update progress values
    private ProgressListener progressListener;

    /**
     * Receives the failures of the asynchronous calls through handleFailure; it may stay null, and
     * then failures are only logged.
     */
    private ExceptionListener exceptionListener;

    // The OkHttpClient handles connections to an HTTP server
    private static OkHttpClient client = new OkHttpClient();

    // The chunk size
    private long DOWNLOAD_CHUNK_SIZE = 2048;


    /**
     * handleFailure reads this field when a failure arrives, so the listener set at that moment is
     * the one notified.
     */
    public void setExceptionListener(ExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    /**
     * The upload body reads this field on every chunk, so set it before calling uploadFile to see
     * that upload's progress.
     */
    public void setProgressListener(ProgressListener progListener) {
        this.progressListener = progListener;
    }

    // Uploads file to the server

    public void uploadFile(String path, String endpoint, ResponseListener responseListener) {

        // The file name taken from this path names both the form part and the fileName query
        // parameter.
        File file = new File(path);
        System.out.println("path "+file.getPath());
        MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        // The custom body streams the file from disk while OkHttp writes the request, reporting
        // progress as it goes; the content type is always audio/mp3 whatever the file holds.
        formBuilder.addFormDataPart("file", file.getName(), createCustomRequestBody(MediaType.parse("audio/mp3"), file));

        RequestBody formBody = formBuilder.build();
        // If baseUrl plus endpoint is not a valid URL, HttpUrl.parse returns null and the chained
        // newBuilder call throws here; addQueryParameter encodes the file name for the query
        // string.
        Request request = new Request.Builder()
                .url(HttpUrl.parse(baseUrl + endpoint).newBuilder().addQueryParameter("caller", "mobile")
                        .addQueryParameter("fileName", file.getName()).build())
                .post(formBody)
                .build();
        Log.i("audition", "req url " + request.url());
        // enqueue returns at once and the callbacks run later on an OkHttp background thread, so
        // listeners must not touch Android views directly.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handleFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response arrives whatever its status code, so the listener must check it and
                // close it.
                responseListener.onResponse(response);
            }
        });
    }

    //Http requests
    public void submitRequest(final String endpoint, TreeMap<String, String> parameters, final ResponseListener responseListener) {
        // Adding provided parameters to the form body
        FormBody.Builder builder = new FormBody.Builder();
        // A TreeMap iterates in key order, so form fields are sent sorted by name.
        for (String key : parameters.keySet()) {
            builder.add(key, parameters.get(key));
        }
        RequestBody requestBody = builder.build();
        final Request request = new Request.Builder()
                .url(baseUrl + endpoint)
                .post(requestBody)
                .build();
        // Unlike downloadFile, an error status is not treated as a failure here; it reaches the
        // response listener.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handleFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                responseListener.onResponse(response);
            }
        });
    }

    /**
     * Runs on OkHttp callback threads as well as for download error statuses, so the listener may
     * be called off the main thread.
     */
    private void handleFailure(Exception e) {
        e.printStackTrace();
        Log.e("audition", "Error in connection");
        if (exceptionListener != null) {
            exceptionListener.onFailure(e);
        }
    }
    /**
     * Blocks until the server answers, so it cannot run on the Android main thread; any exception
     * yields null, and a returned response must be closed by the caller.
     */
    public Response submitImmediateRequest(final String endpoint, TreeMap<String, String> parameters) {
        // Adding provided parameters to the form body
        FormBody.Builder builder = new FormBody.Builder();
        for (String key : parameters.keySet()) {
            builder.add(key, parameters.get(key));
        }
        RequestBody requestBody = builder.build();
        final Request request = new Request.Builder()
                .url(baseUrl + endpoint)
                .post(requestBody)
                .build();

        try {
            return client.newCall(request).execute();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The url is appended to baseUrl, and the saved file takes the part of the url after its last
     * slash; an error status goes to the exception listener.
     */
    public void downloadFile(final String url, final String path, final ProgressListener listener) {
        // With no method set, the builder makes a GET request.
        final Request request = new Request.Builder()
                .url(baseUrl + url)
                .build();
        Log.i("audition", "download url " + request.url());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handleFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // An error status is a failure, not a file.
                if (!response.isSuccessful()) {
                    // The status code is still readable after close, so closing first releases the
                    // connection before the listener runs.
                    response.close();
                    handleFailure(new IOException("Download failed with status " + response.code()));
                    return;
                }
                ResponseBody body = response.body();
                // contentLength comes from the response headers and is the divisor for the
                // percentage below.
                long contentLength = body.contentLength();
                BufferedSource source = body.source();


               // The part after the last slash, or the whole url when it has none: "a/b.mp3"
               // yields "b.mp3".
               String fileName = url.substring(url.lastIndexOf("/") + 1);

                // path is treated as a directory, with the file name joined by a slash.
                File destinationFile=new File(path+"/"+fileName);
                Log.d("audition", "downloaded file " + destinationFile.getPath());
                // Okio.sink creates the destination file or truncates an existing one.
                BufferedSink sink = Okio.buffer(Okio.sink(destinationFile));

                long bytesRead = 0;
                long totalBytesRead = 0;
                int percentProgress = 0;
                // Each pass moves at most DOWNLOAD_CHUNK_SIZE bytes from the response into the
                // sink's buffer; the file receives them when the sink is flushed.
                while ((bytesRead = source.read(sink.buffer(), DOWNLOAD_CHUNK_SIZE)) != -1) {

                    totalBytesRead += bytesRead;
                    // For 1024 of 4096 bytes this gives 1024*100/4096 = 25 and the listener gets
                    // 24; the last chunk gives 100 and reports 99, leaving 100 to the call after
                    // close.
                    percentProgress = (int) (totalBytesRead * 100 / contentLength);
                    listener.onProgess(percentProgress - 1);

                }
                sink.writeAll(source);
                sink.flush();
                sink.close();
                Log.i("audition", "download complete");
                // 100 is sent only after flush and close, so it means the file is complete on
                // disk.
                listener.onProgess(100); //complete
            }
        });

    }

    /**
     * Blocks the calling thread until the file is written; exceptions are printed and swallowed,
     * so the caller learns of no failure.
     */
    public void downloadFileImmediatley(final String endpoint, final String path) {
        String url = baseUrl+endpoint;
        final Request request = new Request.Builder()
                .url(url)
                .build();
        Log.i("audition", "download url " + request.url());
        try {
            ResponseBody body = client.newCall(request).execute().body();

            long contentLength = body.contentLength();
            BufferedSource source = body.source();


            String fileName = url.substring(url.lastIndexOf("/"));

            File destinationFile=new File(path+"/"+fileName);
            Log.d("audition", "downloaded file " + destinationFile.getPath());
            BufferedSink sink = Okio.buffer(Okio.sink(destinationFile));

            long bytesRead = 0;
            long totalBytesRead = 0;
            long percentProgress = 0;
            while ((bytesRead = source.read(sink.buffer(), DOWNLOAD_CHUNK_SIZE)) != -1) {

                totalBytesRead += bytesRead;
                percentProgress = (totalBytesRead * 100 / contentLength);

            }
            sink.writeAll(source);
            sink.flush();
            sink.close();
            Log.i("audition", "download complete");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Creates custom RequestBody which allows tracking progress of file upload
    private RequestBody createCustomRequestBody(final MediaType contentType, final File file) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                // Reading file.length() here lets OkHttp send a Content-Length header; writeTo
                // also calls it on each chunk as the progress divisor.
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // try-with-resources closes the file source whether the write succeeds or fails.
                try (Source source = Okio.source(file)) {
                    Buffer buf = new Buffer();
                    long totalBytesRead = 0;
                    // Each pass reads up to DOWNLOAD_CHUNK_SIZE bytes into buf, and write(buf,
                    // readCount) moves exactly those bytes onward, leaving buf empty for the next
                    // read.
                    for (long readCount; (readCount = source.read(buf, DOWNLOAD_CHUNK_SIZE)) != -1; ) {
                        totalBytesRead += readCount;
                        sink.write(buf, readCount);
                        // For a 10000-byte file, four chunks give 8192*100/10000 = 81 and report
                        // 80; the fifth brings 10000, giving 100 and reporting 99.
                        int percentProgress = (int) (totalBytesRead * 100 / contentLength());
                        // Progress is reported only when a listener is set.
                        if (progressListener != null)
                            progressListener.onProgess(percentProgress - 1);
                    }
                    // 100 is reported once every byte has gone to the request sink, which can be
                    // before the server answers.
                    if (progressListener != null)
                        progressListener.onProgess(100);

                } catch (Exception e) {
                    // A failure fails the request instead of sending a short body.
                    e.printStackTrace();
                    // Wrapping keeps writeTo within its declared IOException so OkHttp fails the
                    // call.
                    throw e instanceof IOException ? (IOException) e : new IOException(e);
                }
            }
        };
    }


    public interface ProgressListener {
        /**
         * Called on OkHttp threads; values below 100 are one less than the computed percentage.
         */
        void onProgess(int percentage);
    }

    public interface ResponseListener {
        void onResponse(Response response);
    }

    public interface ExceptionListener{
        void onFailure(Exception e);
    }
}
