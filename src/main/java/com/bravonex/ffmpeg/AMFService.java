/*
 * Bound service that runs FFmpeg commands received over a Messenger and reports back to the
 * sender. A message with what 0 carries the command array under "commands" and the reply Messenger
 * in replyTo. The service runs it through a new FFmpegExecutor with a 10-second timeout and
 * answers 16 on start, 18 for each progress line, 19 on error and 17 on completion. A message with
 * what 1 ends the process.
 */
package com.bravonex.ffmpeg;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import com.bravonex.baselib.ResourceObserver;
import com.bravonex.baselib.config.Logger;

public class AMFService extends Service {

    private Messenger serviceMessenger;
    private Messenger clientMessenger;
    /**
     * The no-argument Handler binds to the looper of the thread creating the service, the main
     * thread, so requests are handled one at a time there.
     */
    private Handler incomingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Only the latest sender is kept, so replies from any run still in progress
                    // also go to it.
                    clientMessenger = msg.replyTo;
                    Bundle data = msg.getData();
                    String[] commands = data.getStringArray("commands");
                    // Because each request gets a fresh executor, a later request does not cancel
                    // an earlier run.
                    new FFmpegExecutor().execute(commands, new ResourceObserver<String>() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            sendToClient(Message.obtain(null, 16));
                        }

                        @Override
                        public void onNext(String update) {
                            sendUpdate(update);
                        }

                        @Override
                        public void onError(Throwable t) {
                            Bundle data = new Bundle();
                            // The error key is left out when the throwable has no message, and
                            // FFmpegTask then reports a RuntimeException with a null message.
                            if (t != null && !TextUtils.isEmpty(t.getMessage())) {
                                data.putString("error_message", t.getMessage());
                            }
                            sendToClient(Message.obtain(null, 19, data));
                        }

                        @Override
                        public void onComplete() {
                            sendToClient(Message.obtain(null, 17));
                        }

                        void sendUpdate(String update) {
                            // Empty updates are dropped; replies carry their text in a Bundle as
                            // obj, which can be parceled across processes.
                            if (!TextUtils.isEmpty(update)) {
                                Bundle data = new Bundle();
                                data.putString("update_message", update);
                                sendToClient(Message.obtain(null, 18, data));
                            }
                        }
                    }, 10);
                    break;
                case 1:
                    try {
                        // Kills the process hosting the service; System.exit only runs if that
                        // call returns.
                        Process.killProcess(Process.myPid());
                        System.exit(0);
                    } catch (Exception e) {
                        Logger.error("Failed to exit");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        serviceMessenger = new Messenger(incomingHandler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start request without binding does nothing, and the system will not recreate the
        // service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        clientMessenger = null;
        super.onDestroy();
    }

    private void sendToClient(Message message) {
        // Does nothing before a request has set a client, or after onDestroy has cleared it.
        if (clientMessenger != null && message != null) {
            message.replyTo = serviceMessenger;
            try {
                clientMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
