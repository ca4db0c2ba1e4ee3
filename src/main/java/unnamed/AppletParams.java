package unnamed;

import java.util.Properties;

import javax.swing.JApplet;

public final class AppletParams {
    public Properties properties;
    public JApplet applet;

    public final void setSetting(final String key, final Object value) {
        this.properties.put(key, value);
    }

    public final String getSetting(final String key) {
        String result = null;
        if (this.applet != null) {
            try {
                result = this.applet.getParameter(key);
            } catch (NullPointerException ex) {
                result = null;
            }
        }
        if (result == null) {
            result = this.properties.getProperty(key);
        }
        return result;
    }

    public final boolean isEnabled(final String key) {
        final String value = this.getSetting(key);
        String trimmed;
        if (value != null && ((trimmed = value.trim()).equals("yes") || trimmed.equals("1"))) {
            return true;
        }
        return false;
    }
}
