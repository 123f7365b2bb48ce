// Host side: Robolectric's runner, leaving Apache MINA SSHD (the tests' sftp server) to the JVM's
// own class loader. Its sftp file system registers with the JVM, which loads it there, while the
// sandbox would load the rest of it again: the two halves then do not fit.
package host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("org.apache.sshd.")
            .build();
    }
}
