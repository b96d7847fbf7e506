/*
 * Android Service that keeps an Smb2HttpServer running. A Timer task checks every second and
 * creates and starts a new server whenever there is none or the current one is no longer alive.
 * onCreate and onBind each add such a repeating task to the same Timer. onUnbind only stops the
 * server, while onDestroy cancels the timer before stopping it, so nothing restarts afterwards.
 */
package space.soldenix.smb2http;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Smb2HttpService extends Service {

    private Random random = new Random();

    private Timer timer = new Timer();

    private Smb2HttpServer smb2HttpServer;

    private MyBinder myBinder;

    public class MyBinder extends Binder {
        public Smb2HttpService getService() {
            return Smb2HttpService.this;
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        startServer();
    }

    // 每秒检查一次，服务器未运行时重新启动
    private void startServer() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A new instance is created instead of restarting the old one. A start failure is
                // only printed and retried on the next tick.
                if (smb2HttpServer == null || !smb2HttpServer.isAlive()) {
                    smb2HttpServer = new Smb2HttpServer();
                    try {
                        smb2HttpServer.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 0, 1000);
    }
    @Override
    public IBinder onBind(Intent intent) {
        if (myBinder == null) {
            myBinder = new MyBinder();
        }
        startServer();
        return myBinder;
    }

    public int getRandomNumber() {
        return random.nextInt();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The timer is not cancelled here, so the next tick, within a second, starts a fresh
        // server.
        if (smb2HttpServer != null) {
            smb2HttpServer.stop();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
        if (smb2HttpServer != null){
            smb2HttpServer.stop();
        }
    }
}
