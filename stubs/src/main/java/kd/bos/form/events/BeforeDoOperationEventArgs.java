// Stand-in for the platform's BeforeDoOperationEventArgs: the source is the FormOperate about to run.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends CancelableEvent {
    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }
}
