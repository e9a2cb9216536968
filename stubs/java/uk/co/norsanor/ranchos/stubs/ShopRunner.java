/*
 * The app's Robolectric host: starts the stand-in shop server once per JVM, and keeps the sandbox
 * from loading android-all's stale org.apache.http classes and a second copy of the stand-in.
 */
package uk.co.norsanor.ranchos.stubs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class ShopRunner extends RobolectricTestRunner {

    public ShopRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            ShopServer.start();
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("uk.co.norsanor.ranchos.stubs.")
                .build();
    }
}
