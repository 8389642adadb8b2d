// Confluence stand-in: a plug-in's texts from the i18n properties its descriptor names; an unknown key answers itself.
package host.service;

import com.atlassian.sal.api.message.I18nResolver;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Properties;

public class HostI18nResolver implements I18nResolver {
    private final Properties texts;

    public HostI18nResolver(Properties texts) {
        this.texts = texts;
    }

    @Override
    public String getText(String key) {
        return texts.getProperty(key, key);
    }

    public String getText(String key, Serializable... arguments) {
        return arguments.length == 0 ? getText(key) : MessageFormat.format(getText(key), (Object[]) arguments);
    }
}
