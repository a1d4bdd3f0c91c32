/*
 * Holds the active settings, replaces them when new ones are deployed, and notifies registered
 * SettingsAware listeners. As an InitializingBean, it has afterPropertiesSet called by Spring
 * after the listeners are injected.
 */
package calrovia.backend.settings;

import java.util.List;

import org.springframework.beans.factory.InitializingBean;

public interface SettingsManager extends InitializingBean {

    public Settings getActiveSettings();

    public void deploySettings(Settings newSettings);

    public void setSettingsAwareListeners(List<SettingsAware> listeners);

    public void addSettingsAwareListener(SettingsAware listener);
}
