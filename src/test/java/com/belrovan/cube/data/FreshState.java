package com.belrovan.cube.data;

import android.content.Context;

import androidx.core.content.FileProvider;

import com.belrovan.cube.task.CallbackTask;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The app's singletons keep the first Context they get and outlive one Robolectric application;
 * this lets the tasks the application started finish, drops the singletons and the user database,
 * so that each test starts on its own application's files and settings.
 */
public final class FreshState {
    private static final String[] SINGLETONS = {
            "com.belrovan.cube.data.UserDataManager", "com.belrovan.cube.data.OfficialDataManager",
            "com.belrovan.cube.data.PaintMatcher", "com.belrovan.cube.color.ColorManager",
            "com.belrovan.cube.paletteApi.PaletteApi" };

    private FreshState() {
    }

    public static Context reset() throws Exception {
        awaitTasks();
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("_instance");
            field.setAccessible(true);
            if (field.get(null) instanceof UserDataManager)
                ((UserDataManager) field.get(null)).close();
            field.set(null, null);
        }
        // FileProvider keeps the files directory of the first application it served
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        Context context = RuntimeEnvironment.getApplication();
        context.deleteDatabase("data.db");
        return context;
    }

    /** Waits until CallbackTask's pool has no running or queued task. */
    public static void awaitTasks() throws Exception {
        Field field = CallbackTask.class.getDeclaredField("THREAD_POOL_EXECUTOR");
        field.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
        long end = System.currentTimeMillis() + 20000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end)
            Thread.sleep(10);
    }
}
