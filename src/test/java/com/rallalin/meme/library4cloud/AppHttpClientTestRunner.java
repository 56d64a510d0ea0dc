package com.rallalin.meme.library4cloud;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The tests' runner: Robolectric's, with the Apache HTTP classes (org.apache.http) taken from the class path,
 * where httpclient 4.5 is, which the AWS SDK and RestClient are built on. Otherwise Robolectric
 * takes the old copies of a few of them that android-all keeps, and the AWS client fails to start
 * (NoSuchFieldError: AllowAllHostnameVerifier.INSTANCE).
 */
public class AppHttpClientTestRunner extends RobolectricTestRunner {
    public AppHttpClientTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The class is named as well: Robolectric reuses a sandbox whose configuration differs only
        // in the packages not acquired, but not one that differs in the classes.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.conn.ssl.AllowAllHostnameVerifier")
                .build();
    }
}
