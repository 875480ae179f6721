package com.galtario.comm;

import com.galtario.audition.TestAudio;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Upload progress against the backend stand-in. Downloads and connection failures are run by
 * SaveOnlineTest, through SaveActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process backend;

    @After
    public void tearDown() {
        if (backend != null) {
            backend.destroy();
        }
        System.clearProperty("audition.backend.url");
    }

    @Test
    public void uploadProgressEndsAtHundredOnce() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        backend = TestAudio.startBackend(port);
        System.setProperty("audition.backend.url", "http://127.0.0.1:" + port + "/");
        HttpClient client = new HttpClient();
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        client.setProgressListener(new HttpClient.ProgressListener() {
            @Override
            public void onProgess(int percentage) {
                progress.add(percentage);
            }
        });
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        client.uploadFile(TestAudio.tone(new File(tmp.getRoot(), "in.wav"), 1).getPath(), "UploadManager",
                new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(Response response) {
                        try {
                            answers.add(response.body().string());
                        } catch (IOException e) {
                            answers.add(e.toString());
                        }
                    }
                });

        String answer = answers.poll(20, TimeUnit.SECONDS);
        assertTrue(answer, answer.contains("requestId="));
        assertTrue(progress.size() > 1);
        assertEquals(progress.size() - 1, progress.indexOf(100));
    }
}
