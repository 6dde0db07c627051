package com.galvivo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
        // so does WorkManager (started by its Initializer)
        for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
            Field workManager = sandbox.getRobolectricClassLoader()
                    .loadClass("androidx.work.impl.WorkManagerImpl").getDeclaredField(name);
            workManager.setAccessible(true);
            workManager.set(null, null);
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
