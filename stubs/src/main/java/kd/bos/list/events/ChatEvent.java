// Stand-in for the platform's ChatEvent: a person asked to chat from a list row.
package kd.bos.list.events;

import kd.bos.form.events.CancelableEvent;

public class ChatEvent extends CancelableEvent {
    public ChatEvent(Object source) {
        super(source);
    }
}
