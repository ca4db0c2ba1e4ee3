/*
 * Looks up string settings first in a Properties table and, when a key is absent there, in the
 * applet's parameters, and also reads a setting as a yes/no flag. The properties field must be
 * assigned before getSetting is called, because it is read without a null check.
 */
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
        // A value written with setSetting comes before the applet parameter of the same name.
        String result = this.properties.getProperty(key);
        if (result == null && this.applet != null) {
            // A NullPointerException from getParameter is treated the same as a missing parameter.
            try {
                result = this.applet.getParameter(key);
            } catch (NullPointerException ex) {
                result = null;
            }
        }
        return result;
    }

    public final boolean isEnabled(final String key) {
        final String value = this.getSetting(key);
        String trimmed;
        // Only "yes" or "1" after trimming count as enabled, so "Yes", "true" or a missing key all
        // give false.
        if (value != null && ((trimmed = value.trim()).equals("yes") || trimmed.equals("1"))) {
            return true;
        }
        return false;
    }
}
