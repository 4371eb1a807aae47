package host;

import java.util.Properties;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Robolectric's runner on the build that -Dvariant names: dev is the app as jp.co.burgerkingjapan.dev (target/resources-dev.ap_). */
public class VariantRunner extends RobolectricTestRunner {
    public VariantRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties p = (Properties) super.getBuildSystemApiProperties().clone();
        String variant = System.getProperty("variant", "");
        if (!variant.isEmpty()) p.setProperty("android_resource_apk", p.getProperty("android_resource_apk").replace(".ap_", "-" + variant + ".ap_"));
        return p;
    }
}
