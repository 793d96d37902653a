package com.calrolin.foxsec.foxsec;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks the terminal server one question: GETs the URL and returns its answer, true or false.
 * A bad URL or a server that can't be reached answers false.
 */
public class SqlLiteHelper extends AsyncTask<String, Void, Boolean> {

    @Override
    protected Boolean doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            try (Scanner answer = new Scanner(connection.getInputStream())) {
                return answer.hasNextBoolean() && answer.nextBoolean();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
