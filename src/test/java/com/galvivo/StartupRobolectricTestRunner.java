package com.galvivo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Starts the application as a real process start does: the manifest's providers (androidx.startup's
 * InitializationProvider, which runs the library's Initializers) are installed before Application.onCreate.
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
        Field pushes = sandbox.getRobolectricClassLoader()
                .loadClass("com.galvivo.push.PushImpl").getDeclaredField("remotePushList");
        pushes.setAccessible(true);
        ((java.util.List<?>) pushes.get(null)).clear();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
