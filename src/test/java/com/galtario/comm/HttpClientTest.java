/*
 * The upload test runs the backend process on a free local port and sends a one-second tone twice,
 * once with a progress listener and once without. The download test serves requests from a JDK
 * HttpServer that answers "audio" with status 200 for /song.wav and 404 for any other path. Both
 * tests point the backend URL property at their server before creating an HttpClient. Both pass
 * results from the client's callbacks to the test thread through concurrent collections.
 */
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
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Upload progress against the backend stand-in, and the download's file name and error status.
 * Connection failures are run by SaveOnlineTest, through SaveActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process backend;

    @After
    public void tearDown() {
        if (backend != null) {
            // The process is destroyed without waiting; the property set by either test is cleared
            // as well.
            backend.destroy();
        }
        System.clearProperty("audition.backend.url");
    }

    @Test
    public void uploadProgressEndsAtHundredOnce() throws Exception {
        int port;
        // Port 0 lets the OS choose a free port, and closing the socket frees it for the backend.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        backend = TestAudio.startBackend(port);
        System.setProperty("audition.backend.url", "http://127.0.0.1:" + port + "/");
        HttpClient client = new HttpClient();
        // Listener calls arrive on another thread than the asserts here, so a concurrent list
        // holds them.
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        client.setProgressListener(new HttpClient.ProgressListener() {
            @Override
            public void onProgess(int percentage) {
                progress.add(percentage);
            }
        });
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        HttpClient.ResponseListener toAnswers = new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Response response) {
                // The body is read inside the callback; an IOException goes into the queue as
                // text, so the poll still returns and the assertion message shows it.
                try {
                    answers.add(response.body().string());
                } catch (IOException e) {
                    answers.add(e.toString());
                }
            }
        };
        String audio = TestAudio.tone(new File(tmp.getRoot(), "in.wav"), 1).getPath();
        client.uploadFile(audio, "UploadManager", toAnswers);

        // poll waits up to 20 s and gives null on timeout, which makes the contains call on the
        // next line throw.
        String answer = answers.poll(20, TimeUnit.SECONDS);
        assertTrue(answer, answer.contains("requestId="));
        assertTrue(progress.size() > 1);
        // The value 100 must occur exactly once and last: for [12, 57, 100] indexOf gives 2, which
        // is size - 1, while [50, 100, 100] gives 1 and fails.
        assertEquals(progress.size() - 1, progress.indexOf(100));

        // Without a progress listener the whole file still goes up.
        new HttpClient().uploadFile(audio, "UploadManager", toAnswers);
        answer = answers.poll(20, TimeUnit.SECONDS);
        assertTrue(answer, answer.contains("requestId="));
    }

    @Test
    public void downloadSavesTheNameAfterTheLastSlashAndFailsOnAnErrorStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "audio".getBytes();
            // Both statuses carry the same body, so a failure must come from the status, not from
            // an empty response.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/song.wav") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("audition.backend.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            HttpClient client = new HttpClient();
            final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
            // Errors and the final progress share one queue, so the first event shows whether the
            // download finished or failed.
            client.setExceptionListener(events::add);
            HttpClient.ProgressListener done = p -> {
                if (p == 100) events.add(p);
            };
            client.downloadFile("song.wav", tmp.getRoot().getPath(), done);
            assertEquals(100, events.poll(20, TimeUnit.SECONDS));
            assertEquals("audio", new String(Files.readAllBytes(new File(tmp.getRoot(), "song.wav").toPath())));

            client.downloadFile("missing.wav", tmp.getRoot().getPath(), done);
            assertTrue(events.poll(20, TimeUnit.SECONDS) instanceof IOException);
            assertFalse(new File(tmp.getRoot(), "missing.wav").exists());
        } finally {
            server.stop(0);
        }
    }
}
