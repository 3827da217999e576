// Stand-in for the platform's HyperLinkClickArgs: a cancelable wrapper of a list hyperlink click.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelableEvent {
    private final HyperLinkClickEvent hyperLinkClickEvent;

    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
        super(hyperLinkClickEvent.getSource());
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }
}
