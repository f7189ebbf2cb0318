/*
 * Sends this device's IPv4 DNS servers and network type name to a fixed endpoint, once right away
 * and then every four hours. start() starts the service at once and calls timer(), which sets a
 * repeating alarm that starts the service again later. Each onStartCommand builds a State, and
 * State runs the work on an AsyncTask: it reads net.dns1 to net.dns4 through getprop, form-encodes
 * them with the network type, POSTs them and prints the reply. The service then stops itself in
 * onPostExecute. Nothing is kept between runs.
 */
package com.nordebex.wallpaper.library;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StateService extends Service {

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // The service is only started and never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new State(this).start();
        // The service does not stop here, because the report is still running in the background;
        // State stops it only after the task has finished.
        return super.onStartCommand(intent, flags, startId);
    }

    public static void timer(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, StateService.class);
        // The same request code and the same explicit intent give back the same PendingIntent.
        // Because of that, cancel followed by setRepeating replaces any earlier schedule instead
        // of adding a second one.
        PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
        final long interval = TimeUnit.HOURS.toMillis(4);
        // The interval is 14,400,000 ms. The first alarm fires one full interval from now and then
        // repeats at that spacing. RTC_WAKEUP wakes the device when the alarm fires.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pi);
    }

    public static void start(Context context) {
        context.startService(new Intent(context, StateService.class));
        timer(context);
    }

    public static class State {

        private static final String URL_POST = "https://clientapi.ipip.net/ipip/network/submit?from=nordebex.android";

        private Service service;

        public State(Service service) {
            this.service = service;
        }

        /**
         * Collects the whole stream in 1 KB chunks and decodes it as UTF-8 only at the end, so a
         * multi-byte character split across two chunks still decodes correctly. The caller closes
         * the stream.
         */
        public static String i2s(InputStream i) throws IOException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = i.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            return baos.toString("UTF-8");
        }

        /**
         * Returns the command's standard output, or null if exec or the read throws IOException.
         * Standard error is never read. The finally block closes all three process streams and
         * destroys the process on both success and failure.
         */
        public static String run(String cmd) {
            String state = null;
            Process process = null;
            try {
                process = Runtime.getRuntime().exec(cmd);
                InputStream stream = process.getInputStream();
                state = i2s(stream);
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (process != null) {
                    closeQuietly(process.getInputStream());
                    closeQuietly(process.getErrorStream());
                    closeQuietly(process.getOutputStream());
                    process.destroy();
                }
            }
            return state;
        }

        private static void closeQuietly(Closeable c) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public static List<String> dns() {
            ArrayList<String> state = new ArrayList<>();
            // Checks net.dns1 to net.dns4. Empty output, such as from an unset property, is
            // dropped, and so is any value containing ':', such as an IPv6 address. The list can
            // therefore be empty.
            for (int i = 1; i <= 4; ++i) {
                String cmd = String.format("getprop net.dns%d", i);
                String ret = run(cmd);
                if (ret != null) {
                    ret = ret.trim();
                    if (!ret.isEmpty() && !ret.contains(":")) {
                        state.add(ret);
                    }
                }
            }
            return state;
        }

        private void doit() {
            List<String> dns = dns();
            String net = Common.getNetworkTypeName(service);
            List<String> body = new ArrayList<>();
            body.add(String.format("dns=%s", Uri.encode(TextUtils.join(",", dns))));
            body.add(String.format("type=%s", Uri.encode(net)));
            RequestBody request = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), TextUtils.join("&", body));
            try {
                OkHttpClient client = new OkHttpClient();
                Request req = new Request.Builder().url(URL_POST).header("User-Agent", Http.UserAgent).post(request).build();
                // execute() blocks until the reply arrives, so doit must run off the main thread.
                // Any failure here, including a missing body, is caught and printed.
                String ret = client.newCall(req).execute().body().string();
                System.out.println(ret);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void start() {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        doit();
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs on the main thread once the background work has ended, whether or not
                    // it succeeded.
                    service.stopSelf();
                }
            }.execute();
        }
    }
}
