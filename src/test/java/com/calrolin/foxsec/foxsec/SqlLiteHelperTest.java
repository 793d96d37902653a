/*
 * Runs SqlLiteHelper against TerminalServer and against failures, expecting the server's true or
 * false, and false whenever the question can't be asked.
 */
package com.calrolin.foxsec.foxsec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SqlLiteHelperTest {

    private static Boolean ask(String url) throws Exception {
        // get() blocks until the background task's result is ready.
        return new SqlLiteHelper().execute(url).get();
    }

    @Test
    public void answersWhatTheServerSaysAndFalseOnFailure() throws Exception {
        assertEquals(true, ask(Terminals.URL + "/api/data/CheckUserIsVisitor/visitor-terminal"));
        assertEquals(false, ask(Terminals.URL + "/api/data/CheckUserIsVisitor/plain-terminal"));
        // No scheme, so new URL throws MalformedURLException, an IOException, and the answer is
        // false.
        assertEquals(false, ask("/api/data/CheckUserIsVisitor/null"));
        assertEquals(false, ask("http://127.0.0.1:1/api/data/CheckUserIsVisitor/plain-terminal"));
        try (ServerSocket silent = new ServerSocket(0)) {
            // The socket is bound but never replies, so the one-second read timeout yields false
            // well within the five-second limit.
            assertEquals(false, new SqlLiteHelper().execute("http://127.0.0.1:" + silent.getLocalPort()).get(5, TimeUnit.SECONDS));
        }
    }
}
