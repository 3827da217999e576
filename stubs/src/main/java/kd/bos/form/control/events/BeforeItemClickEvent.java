// Stand-in for the platform's BeforeItemClickEvent: a toolbar item about to be clicked.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelableEvent;

public class BeforeItemClickEvent extends CancelableEvent {
    private final String itemKey;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
