/*
 * Client side of AMFService: it binds to the service, sends the commands once connected, and turns
 * the service's replies into calls on a ResourceObserver. start binds; onServiceConnected sends
 * what 0 with the commands and the local reply Messenger. replyHandler maps 16, 18, 19 and 17 to
 * onStart, onNext, onError and onComplete, and unbinds after the last two. stop sends what 1 to
 * end the service process and unbinds.
 */
package com.bravonex.ffmpeg;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bravonex.baselib.ResourceObserver;

import java.lang.ref.WeakReference;

public class FFmpegTask {

    private String[] commands;
    private Messenger serviceMessenger;
    private Messenger localMessenger;
    /**
     * Held weakly so the task does not keep its context alive; if the context has been collected,
     * start reports an error and unbind skips the unbind call.
     */
    private WeakReference<Context> contextRef;
    private ResourceObserver<String> callback;

    private Handler replyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // AMFService puts its reply Bundle in obj; replies 16 and 17 have none.
            Bundle bundle = (Bundle) msg.obj;
            switch (msg.what) {
                case 16:
                    if (callback != null) {
                        callback.onStart();
                    }
                    break;
                case 18:
                    String update = bundle.getString("update_message");
                    if (callback != null) {
                        callback.onNext(update);
                    }
                    break;
                case 19:
                    // With no bundle, or no message in it, the error becomes a RuntimeException
                    // with an empty or null message.
                    String error = "";
                    if (bundle != null) {
                        error = bundle.getString("error_message");
                    }
                    if (callback != null) {
                        callback.onError(new RuntimeException(error));
                    }
                    unbind();
                    break;
                case 17:
                    if (callback != null) {
                        callback.onComplete();
                    }
                    unbind();
                    break;
                default:
                    break;
            }
        }
    };

    public FFmpegTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Commands and callback are stored for onServiceConnected, which sends them once the bind
     * completes; a failing bindService goes straight to onError.
     */
    public void start(String[] commands, ResourceObserver<String> callback, int timeOutSecond) {
        this.commands = commands;
        this.callback = callback;
        Context context = null;
        if (contextRef != null) {
            context = contextRef.get();
        }
        if (context == null) {
            callback.onError(new NullPointerException("Context is null!"));
            return;
        }
        Intent intent = new Intent(context, AMFService.class);
        try {
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * If the connection is not up yet, sendMessage skips the null service Messenger, so only the
     * binding is released.
     */
    public void stop() {
        Message message = Message.obtain(null, 1);
        sendMessage(message);
        unbind();
    }

    private void sendMessage(Message message) {
        if (serviceMessenger != null && message != null) {
            message.replyTo = localMessenger;
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After a successful unbind, contextRef and connection are both cleared, so further unbinds do
     * nothing and a later start on this instance reports "Context is null!".
     */
    private void unbind() {
        Context context = null;
        if (contextRef != null) {
            context = contextRef.get();
        }
        if (context != null && connection != null) {
            try {
                context.unbindService(connection);
            } catch (Exception e) {
            }
            contextRef = null;
        }
        connection = null;
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Both Messengers are created here, so replies can only arrive after the bind is up.
            serviceMessenger = new Messenger(service);
            localMessenger = new Messenger(replyHandler);
            Message message = Message.obtain(null, 0);
            Bundle data = new Bundle();
            data.putStringArray("commands", commands);
            message.setData(data);
            sendMessage(message);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service Messenger is dropped; the callback gets no notice of the
            // disconnect.
            serviceMessenger = null;
        }
    };
}
