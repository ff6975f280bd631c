/*
 * doInBackground does the request and parsing off the main thread and records any failure code in
 * a field; onPostExecute then reports on the main thread. The url and code fields carry state from
 * the background step to the reporting step. Because an AsyncTask runs only once, each instance
 * serves one lookup.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTcast status page of a live stream: for the stream URL params[0] it requests /7.html
 * on the same server, whose body reads
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 * When that fails it reports the stream URL with code -1 (the page could not be fetched) or -3 (the page
 * did not parse), then hands on TrackResult.empty(); else it hands on the parsed result.
 */
final class Fetcher extends TrackInfoLoader<TrackResult> {
    interface Listener {
        void onStreamInfo(TrackResult info);

        void onStatus(String url, int code);
    }

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;
    private String url;
    private int code;

    Fetcher(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(Object... params) {
        url = (String) params[0];
        StringBuilder page = new StringBuilder();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // A SHOUTcast server answers other clients with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status other than 200 is handled like a network failure and ends with code
                // -1.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    page.append(line).append('\n');
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            code = -1;
            return null;
        }
        Matcher body = BODY.matcher(page);
        // The limit of 7 leaves every comma after the sixth inside the song title; e.g. the body
        // "5,1,9,100,7,128,Artist, Song" gives fields[6] = "Artist, Song". A page with no body tag
        // gives an empty array, which then fails at fields[6].
        String[] fields = body.find() ? body.group(1).trim().split(",", 7) : new String[0];
        try {
            // Missing fields throw ArrayIndexOutOfBoundsException and non-numeric counts throw
            // NumberFormatException; both become code -3.
            TrackResult result = new TrackResult(fields[6]);
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            code = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        // The failure is reported first, and the listener still always receives a non-null result.
        if (result == null) {
            listener.onStatus(url, code);
        }
        listener.onStreamInfo(result != null ? result : TrackResult.empty());
    }
}
