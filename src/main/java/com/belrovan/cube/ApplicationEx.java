package com.belrovan.cube;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.belrovan.cube.bt.Cube;
import com.belrovan.cube.bt.CubeManager;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.data.VersionManager;
import com.belrovan.cube.task.CacheTask;

import io.github.inflationx.viewpump.ViewPump;

public class ApplicationEx extends Application {
    /**
     * The cube powers off after its idle timer (Cube.DEFAULT_IDLE_TIMER seconds); pinging a minute
     * earlier keeps it awake.
     */
    private static final long PING_INTERVAL_MS = (Cube.DEFAULT_IDLE_TIMER - 60) * 1000L;

    private final Handler _handler = new Handler(Looper.getMainLooper());

    private final Runnable _pingTask = new Runnable() {
        @Override
        public void run() {
            Cube cube = CubeManager.get(ApplicationEx.this).cube();
            if (cube != null) {
                cube.sendPing();
                startTimerIfAlwaysOn();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        ViewPump.init(ViewPump.builder().build());
        VersionManager.migrateVersion(this);
        new CacheTask(this).executeOnThreadPool();
    }

    /**
     * (Re)starts the keep-alive count while "always on" is set and a cube is connected.
     */
    public void startTimerIfAlwaysOn() {
        stopTimer();
        if (SettingsManager.getAlwaysOn(this) && CubeManager.get(this).cube() != null)
            _handler.postDelayed(_pingTask, PING_INTERVAL_MS);
    }

    public void stopTimer() {
        _handler.removeCallbacks(_pingTask);
    }
}
