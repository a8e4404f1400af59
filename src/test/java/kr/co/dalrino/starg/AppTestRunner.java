/*
 * Supplies the JUnit runner every app test runs under: Robolectric's usual setup, with one package
 * left out of its instrumenting class loader.
 */
package kr.co.dalrino.starg;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric, with org.apache.http from HttpClient 4.5 (the app's) rather than android-all's legacy copy. */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the configuration Robolectric builds for this method, so everything except
        // the excluded package stays as it would be.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
