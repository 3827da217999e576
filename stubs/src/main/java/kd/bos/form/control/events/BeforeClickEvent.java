// Stand-in for the platform's BeforeClickEvent: the source is the clicked control; a cancel stops the click.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelableEvent;

public class BeforeClickEvent extends CancelableEvent {
    public BeforeClickEvent(Object source) {
        super(source);
    }
}
