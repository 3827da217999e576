// Stand-in for the platform's business event.
package kd.bos.bec.model;

public class KDBizEvent {
    private final String eventNumber;

    public KDBizEvent(String eventNumber) {
        this.eventNumber = eventNumber;
    }

    public String getEventNumber() {
        return eventNumber;
    }
}
