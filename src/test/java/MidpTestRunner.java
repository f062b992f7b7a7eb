import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric never loads javax.* classes into its sandbox; the bridge's own javax.microedition and
 * javax.wireless classes must be loaded there, next to the shadowed Android classes they use.
 * Each test gets a sandbox of its own, so the app's static state starts fresh, as in a new
 * process on a device.
 */
public class MidpTestRunner extends RobolectricTestRunner {

    public MidpTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Robolectric's default config is copied field by field into a new one, so that only
        // shouldAcquire changes.
        InstrumentationConfiguration.Builder b =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods,
                b.instrumentedPackages, b.instrumentedClasses, b.classesToNotAcquire,
                b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument,
                b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                // Acquired classes are loaded by the sandbox's own loader, which lets them reach
                // the shadowed Android classes.
                return name.startsWith("javax.microedition.") || name.startsWith("javax.wireless.")
                        || super.shouldAcquire(name);
            }

            @Override
            public boolean equals(Object o) {
                // Robolectric reuses a sandbox for equal configurations. Identity equality gives
                // every test a fresh sandbox, so no static state carries over.
                return this == o;
            }

            @Override
            public int hashCode() {
                // hashCode follows equals by identity, so this config never matches another.
                return System.identityHashCode(this);
            }
        };
    }
}
