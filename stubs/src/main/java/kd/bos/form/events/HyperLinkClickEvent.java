// Stand-in for the platform's HyperLinkClickEvent: a hyperlink cell clicked in a list (source: the list).
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    public HyperLinkClickEvent(Object source) {
        super(source);
    }
}
