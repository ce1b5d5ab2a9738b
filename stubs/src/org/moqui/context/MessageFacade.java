/* Stand-in for the Moqui framework (stubs/): the messages and errors of one execution context. */
package org.moqui.context;

import java.util.ArrayList;
import java.util.List;

public class MessageFacade {

    private final List<String> messages = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public void addMessage(String message) {
        messages.add(message);
    }

    public void addError(String error) {
        errors.add(error);
    }

    /**
     * Counts only entries from addError; Moqui's hasError also counts validation errors, which
     * this stub does not keep.
     */
    public boolean hasError() {
        return !errors.isEmpty();
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void clearAll() {
        messages.clear();
        errors.clear();
    }
}
