/* Stand-in for the Moqui framework (stubs/): localizes from moqui.basic.LocalizedMessage rows. */
package org.moqui.context;

import java.util.List;
import java.util.Locale;

import org.moqui.entity.EntityValue;

public class L10nFacade {

    private final ExecutionContext ec;

    public L10nFacade(ExecutionContext ec) {
        this.ec = ec;
    }

    /** The message for the user's locale (then its language), else the original. */
    public String localize(String original) {
        Locale locale = ec.getUser().getLocale();
        for (String localeName : List.of(locale.toString(), locale.getLanguage())) {
            EntityValue message = ec.getEntity().find("moqui.basic.LocalizedMessage")
                    .condition("original", original).condition("locale", localeName).one();
            if (message != null) return message.getString("localized");
        }
        return original;
    }
}
