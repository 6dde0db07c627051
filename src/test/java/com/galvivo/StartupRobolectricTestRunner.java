package com.galvivo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Starts the application as a real process start does: the manifest's providers (androidx.startup's
 * InitializationProvider, which runs the library's Initializers) are installed before Application.onCreate.
 * One sandbox serves many tests, so what the library keeps for the whole process is reset before each test.
 */
public class StartupRobolectricTestRunner extends RobolectricTestRunner {

    public StartupRobolectricTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
            throws Throwable {
        Object env = ((AndroidSandbox) sandbox).getTestEnvironment();
        env.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(env, true);
        // androidx.startup keeps a process-wide singleton, but one sandbox serves many tests
        Field instance = sandbox.getRobolectricClassLoader()
                .loadClass("androidx.startup.AppInitializer").getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // so does WorkManager (started by its Initializer): the last test's one stops, its threads and database too
        for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
            Field workManager = sandbox.getRobolectricClassLoader()
                    .loadClass("androidx.work.impl.WorkManagerImpl").getDeclaredField(name);
            workManager.setAccessible(true);
            Object last = workManager.get(null);
            if (last != null) {
                Object configuration = last.getClass().getMethod("getConfiguration").invoke(last);
                for (String executor : new String[] {"getExecutor", "getTaskExecutor"}) {
                    Object threads = configuration.getClass().getMethod(executor).invoke(configuration);
                    if (threads instanceof ExecutorService) ((ExecutorService) threads).shutdownNow();
                }
                Object database = last.getClass().getMethod("getWorkDatabase").invoke(last);
                database.getClass().getMethod("close").invoke(database);
            }
            workManager.set(null, null);
        }
        // and Firebase's apps (the push module makes one at setup)
        sandbox.getRobolectricClassLoader().loadClass("com.google.firebase.FirebaseApp")
                .getMethod("clearInstancesForTest").invoke(null);
        // and the push providers (each start adds its own)
        ((Collection<?>) field(sandbox, "com.galvivo.push.PushImpl", "remotePushList").get(null)).clear();
        // and the user-engagement queue, its listener and its state
        ((Collection<?>) field(sandbox, "com.galvivo.userengagement.UserEngagement", "userEngagementEvents").get(null)).clear();
        field(sandbox, "com.galvivo.userengagement.UserEngagement", "engagementListener").set(null, null);
        for (String flag : new String[] {"isRunningHandleEvent", "isReadyToProcess", "isEventActive"}) {
            field(sandbox, "com.galvivo.userengagement.UserEngagement", flag).setBoolean(null, false);
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
        // The app has started: each lifecycle listener that this start registered again replaces the one the
        // last start left, so each is called once, as in a new process.
        newestOfEachClass((Collection<?>) field(sandbox, "com.galvivo.standalone.HiveLifecycle", "hiveLifecycleList").get(null));
        newestOfEachClass((Collection<?>) field(sandbox, "com.galvivo.HiveActivity", "onActivityLifecycleList").get(null));
    }

    private static Field field(Sandbox sandbox, String className, String name) throws Exception {
        Field field = sandbox.getRobolectricClassLoader().loadClass(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void newestOfEachClass(Collection<?> listeners) {
        Map<Class<?>, Object> newest = new HashMap<>();
        for (Object listener : listeners) newest.put(listener.getClass(), listener);
        Set<Object> keep = Collections.newSetFromMap(new IdentityHashMap<>());
        keep.addAll(newest.values());
        listeners.removeIf(listener -> !keep.contains(listener));
    }
}
