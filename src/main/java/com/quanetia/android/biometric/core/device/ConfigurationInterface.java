package com.quanetia.android.biometric.core.device;

import java.util.Map;

/**
 * Transport parameters, read by init(); keys are transport specific.
 *
 */
public interface ConfigurationInterface {

    void addParameters(Map<String, Object> parameters);

    void addParameter(String key, Object parameter);

    void removeParameter(String key);

    void clearParameters();
}
